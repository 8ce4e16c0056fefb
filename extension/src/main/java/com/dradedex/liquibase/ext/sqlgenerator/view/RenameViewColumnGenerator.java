/*
 * Turns a RenameViewColumnStatement into one PostgreSQL ALTER VIEW ... RENAME COLUMN ... TO ...
 * command. supports restricts it to PostgresDatabase, and validate requires the view name and both
 * column names. generateSql escapes each name through the Database before joining them into a
 * single unparsed statement.
 */
package com.dradedex.liquibase.ext.sqlgenerator.view;

import com.dradedex.liquibase.ext.statement.view.RenameViewColumnStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.View;

public class RenameViewColumnGenerator extends AbstractSqlGenerator<RenameViewColumnStatement> {

    @Override
    public boolean supports(RenameViewColumnStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(RenameViewColumnStatement statement, Database database, SqlGeneratorChain<RenameViewColumnStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("viewName", statement.getViewName());
        validationErrors.checkRequiredField("oldColumnName", statement.getOldColumnName());
        validationErrors.checkRequiredField("newColumnName", statement.getNewColumnName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameViewColumnStatement statement, Database database, SqlGeneratorChain<RenameViewColumnStatement> sqlGeneratorChain) {
        StringBuilder sql = new StringBuilder();

        sql.append("ALTER VIEW ")
                .append(database.escapeViewName(statement.getCatalogName(), statement.getSchemaName(), statement.getViewName()))
                .append(" RENAME COLUMN ")
                .append(database.escapeObjectName(statement.getOldColumnName(), Column.class))
                .append(" TO ")
                .append(database.escapeObjectName(statement.getNewColumnName(), Column.class));
        // The View passed alongside the SQL is recorded as the database object this command
        // affects. Only its name is set, taken from the statement's view name without catalog or
        // schema.
        return new Sql[] { new UnparsedSql(sql.toString(), new View().setName(statement.getViewName())) };
    }
}
