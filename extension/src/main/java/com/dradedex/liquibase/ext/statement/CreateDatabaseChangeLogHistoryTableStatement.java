package com.dradedex.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

/**
 * Creates the history table (DATABASECHANGELOGHISTORY) in the Liquibase catalog and schema.
 */
public class CreateDatabaseChangeLogHistoryTableStatement extends AbstractSqlStatement {
}
