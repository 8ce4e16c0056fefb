/*
 * Emits CREATE TYPE name AS (...) for a PostgreSQL composite type from the statement's attribute
 * collection. validate requires a type name and the attribute collection. generateSql writes each
 * attribute as an escaped name, its type text and an optional quoted collation. The attributes are
 * joined by a comma and a space, in iteration order, inside one pair of parentheses.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import com.dradedex.liquibase.ext.statement.compositetype.CreateCompositeTypeStatement;

import java.util.Iterator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

import org.apache.commons.lang3.StringUtils;

public class CreateCompositeTypeGenerator extends AbstractSqlGenerator<CreateCompositeTypeStatement> {

    @Override
    public boolean supports(CreateCompositeTypeStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(CreateCompositeTypeStatement statement, Database database, SqlGeneratorChain<CreateCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        validationErrors.checkRequiredField("typeName", statement.getName());
        // generateSql iterates this collection directly, so a null value must be stopped here.
        validationErrors.checkRequiredField("typeAttributes", statement.getTypeAttributes());

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateCompositeTypeStatement statement, Database database, SqlGeneratorChain<CreateCompositeTypeStatement> sqlGeneratorChain) {
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("CREATE TYPE ")
            .append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class))
            .append(" AS (");

        // The attributes are written in the collection's iteration order, and that order becomes
        // the field order of the created type.
        Iterator<DataTypeAttribute> iterator = statement.getTypeAttributes().iterator();
        while(iterator.hasNext()) {
            DataTypeAttribute attribute = iterator.next();
            sqlBuffer.append(database.escapeObjectName(attribute.getName(), DataTypeAttribute.class))
                .append(" ").append(attribute.getType());
            // The collation is written as a double-quoted identifier, exactly as given. A null or
            // empty collation skips the clause.
            if(StringUtils.isNotEmpty(attribute.getCollation())) {
                sqlBuffer.append(" COLLATE \"").append(attribute.getCollation()).append("\"");
            }
            // A separator goes only between attributes, so the closing parenthesis follows the
            // last one directly. Example with unquoted names: a int and b text give CREATE TYPE t
            // AS (a int, b text).
            if(iterator.hasNext()) {
                sqlBuffer.append(", ");
            }
        }
        sqlBuffer.append(")");
        return new Sql[]{
            new UnparsedSql(sqlBuffer.toString())
        };
    }
}
