/*
 * Builds one SQL statement that disables a trigger, choosing syntax by database: ALTER TRIGGER ...
 * DISABLE on Oracle, DISABLE TRIGGER ... ON a table or DATABASE on MSSQL, and ALTER TABLE ...
 * DISABLE TRIGGER on Postgres. validate enforces the MSSQL scope rules and the Postgres table
 * requirement, and generateSql throws for any database outside these three.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DisableTriggerGenerator extends AbstractSqlGenerator<DisableTriggerStatement> {

    @Override
	public boolean supports(DisableTriggerStatement disableTriggertStatement, Database database) {
		// Db2 and MySQL are not covered, and CockroachDB is excluded from the Postgres branch.
		return (database instanceof OracleDatabase ||
			database instanceof MSSQLDatabase ||
			(database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)));
	}

	@Override
	public ValidationErrors validate(DisableTriggerStatement disableTriggerStatement, Database database,
      SqlGeneratorChain sqlGeneratorChain) {

		ValidationErrors errors = new ValidationErrors();

		errors.checkDisallowedField("catalogName", disableTriggerStatement.getCatalogName(), database,
			MSSQLDatabase.class);
		errors.checkRequiredField("triggerName", disableTriggerStatement.getTriggerName());

		if (database instanceof MSSQLDatabase) {
			// On MSSQL, scope may be null, CATALOG or TABLE, compared case-insensitively.
			if (disableTriggerStatement.getScope() != null
				&& !disableTriggerStatement.getScope().equalsIgnoreCase("CATALOG")
				&& !disableTriggerStatement.getScope().equalsIgnoreCase("TABLE")) {
				errors.addError("Invalid disableTrigger scope: " + disableTriggerStatement.getScope());
			}
			// A CATALOG scope disables a database-level trigger, so also naming a table is
			// contradictory.
			if (disableTriggerStatement.getTableName() != null
				&& "CATALOG".equalsIgnoreCase(disableTriggerStatement.getScope())) {
				errors.addError("Cannot specify tableName and scope != TABLE");
			}
			// Example: scope null with tableName null fails here, and scope "table" with a table
			// given passes.
			if (disableTriggerStatement.getScope() == null || disableTriggerStatement.getScope()
				.equalsIgnoreCase("TABLE")) {
				if (disableTriggerStatement.getTableName() == null) {
					errors.addError("tableName is required if scope is TABLE or not set");
				}
			}
		}

		if (database instanceof PostgresDatabase) {
			// Postgres disables triggers through ALTER TABLE, so a table is required there.
			errors.checkRequiredField("tableName", disableTriggerStatement.getTableName());
		}

		return errors;
	}

	@Override
	public Sql[] generateSql(DisableTriggerStatement disableTriggerStatement, Database database,
      SqlGeneratorChain sqlGeneratorChain) {
		StringBuilder sql = new StringBuilder();
		if (database instanceof OracleDatabase) {
			sql.append("ALTER TRIGGER ");
			// Checked again here because generateSql can be called without validate having run
			// first.
			if (disableTriggerStatement.getTriggerName() == null) {
				throw new IllegalStateException("Sorry but triggerName must be set");
			}
			sql.append(database.escapeObjectName(null, disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTriggerName(), Trigger.class)).append(" ");
			sql.append("DISABLE");
		} else if (database instanceof MSSQLDatabase) {
			// Only a CATALOG scope, in any case, marks a database-level trigger.
			boolean catalogTrigger = "CATALOG".equalsIgnoreCase(disableTriggerStatement.getScope());
			sql.append("DISABLE TRIGGER ");

			if (disableTriggerStatement.getTriggerName() == null) {
				throw new IllegalStateException("Sorry but triggerName must be set");
			}
			if (catalogTrigger) {
				// A database-level trigger name is not schema-qualified.
				sql.append(database.escapeObjectName(disableTriggerStatement.getTriggerName(), Trigger.class));
			} else {
				sql.append(database.escapeObjectName(null, disableTriggerStatement.getSchemaName(),
					disableTriggerStatement.getTriggerName(), Trigger.class));
			}

			sql.append(" ");
			sql.append(" ON ");
			// Example: scope null or "TABLE" gives "ON schema.table", while "catalog" gives "ON
			// DATABASE".
			if (disableTriggerStatement.getScope() == null || !catalogTrigger) {
				sql.append(database.escapeTableName(disableTriggerStatement.getCatalogName(),
					disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTableName()));
			} else {
				sql.append("DATABASE");
			}
		} else if (database instanceof PostgresDatabase) {
			sql.append("ALTER TABLE ");
			// On Postgres the table carries the schema and the trigger name stays unqualified.
			sql.append(database.escapeObjectName(null, disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTableName(), Trigger.class)).append(" ");
			sql.append(" DISABLE TRIGGER ");
			sql.append(database.escapeObjectName(disableTriggerStatement.getTriggerName(), Trigger.class));
		} else {
			// Any other database fails here rather than producing SQL.
			throw new UnexpectedLiquibaseException("Unsupported database type " + database.getShortName());
		}
		Sql generatedSql = new UnparsedSql(sql.toString());
		return new Sql[]{generatedSql};
	}

}
