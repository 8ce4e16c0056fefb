package com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

/**
 * PostgreSQL version of the check constraint snapshot generator
 *
 */
public class PostgresCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		return -1;
	}

	public String getSnapshotObjectSql(DatabaseObject schema, Database database, Table tableName) {
		return String.format(
				"SELECT replace(replace(CAST(conrelid::regclass as text), n.nspname || '.',''), '\"', '') AS TABLE_NAME, conname as CONSTRAINT_NAME,  "
						+ "replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, 'ENABLED' AS STATUS "
						+ "FROM   pg_constraint c  "
						+ "JOIN   pg_namespace n ON n.oid = c.connamespace   "
						+ "WHERE  contype IN ('c') AND conname = '%s' AND conrelid = '%s'::regclass  "
						+ "AND n.nspname = '%s'   ORDER  BY conrelid::regclass::text, contype DESC",
				schema.getName(), tableName.getName(), schema.getSchema().getName());
	}

	public SqlExt getAddToSqlForSchema(DatabaseObject foundObject, DatabaseSnapshot snapshot, Database database) {
		String extra = "";
		// skip constraints not bound to a table, except on CockroachDB
		if (!(database instanceof CockroachDatabase)) {
			extra = "AND conrelid <> '-'::regclass ";
		}
		String sql = String.format("SELECT replace(replace(CAST(conrelid::regclass as text), n.nspname || '.',''), '\"', '') AS TABLE_NAME, conname as CONSTRAINT_NAME,  "
				+ "replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, 'ENABLED' AS STATUS "
				+ "FROM pg_constraint c  "
				+ "JOIN   pg_namespace n ON n.oid = c.connamespace   "
				+ "WHERE  contype IN ('c') AND n.nspname = '%s'  "
				+ extra
				+ " ORDER  BY conrelid::regclass::text, contype DESC", foundObject.getSchema().getName());

		return new SqlExt(sql);
	}

	public String getAddToSql(Database database, Table table) {
		return String.format(
				"SELECT conname as CONSTRAINT_NAME FROM   pg_constraint c  JOIN   pg_namespace n ON n.oid = c.connamespace   WHERE  contype IN ('c')  "
						+ "AND conrelid = '%s.\"%s\"'::regclass   AND    n.nspname = '%s'   ORDER  BY conrelid::regclass::text, contype DESC",
				table.getSchema().getName(), table.getName(), table.getSchema().getName());
	}
}
