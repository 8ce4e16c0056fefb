package com.dradedex.liquibase.ext.appdba.markunused.change;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

public class MarkUnusedGenerator extends AbstractSqlGenerator<MarkUnusedStatement> {

    @Override
    public boolean supports(MarkUnusedStatement statement, Database database) {
        return database instanceof OracleDatabase;
    }

    @Override
    public ValidationErrors validate(MarkUnusedStatement statement, Database database, SqlGeneratorChain<MarkUnusedStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("tableName", statement.getTableName());
        validationErrors.checkRequiredField("columnName", statement.getColumnName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(MarkUnusedStatement statement, Database database, SqlGeneratorChain<MarkUnusedStatement> sqlGeneratorChain) {
        String sql = "ALTER TABLE " + database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName())
                + " SET UNUSED (" + database.escapeColumnName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName(), statement.getColumnName()) + ")";
        return new Sql[]{new UnparsedSql(sql, new Column(Table.class, statement.getCatalogName(), statement.getSchemaName(), statement.getTableName(), statement.getColumnName()))};
    }
}
