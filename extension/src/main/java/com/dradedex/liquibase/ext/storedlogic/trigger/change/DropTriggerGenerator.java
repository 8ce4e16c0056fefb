/*
 * Builds the DROP TRIGGER statement for five database families. validate limits scope to CATALOG
 * or TABLE on MSSQL and to CASCADE or RESTRICT on Postgres, and requires tableName on Postgres.
 * generateSql starts from a fully qualified trigger name and rewrites the target for MSSQL
 * database-level triggers and for Postgres, where the drop names the table and ends with the
 * scope. The single statement is then wrapped in schema-setting statements.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;

public class DropTriggerGenerator extends AbstractSqlGenerator<DropTriggerStatement> {

    @Override
	public boolean supports(DropTriggerStatement statement, Database database) {
        return (database instanceof OracleDatabase ||
            database instanceof MSSQLDatabase ||
            database instanceof MySQLDatabase ||
            database instanceof AbstractDb2Database ||
            (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)));
	}

    @Override
    public ValidationErrors validate(final DropTriggerStatement dropTrigger, final Database database,
                                     final SqlGeneratorChain sqlGeneratorChain)
    {
        final ValidationErrors validationErrors = new ValidationErrors();
        // A catalog name is rejected only on MSSQL.
        validationErrors.checkDisallowedField("catalogName", dropTrigger.getCatalogName(), database, MSSQLDatabase.class);
        validationErrors.checkRequiredField("triggerName", dropTrigger.getTriggerName());
        // Scope is optional; when it is given, its meaning depends on the database: the trigger
        // level on MSSQL and the drop behaviour on Postgres.
        if (dropTrigger.getScope() != null) {
            if (database instanceof MSSQLDatabase) {
                if (!dropTrigger.getScope().equalsIgnoreCase("CATALOG") && !dropTrigger.getScope().equalsIgnoreCase("TABLE")) {
                    validationErrors.addError("Invalid dropTrigger scope " + dropTrigger.getScope() + ". Possible values: CATALOG, TABLE");
                }
            }
            if (database instanceof PostgresDatabase) {
                if (!dropTrigger.getScope().equalsIgnoreCase("CASCADE") && !dropTrigger.getScope().equalsIgnoreCase("RESTRICT")) {
                    validationErrors.addError("Invalid dropTrigger scope " + dropTrigger.getScope() + ". Possible values: CASCADE , RESTRICT ");
                }
            }
        }
        if (database instanceof PostgresDatabase) {
            // Postgres drops a trigger through its table, so the table must be named.
            validationErrors.checkRequiredField("tableName", dropTrigger.getTableName());
        }

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(final DropTriggerStatement statement, final Database database,
                             final SqlGeneratorChain sqlGeneratorChain)
    {
        final List<Sql> returnSql = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();

        // The default target is catalog.schema.trigger, which Oracle, MySQL, Db2 and MSSQL table
        // triggers use as it is.
        String s = database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTriggerName(), Trigger.class);
        sql.append("DROP TRIGGER ");
        if (database instanceof MSSQLDatabase) {
            // A CATALOG scope, in any case, turns the target into "trigger ON DATABASE" with no
            // schema or catalog.
            if (statement.getScope() != null && statement.getScope().equalsIgnoreCase("CATALOG")) {
                final String withoutObject = database.escapeObjectName(statement.getTriggerName(), Trigger.class);
                s = String.format("%s ON DATABASE", withoutObject);
            }
        }
        if (database instanceof PostgresDatabase) {
            final String escapedTriggerName = database.escapeObjectName(statement.getTriggerName(), Trigger.class);
            final String tableName = database.escapeObjectName(statement.getTableName(), Trigger.class);
            String schemaName = database.escapeObjectName(statement.getSchemaName(), Trigger.class);
            // Without a schema the connection's default schema is used, so the table is always
            // schema-qualified.
            if (schemaName == null || schemaName.isEmpty()) {
                schemaName = database.getDefaultSchemaName();
            }
            // A null scope becomes empty, so only a trailing space is left after the table name.
            String scope = statement.getScope();
            if (scope==null) {
                scope = "";
            }
            // Example: trigger t, schema s, table x and scope CASCADE give "t ON s.x CASCADE";
            // with no scope the result is "t ON s.x ".
            s = String.format("%s ON %s.%s %s", escapedTriggerName, schemaName, tableName, scope);
        }
        sql.append(s);
        returnSql.add(new UnparsedSql(sql.toString()));
        // Wraps the drop so it runs with the statement's schema set where the database needs it.
        CreateProcedureGenerator.surroundWithSchemaSets(returnSql, statement.getSchemaName(), database);

        return returnSql.toArray(new Sql[0]);
    }

}
