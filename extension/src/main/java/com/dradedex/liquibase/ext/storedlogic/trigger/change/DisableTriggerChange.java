/*
 * Describes a trigger-disabling change: it carries catalog, schema, trigger, table and scope names
 * and packs them into one DisableTriggerStatement for DisableTriggerGenerator. Its inverse is an
 * EnableTriggerChange built from the same five values, so rollback re-enables the same trigger.
 * CreateTriggerGenerator also builds one of these to emit the disable step for a trigger created
 * as disabled.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.util.RefactoringUtils;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "disableTrigger", description = "Disable Trigger", priority = 1)
public class DisableTriggerChange extends LicenseValidationChange {
	private String catalogName;
	private String schemaName;
	private String triggerName;
	private String tableName;
	private String scope;

	/**
	 * Indicates whether this change supports the specified database
	 * interface object. This is used to identify the appropriate SQL statements
	 * for the functionality of this change in each of those databases.
	 */
	public boolean supports(Database database) {
		// MySQL is not accepted here, and CockroachDB has to be excluded explicitly because it is
		// a PostgresDatabase subtype.
		return (database instanceof OracleDatabase ||
			database instanceof MSSQLDatabase ||
			database instanceof AbstractDb2Database ||
			(database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)));
	}

	/**
	 * Perform any pre-checks for this change and return a list of validation errors.
	 * Validation errors are errors that would prevent the change from being processed.
  	 */
	public ValidationErrors validate(Database database) {
	
		if (!supports(database))
		{
			// Unsupported databases return early and skip the inherited validation.
			return RefactoringUtils.createValidationErrors(database, this);
		}

		return super.validate(database);
	}
	
	@Override
	public String getSerializedObjectNamespace() {
		return "http://www.liquibase.org/xml/ns/pro";
	}

	@DatabaseChangeProperty(description = "Name of the database catalog")
	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	@DatabaseChangeProperty(description = "Name of the database schema")
	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@DatabaseChangeProperty(description = "Name of the trigger to disable")
	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}
	/**
	 * requiredForDatabase "none" makes scope optional everywhere at the change level;
	 * DisableTriggerGenerator enforces the per-database rules.
	 */
	@DatabaseChangeProperty(requiredForDatabase = "none", description = "Name of the module for the trigger")
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Optional at the change level, but DisableTriggerGenerator requires it on Postgres and on
	 * MSSQL unless scope is CATALOG.
	 */
	@DatabaseChangeProperty(requiredForDatabase = "none", description = "Name of the table the trigger is set on")
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getConfirmationMessage() {
		return "Trigger has been disabled.";
	}

	@Override
	protected Change[] createInverses() {
		// Copies all five identifying values, so the enable targets exactly the trigger this
		// change disabled.
		EnableTriggerChange inverse = new EnableTriggerChange();
		inverse.setSchemaName(this.getSchemaName());
		inverse.setTriggerName(this.getTriggerName());
		inverse.setScope(this.getScope());
		inverse.setTableName(this.getTableName());
		inverse.setCatalogName(this.getCatalogName());

		return new Change[]{inverse};
	}
	
	@Override
	public SqlStatement[] generateStatements(Database database) {
		// The constructor takes table before trigger name: catalog, schema, table, trigger.
		DisableTriggerStatement disableTrigger = new DisableTriggerStatement(this.getCatalogName(), this.getSchemaName(),
			this.getTableName(), this.getTriggerName());
		// Scope is not a constructor argument, so it has to be set separately.
		disableTrigger.setScope(this.getScope());
		
		return new SqlStatement[] { disableTrigger };
	}
}
