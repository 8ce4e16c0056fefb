package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;

public class CreateFunctionGenerator extends AbstractSqlGenerator<CreateFunctionStatement> {

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    public ValidationErrors validate(CreateFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("functionBody", statement.getFunctionBody());
        if (Boolean.TRUE.equals(statement.getReplaceIfExists())) {
            errors.checkRequiredField("functionName", statement.getFunctionName());
        }
        return errors;
    }

    @Override
    public Sql[] generateSql(CreateFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String body = CreateProcedureGenerator.removeTrailingDelimiter(statement.getFunctionBody(), statement.getEndDelimiter());
        body = CreateProcedureGenerator.addSchemaToText(body, statement.getSchemaName(), "FUNCTION", database);
        List<Sql> sql = new ArrayList<>();
        if (Boolean.TRUE.equals(statement.getReplaceIfExists())) {
            if (database instanceof MySQLDatabase) { // MySQL and MariaDB cannot replace a function in place
                sql.add(new UnparsedSql("DROP FUNCTION IF EXISTS " + database.escapeObjectName(statement.getCatalogName(),
                        statement.getSchemaName(), statement.getFunctionName(), Function.class)));
            } else {
                String replace = database instanceof MSSQLDatabase ? "CREATE OR ALTER " : "CREATE OR REPLACE ";
                body = body.replaceFirst("(?i)^\\s*CREATE\\s+(?!OR\\s)", replace);
            }
        }
        sql.add(new UnparsedSql(body, statement.getEndDelimiter()));
        CreateProcedureGenerator.surroundWithSchemaSets(sql, statement.getSchemaName(), database);
        return sql.toArray(new Sql[0]);
    }
}
