package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.CreateDatabaseChangeLogHistoryTableStatement;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.core.CreateTableStatement;

/**
 * Creates the history table with the columns of {@link DatabaseChangeLogHistoryColumns}.
 */
public class CreateDatabaseChangeLogHistoryTableGenerator extends AbstractSqlGenerator<CreateDatabaseChangeLogHistoryTableStatement> {

    @Override
    public ValidationErrors validate(CreateDatabaseChangeLogHistoryTableStatement statement, Database database, SqlGeneratorChain<CreateDatabaseChangeLogHistoryTableStatement> sqlGeneratorChain) {
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(CreateDatabaseChangeLogHistoryTableStatement statement, Database database, SqlGeneratorChain<CreateDatabaseChangeLogHistoryTableStatement> sqlGeneratorChain) {
        CreateTableStatement createTable = new CreateTableStatement(database.getLiquibaseCatalogName(),
                database.getLiquibaseSchemaName(), DatabaseChangelogHistoryConfiguration.getTableName(database));
        for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
            String type = column.isDate() ? "datetime" : (column.isVerboseColumn() ? "CLOB" : "VARCHAR(255)");
            createTable.addColumn(column.getColumnName(), DataTypeFactory.getInstance().fromDescription(type, database));
        }
        return SqlGeneratorFactory.getInstance().generateSql(createTable, database);
    }
}
