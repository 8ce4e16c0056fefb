/*
 * Turns a DropEnumTypeStatement into one PostgreSQL DROP TYPE command, used only when the target
 * is a PostgresDatabase. validate requires only the type name. generateSql adds the optional IF
 * EXISTS clause and a trailing option taken from the statement's nullable fields.
 */
package com.dradedex.liquibase.ext.sqlgenerator.enumtype;

import com.dradedex.liquibase.ext.appdba.type.EnumType;
import com.dradedex.liquibase.ext.statement.enumtype.DropEnumTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropEnumTypeGenerator extends AbstractSqlGenerator<DropEnumTypeStatement> {

    @Override
    public boolean supports(DropEnumTypeStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(DropEnumTypeStatement statement, Database database, SqlGeneratorChain<DropEnumTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropEnumTypeStatement statement, Database database, SqlGeneratorChain<DropEnumTypeStatement> sqlGeneratorChain) {
        StringBuilder statementSql = new StringBuilder();
        
        // A null ifExists is treated as false, so IF EXISTS is emitted only when the flag is
        // explicitly true.
        boolean ifExists = statement.getIfExists()!=null ? statement.getIfExists() : false;
        // Any non-null onDelete value is appended verbatim after one space at the end of the
        // command. Null adds nothing, leaving DROP TYPE, the optional IF EXISTS and the escaped
        // name alone.
        boolean onDelete = statement.getOnDelete()!=null ? true : false;
        
        statementSql
            .append("DROP TYPE ")
            .append(ifExists ? "IF EXISTS " : "")
            .append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), EnumType.class))
            .append(onDelete ? " "+statement.getOnDelete() : "");
            
        return new Sql[] { new UnparsedSql(statementSql.toString()) };
    }
}
