/*
 * Describes a trigger-creation change built on the stored-procedure change. The procedure name and
 * text accessors are redirected to the trigger name and body, so the inherited logic works on
 * trigger fields. validate rejects unsupported databases first, then requires a PRO license, then
 * adds the inherited checks and an MSSQL rule for disabled triggers. generateStatements packs
 * every trigger field into a single CreateTriggerStatement, which CreateTriggerGenerator turns
 * into SQL.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.util.RefactoringUtils;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name="createTrigger", description = "Creates a database trigger", priority = 101, appliesTo = "trigger")
public class CreateTriggerChange extends CreateProcedureChange {

	private String triggerName;
	private String triggerBody;
	/**
	 * Boxed so an unset value stays null; generateStatements treats null as not disabled.
	 */
	private Boolean disabled;
	private String tableName;
	/**
	 * Passed unchanged to the statement and to any disable step; only MSSQL validation gives it
	 * meaning here.
	 */
	private String scope;

	/**
	 * Indicates whether this change supports the specified database
	 * interface object. This is used to identify the appropriate SQL statements
	 * for the functionality of this change in each of those databases.
	 */
	public boolean supports(Database database) {
		// CockroachDatabase is a PostgresDatabase subtype, so it has to be excluded explicitly or
		// the Postgres branch would accept it.
		return (database instanceof OracleDatabase ||
			database instanceof MSSQLDatabase ||
			database instanceof MySQLDatabase ||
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
			// Returns early, so an unsupported database never reaches the license or field checks.
			return RefactoringUtils.createValidationErrors(database, this);
		}

		// The license is checked before any field validation, and a failure is returned on its own
		// without the other errors.
		ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
		if (errors.hasErrors()) {
			return errors;
		}

		// Replacing the license result loses nothing, because that result had no errors at this
		// point.
		errors = super.validate(database);

		if (database instanceof MSSQLDatabase) {
			// disabled triggers need a tableName or a scope
			if (this.getDisabled() != null && this.getDisabled()) {
				// Example: disabled=true with neither scope nor tableName adds this error, while
				// disabled=null or false skips the rule entirely.
				if (this.getScope() == null && this.getTableName() == null) {
					errors.addError("tableName or scope is required when creating a disabled trigger");
				}
			}
		}

		return errors;
	}
	
	

	/**
	 * isChangeProperty=false hides the inherited procedureName property, so only triggerName is
	 * exposed, while inherited code calling this getter still receives the trigger name.
	 */
	@Override
	@DatabaseChangeProperty(isChangeProperty = false)
	public String getProcedureName() {
		return getTriggerName();
	}

	@Override
	public void setProcedureName(String procedureName) {
		setTriggerName(procedureName);
	}

	/**
	 * Same redirection for the body: the inherited procedure text is the trigger body, and the
	 * procedure property itself stays hidden.
	 */
	@Override
	@DatabaseChangeProperty(isChangeProperty = false)
	public String getProcedureText() {
		return getTriggerBody();
	}

	@Override
	public void setProcedureText(String procedureText) {
		setTriggerBody(procedureText);
	}

	@DatabaseChangeProperty(mustEqualExisting ="trigger", description = "Name of the trigger to create")
	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String trigger) {
		this.triggerName = trigger;
	}
	
	@DatabaseChangeProperty(description = "Name of the table the trigger is set on")
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@DatabaseChangeProperty(description = "Name of the module for the trigger")
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@DatabaseChangeProperty(description = "Specifies whether the trigger is disabled")
	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * DIRECT_VALUE serializes the body as the element's own content rather than as a named
	 * attribute.
	 */
	@DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE,
			description = "The SQL creating the trigger. You need to define either this attribute or 'path'. triggerBody is not supported in the XML format; however, you can specify the trigger SQL inline within the createTrigger definition.")
	public String getTriggerBody() {
		return triggerBody;
	}

	public void setTriggerBody(String triggerBody) {
		this.triggerBody = triggerBody;
	}

	@Override
	public String getConfirmationMessage() {
		return "Trigger " + getTriggerName() + " created";
	}
	
	@Override
	protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {

		// A null disabled flag is treated as false.
		boolean disabled = false;
		if (getDisabled() != null) {
			disabled = getDisabled();
		}
		// Catalog and schema come from inherited fields; replaceIfExists is copied so the
		// generator can add its drop or stub step.
		CreateTriggerStatement createPackageHeader = new CreateTriggerStatement(getCatalogName(), getSchemaName(),
				getTriggerName(), logicText, endDelimiter);
		createPackageHeader.setDisabled(disabled);
		createPackageHeader.setScope(this.getScope());
		createPackageHeader.setTableName(this.getTableName());
		createPackageHeader.setReplaceIfExists(getReplaceIfExists());
		return new SqlStatement[] { createPackageHeader };
	}

	@Override
	public String getSerializedObjectNamespace() {
		return "http://www.liquibase.org/xml/ns/pro";
	}

	@Override
	public CheckSum generateCheckSum() {
		// Checksum versions up to V8 keep the inherited calculation, so changesets checksummed
		// under those versions keep matching.
		if (Scope.getCurrentScope().getChecksumVersion().lowerOrEqualThan(ChecksumVersion.V8)) {
			return super.generateCheckSum();
		}
		// Newer checksum versions pass the trigger body field to the inherited latest-checksum
		// routine.
		return super.generateCheckSumLatest(triggerBody);
	}
}
