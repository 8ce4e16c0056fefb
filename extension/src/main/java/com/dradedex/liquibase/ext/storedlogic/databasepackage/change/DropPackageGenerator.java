package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropPackageGenerator extends AbstractSqlGenerator<DropPackageStatement> {

    @Override
    public boolean supports(DropPackageStatement statement, Database database) {
        return CreatePackageChange.supportsPackages(database);
    }

    @Override
    public ValidationErrors validate(DropPackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors errors = new ValidationErrors();
        errors.checkRequiredField("packageName", statement.getPackageName());
        return errors;
    }

    @Override
    public Sql[] generateSql(DropPackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        return new Sql[] { new UnparsedSql("DROP PACKAGE " + (statement instanceof DropPackageBodyStatement ? "BODY " : "")
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getPackageName(), DatabasePackage.class)) };
    }
}
