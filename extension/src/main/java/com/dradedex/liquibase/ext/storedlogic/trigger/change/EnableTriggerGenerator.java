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

public class EnableTriggerGenerator extends AbstractSqlGenerator<EnableTriggerStatement> {

    @Override
	public boolean supports(EnableTriggerStatement enableTriggertStatement, Database database) {
		return (database instanceof OracleDatabase ||
			database instanceof MSSQLDatabase ||
			(database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)));
	}

	@Override
	public ValidationErrors validate(EnableTriggerStatement enableTriggerStatement, Database database,
      SqlGeneratorChain sqlGeneratorChain) {

		ValidationErrors errors = new ValidationErrors();

		errors.checkDisallowedField("catalogName", enableTriggerStatement.getCatalogName(), database,
			MSSQLDatabase.class);
		errors.checkRequiredField("triggerName", enableTriggerStatement.getTriggerName());

		if (database instanceof MSSQLDatabase) {
			if (enableTriggerStatement.getScope() != null
				&& !enableTriggerStatement.getScope().equalsIgnoreCase("CATALOG")
				&& !enableTriggerStatement.getScope().equalsIgnoreCase("TABLE")) {
				errors.addError("Invalid enableTrigger scope: " + enableTriggerStatement.getScope());
			}
			if (enableTriggerStatement.getTableName() != null
				&& "CATALOG".equalsIgnoreCase(enableTriggerStatement.getScope())) {
				errors.addError("Cannot specify tableName and scope != TABLE");
			}
			if (enableTriggerStatement.getScope() == null || enableTriggerStatement.getScope()
				.equalsIgnoreCase("TABLE")) {
				if (enableTriggerStatement.getTableName() == null) {
					errors.addError("tableName is required if scope is TABLE or not set");
				}
			}
		}

		if (database instanceof PostgresDatabase) {
			errors.checkRequiredField("tableName", enableTriggerStatement.getTableName());
		}

		return errors;
	}

	@Override
	public Sql[] generateSql(EnableTriggerStatement enableTriggerStatement, Database database,
      SqlGeneratorChain sqlGeneratorChain) {
		StringBuilder sql = new StringBuilder();
		if (database instanceof OracleDatabase) {
			sql.append("ALTER TRIGGER ");
			if (enableTriggerStatement.getTriggerName() == null) {
				throw new IllegalStateException("Sorry but triggerName must be set");
			}
			sql.append(database.escapeObjectName(null, enableTriggerStatement.getSchemaName(), enableTriggerStatement.getTriggerName(), Trigger.class)).append(" ");
			sql.append("ENABLE");
		} else if (database instanceof MSSQLDatabase) {
			boolean catalogTrigger = "CATALOG".equalsIgnoreCase(enableTriggerStatement.getScope());
			sql.append("ENABLE TRIGGER ");

			if (enableTriggerStatement.getTriggerName() == null) {
				throw new IllegalStateException("Sorry but triggerName must be set");
			}
			if (catalogTrigger) {
				sql.append(database.escapeObjectName(enableTriggerStatement.getTriggerName(), Trigger.class));
			} else {
				sql.append(database.escapeObjectName(null, enableTriggerStatement.getSchemaName(),
					enableTriggerStatement.getTriggerName(), Trigger.class));
			}

			sql.append(" ");
			sql.append(" ON ");
			if (enableTriggerStatement.getScope() == null || !catalogTrigger) {
				sql.append(database.escapeTableName(enableTriggerStatement.getCatalogName(),
					enableTriggerStatement.getSchemaName(), enableTriggerStatement.getTableName()));
			} else {
				sql.append("DATABASE");
			}
		} else if (database instanceof PostgresDatabase) {
			sql.append("ALTER TABLE ");
			sql.append(database.escapeObjectName(null, enableTriggerStatement.getSchemaName(), enableTriggerStatement.getTableName(), Trigger.class)).append(" ");
			sql.append(" ENABLE TRIGGER ");
			sql.append(database.escapeObjectName(enableTriggerStatement.getTriggerName(), Trigger.class));
		} else {
			throw new UnexpectedLiquibaseException("Unsupported database type " + database.getShortName());
		}
		Sql generatedSql = new UnparsedSql(sql.toString());
		return new Sql[]{generatedSql};
	}

}
