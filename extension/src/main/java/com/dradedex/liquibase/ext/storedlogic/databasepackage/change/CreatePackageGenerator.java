package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;

public class CreatePackageGenerator extends AbstractSqlGenerator<CreatePackageStatement> {

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    public boolean supports(CreatePackageStatement statement, Database database) {
        return CreatePackageChange.supportsPackages(database);
    }

    @Override
    public ValidationErrors validate(CreatePackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField(statement.isPackageBody() ? "packageBodyText" : "packageText", statement.getProcedureText());
        return errors;
    }

    @Override
    public Sql[] generateSql(CreatePackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String text = CreateProcedureGenerator.removeTrailingDelimiter(statement.getProcedureText(), statement.getEndDelimiter());
        text = CreateProcedureGenerator.addSchemaToText(text, statement.getSchemaName(), statement.isPackageBody() ? "BODY" : "PACKAGE", database);
        List<Sql> sql = new ArrayList<>();
        sql.add(new UnparsedSql(text, statement.getEndDelimiter()));
        CreateProcedureGenerator.surroundWithSchemaSets(sql, statement.getSchemaName(), database);
        return sql.toArray(new Sql[0]);
    }
}
