/*
 * Builds the PostgreSQL catalog queries that find triggers, leaving out the internal ones
 * PostgreSQL creates for itself. getAddToSql lists trigger names in one schema.
 * getSnapshotObjectSql returns name, status, definition, schema and table, filtered by schema or
 * by trigger. Both turn the schema into its JDBC name and fall back to the database default when
 * that name is null.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.postgres;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;
import com.dradedex.liquibase.ext.storedlogic.trigger.TriggerSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;

public class PostgresTriggerSnapshotGenerator extends TriggerSnapshotGenerator {

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		/*
		 * Override the TriggerSnapshotGenerator.getPriority.
		 */
		return PRIORITY_NONE;
	}

	@Override
	public String getAddToSql(Schema schema, Database database) {

		String schemaName = "";
		// The cast assumes a PostgresDatabase; the empty initial value is always replaced here or
		// by the default schema.
		if ((schemaName = ((PostgresDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema())) == null) {
			schemaName = database.getDefaultSchemaName();
		}
		String sql = String.format(
				"select trg.tgname as OBJECT_NAME FROM pg_trigger trg\n JOIN pg_class tbl on trg.tgrelid = tbl.oid\n "
						+ "JOIN pg_namespace ns on ns.oid = tbl.relnamespace  \n  "
						+ "and trg.tgisinternal=false and ns.nspname = '%s'\n",
				schemaName);
		return sql;
	}

	@Override
	public String getSnapshotObjectSql(DatabaseObject databaseObject, Database database) {
		// tgenabled 'O' maps to ENABLED and every other flag to DISABLED; status is always
		// 'VALID'; pg_get_triggerdef supplies the full CREATE TRIGGER text as the body.
		String sql = "select trg.tgname as OBJECT_NAME, " + "  case "
				+ "    when trg.tgenabled='O' then 'ENABLED' "
				+ "    else 'DISABLED' " + "    end as TRIGGER_STATUS, " + "'VALID' as status, "
				+ "  pg_get_triggerdef(trg.oid) as OBJECT_BODY, " + " ns.nspname as SCHEMA_NAME, "
				+ "tbl.relname as TABLE_NAME  " + " FROM pg_trigger trg   "
				+ " JOIN pg_class tbl on trg.tgrelid = tbl.oid   "
				+ " JOIN pg_namespace ns ON ns.oid = tbl.relnamespace " + " and trg.tgisinternal=false ";

		// Catalogs get no query at all, and the null result tells the caller so.
		if (databaseObject instanceof Catalog) {
			return null;
		} else if (databaseObject instanceof Schema) {
			String schemaName = "";
			if ((schemaName = ((PostgresDatabase) database)
					.getJdbcSchemaName(databaseObject.getSchema().toCatalogAndSchema())) == null) {
				schemaName = database.getDefaultSchemaName();
			}
			sql += String.format(" where ns.nspname = '%s' ", schemaName);
		} else if (databaseObject instanceof Trigger) {
			// Only the trigger name is normalised through correctObjectName; the schema name is
			// used exactly as stored on the object.
			sql += String.format(" WHERE trg.tgname = '%s' and ns.nspname = '%s' ",
					database.correctObjectName(databaseObject.getName(), Trigger.class),
					databaseObject.getSchema().getName());
		}

		// Any other object type falls through with no WHERE clause, so the query covers triggers
		// in all schemas.
		return sql;
	}

}
