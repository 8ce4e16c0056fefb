/*
 * Turns a CreateEnumTypeStatement into a single PostgreSQL CREATE TYPE ... AS ENUM command for
 * Liquibase. supports limits it to PostgresDatabase, and validate requires a type name and a value
 * list before generation. generateSql then builds one unparsed SQL string from the escaped type
 * name and the quoted values.
 */
package com.dradedex.liquibase.ext.sqlgenerator.enumtype;

import com.dradedex.liquibase.ext.appdba.type.EnumType;
import com.dradedex.liquibase.ext.statement.enumtype.CreateEnumTypeStatement;

import java.util.Iterator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class CreateEnumTypeGenerator extends AbstractSqlGenerator<CreateEnumTypeStatement> {

    @Override
    public boolean supports(CreateEnumTypeStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    /**
     * PRIORITY_DATABASE ranks this generator above Liquibase's default-priority generators for the
     * same statement type.
     */
    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(CreateEnumTypeStatement statement, Database database, SqlGeneratorChain<CreateEnumTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());
        validationErrors.checkRequiredField("enumValues", statement.getEnumValues());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateEnumTypeStatement statement, Database database, SqlGeneratorChain<CreateEnumTypeStatement> sqlGeneratorChain) {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TYPE ")
                .append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), EnumType.class))
                .append(" AS ENUM (");

        // Values keep the collection's iteration order. Each is wrapped in single quotes with any
        // embedded quote doubled, and a comma separator is added only when another value follows,
        // so the values a and it's yield ('a', 'it''s').
        Iterator<String> iterator = statement.getEnumValues().iterator();
        while (iterator.hasNext()) {
            String value = iterator.next();
            sql.append("'")
                    .append(value.replace("'", "''"))
                    .append("'");

            if (iterator.hasNext()) {
                sql.append(", ");
            }
        }

        sql.append(")");

        return new Sql[] { new UnparsedSql(sql.toString()) };
    }
}
