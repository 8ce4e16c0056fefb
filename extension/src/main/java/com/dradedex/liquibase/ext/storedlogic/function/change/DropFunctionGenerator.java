package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropFunctionGenerator extends AbstractSqlGenerator<DropFunctionStatement> {

    @Override
    public ValidationErrors validate(DropFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("functionName", statement.getFunctionName());
        return errors;
    }

    @Override
    public Sql[] generateSql(DropFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        return new Sql[] { new UnparsedSql("DROP FUNCTION " + database.escapeObjectName(statement.getCatalogName(),
                statement.getSchemaName(), statement.getFunctionName(), Function.class)) };
    }
}
