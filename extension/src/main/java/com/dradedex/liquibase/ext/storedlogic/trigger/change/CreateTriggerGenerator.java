/*
 * Turns a CreateTriggerStatement into an ordered list of SQL: an optional replace step, the
 * trigger body, optional disable statements, all wrapped by schema-setting statements. With
 * replaceIfExists on MSSQL, a stub trigger is created when none exists and the body's CREATE is
 * rewritten to ALTER; on other databases a DROP TRIGGER IF EXISTS runs first. For a disabled
 * trigger, a DisableTriggerChange is built and its statements are generated through the generator
 * factory, so that generator's SQL follows the create.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.parser.SqlParserFactory;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringClauses;

public class CreateTriggerGenerator extends AbstractSqlGenerator<CreateTriggerStatement> {

    @Override
	public int getPriority() {
        // Raised above the default priority so this generator is picked for CreateTriggerStatement
        // when several are registered.
        return 101;
	}

    @Override
	public ValidationErrors validate(CreateTriggerStatement statement,
			Database database, SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();

		validationErrors.checkRequiredField("triggerName", statement.getTriggerName());
		validationErrors.checkRequiredField("triggerBody", statement.getTriggerBody());
		// A catalog name is rejected only on MSSQL.
		validationErrors.checkDisallowedField("catalogName", statement.getCatalogName(), database, MSSQLDatabase.class);

		return validationErrors;
	}

    @Override
	public boolean supports(CreateTriggerStatement statement, Database database) {
        // Only CockroachDB is excluded here; CreateTriggerChange.supports narrows the database
        // list further before statements exist.
        return !(database instanceof CockroachDatabase);
	}

    @Override
	public Sql[] generateSql(CreateTriggerStatement statement, Database database,
							 SqlGeneratorChain sqlGeneratorChain) {
        // Example: Oracle gets "\n/" so the slash stands on its own line, Db2 gets no delimiter,
        // and every other database gets ";".
        String endDelimiter = ";";
		if (database instanceof OracleDatabase) { //oracle needs "/" on its own line
			endDelimiter = "\n/";
		} else if (database instanceof AbstractDb2Database) {
			endDelimiter = "";
		}

		String schemaName = statement.getSchemaName();
		// On Postgres a missing schema falls back to the connection's default schema, so the table
		// after ON is still qualified.
		if (schemaName == null && (database instanceof PostgresDatabase)) {
			schemaName = database.getDefaultSchemaName();
		}
		
		// The keyword ON tells the library helper which name to qualify, here the table the
		// trigger is attached to.
		String newBodyText = CreateProcedureGenerator.addSchemaToText(statement.getTriggerBody(),schemaName, "ON", database);

		// Strips a trailing delimiter from the body, since the statement is emitted with
		// endDelimiter attached below.
		newBodyText = CreateProcedureGenerator.removeTrailingDelimiter(newBodyText, endDelimiter);

		// Qualify the trigger name with the schema, except on Postgres
		if (needAppendSchemaName(database)) {
			// Qualifies the name after TRIGGER using the statement's own schema, not the Postgres
			// default chosen above.
			newBodyText = CreateProcedureGenerator.addSchemaToText(newBodyText, statement.getSchemaName(), "TRIGGER", database);
		}

		List<Sql> returnSql = new ArrayList<>();
		// A null replaceIfExists means no replace step is emitted.
		if (statement.getReplaceIfExists() != null && statement.getReplaceIfExists()) {
			String procedureName;
			if (database instanceof MSSQLDatabase) {
				procedureName = database.escapeObjectName(statement.getTriggerName(), Trigger.class);
				if (statement.getSchemaName()==null) {
					// Without a schema the MSSQL existence check targets dbo.
					procedureName = "[dbo]." + procedureName;//MSSQL default schema
				} else {
					procedureName = database.escapeObjectName(statement.getSchemaName(), Schema.class) + "." + procedureName;
				}

				String timing;
				// Upper-casing makes the check case-insensitive: a body containing "instead of"
				// gets an INSTEAD OF INSERT stub, any other body gets AFTER INSERT.
				String preEscapedTriggerBody = statement.getTriggerBody() == null ? "" : statement.getTriggerBody().toUpperCase();
				if (preEscapedTriggerBody.contains("INSTEAD OF")) {
					timing = "instead of insert";
				} else {
					timing = "after insert";
				}

				// Without a table the trigger is database-level, so the stub is created ON
				// DATABASE only when sys.triggers has no DATABASE trigger of that name.
				if (statement.getTableName() == null) { //database trigger
					returnSql.add(new UnparsedSql("if (select count(*) from sys.triggers where parent_class_desc='DATABASE' and name='"+database.escapeStringForDatabase(statement.getTriggerName())+"') = 0 exec ('CREATE TRIGGER "+database.escapeObjectName(statement.getTriggerName(), Trigger.class)+" on DATABASE FOR DROP_TABLE as begin select ''STUB'' END')"));
				} else {

					// A table trigger stub is created only when object_id finds no trigger of that
					// qualified name, so an existing trigger is left in place for the ALTER.
					returnSql.add(new UnparsedSql("if object_id('"+procedureName+"', 'tr') is null exec ('CREATE TRIGGER "+database.escapeObjectName(statement.getTriggerName(), Trigger.class)+" on "+database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName(), Table.class)+" "+ timing +" as begin select ''STUB'' END')"));
				}

				// The body is parsed into clauses so its leading keyword can be replaced without
				// touching the rest of the text.
				StringClauses newSql = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(newBodyText, true, true);

				StringClauses.ClauseIterator clauses = newSql.getClauseIterator();
				Object next = "START";
				// Advances to the first CREATE or ALTER clause; the walk also ends when the
				// clauses run out. Example: "CREATE TRIGGER t ON x ..." becomes "ALTER TRIGGER t
				// ON x ...", which then applies to the stub or to the existing trigger.
				while (next != null && !next.toString().equalsIgnoreCase("create") && !next.toString().equalsIgnoreCase("alter") && clauses.hasNext()) {
					next = clauses.nextNonWhitespace();
				}
				clauses.replace("ALTER");

				newBodyText = newSql.toString();
			} else {
				procedureName = database.escapeObjectName(statement.getProcedureName(), Trigger.class);
				// Postgres names the table in DROP TRIGGER, so "ON" plus the qualified table is
				// appended when a table is given.
				if (database instanceof PostgresDatabase && statement.getTableName() != null) { // PostgreSQL drops a trigger ON its table
					procedureName += " ON " + database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName());
				}
				returnSql.add(new UnparsedSql("DROP TRIGGER IF EXISTS " + procedureName));
			}
		}
		
		// The body is always emitted, after any replace step, with the database-specific
		// delimiter.
		returnSql.add(new UnparsedSql(newBodyText, endDelimiter));

		if ((statement.getDisabled() != null) && statement.getDisabled()) {
			// The disable step reuses DisableTriggerChange, so its validation rules and
			// per-database SQL apply unchanged.
			DisableTriggerChange disableTriggerChange = new DisableTriggerChange();
			disableTriggerChange.setCatalogName(statement.getCatalogName());
			disableTriggerChange.setSchemaName(statement.getSchemaName());
			disableTriggerChange.setTriggerName(statement.getTriggerName());
			disableTriggerChange.setTableName(statement.getTableName());
			disableTriggerChange.setScope(statement.getScope());

			returnSql.addAll(Arrays.asList(SqlGeneratorFactory.getInstance().generateSql(disableTriggerChange.generateStatements(database), database)));
		}

		// Wraps the collected statements so they run with the statement's schema set where the
		// database needs it.
		CreateProcedureGenerator.surroundWithSchemaSets(returnSql, statement.getSchemaName(), database);

		return returnSql.toArray(new Sql[returnSql.size()]);
	}
	/**
	 * Returns false only for Postgres, so on every other database the trigger name is
	 * schema-qualified.
	 */
	private boolean needAppendSchemaName (Database database) {
		if (database instanceof PostgresDatabase) {
			return false;
		}
		return true;
	}
}
