/*
 * Reads PostgreSQL check constraints from pg_constraint joined to pg_namespace, for one table, for
 * a whole schema, or for one named constraint. Each public lookup formats names straight into SQL
 * text, runs it through query on Liquibase's JDBC executor, and maps the result rows into
 * CheckConstraint objects. The STATUS column is the literal 'ENABLED', so every constraint built
 * by toCheckConstraint comes out enabled. As a CheckConstraintService it claims default priority
 * only for PostgresDatabase, while its snapshot-generator priority is fixed at -1.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * PostgreSQL version of the check constraint snapshot generator; the snapshot generator reaches its SQL
 * as the PostgreSQL {@link CheckConstraintService}.
 *
 */
public class PostgresCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator implements CheckConstraintService {

	@Override
	public int getPriority(Database database) {
		// Any database that is not a PostgresDatabase gets PRIORITY_NONE, leaving the service to
		// other implementations.
		return database instanceof PostgresDatabase ? CheckConstraintService.PRIORITY_DEFAULT : CheckConstraintService.PRIORITY_NONE;
	}

	@Override
	public List<CheckConstraint> getCheckConstraintsForTable(Table table, Database database) throws DatabaseException {
		List<CheckConstraint> constraints = new ArrayList<>();
		// Only the constraint name is read. Each result shares the table object passed in and has
		// no body or status. An empty list is returned when the table has no check constraints.
		for (Map<String, ?> row : query(getAddToSql(database, table), database)) {
			constraints.add(new CheckConstraint().setName((String) row.get("CONSTRAINT_NAME")).setTable(table));
		}
		return constraints;
	}

	@Override
	public CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
		// The SqlExt carries both the query text and whether it spans schemas. The flag is passed
		// into the result unchanged.
		SqlExt sql = getAddToSqlForSchema(schema, databaseSnapshot, database);
		List<CheckConstraint> constraints = new ArrayList<>();
		for (Map<String, ?> row : query(sql.getSql(), database)) {
			// Each row gets its own new Table, named from the TABLE_NAME column and placed in the
			// requested schema.
			constraints.add(toCheckConstraint(row).setTable((Table) new Table().setName((String) row.get("TABLE_NAME")).setSchema(schema)));
		}
		return new CheckConstraintSchemaResult(constraints, sql.isFetchedAcrossSchemas());
	}

	@Override
	public CheckConstraint snapshotCheckConstraint(CheckConstraint example, Database database) throws DatabaseException {
		List<Map<String, ?>> rows = query(getSnapshotObjectSql(example, database, example.getTable()), database);
		// Only the first row is used; no matching constraint yields null rather than an exception.
		return rows.isEmpty() ? null : toCheckConstraint(rows.get(0));
	}

	private static CheckConstraint toCheckConstraint(Map<String, ?> row) {
		// Disabled is true for any STATUS other than "ENABLED", including a missing one.
		return new CheckConstraint().setName((String) row.get("CONSTRAINT_NAME")).setBody((String) row.get("SEARCH_CONDITION"))
				.setDisabled(!"ENABLED".equals(row.get("STATUS")));
	}

	private static List<Map<String, ?>> query(String sql, Database database) throws DatabaseException {
		// The statement has no bound parameters; every value is already part of the SQL text.
		return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
				.queryForList(new RawParameterizedSqlStatement(sql));
	}

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Returns -1 for every object type and database.
		return -1;
	}

	/**
	 * The first argument is the constraint example: its name matches conname, and its schema's
	 * name gives both the quoted schema in the regclass literal and n.nspname. TABLE_NAME strips
	 * the schema prefix and double quotes, so regclass text public."Orders" becomes Orders.
	 * SEARCH_CONDITION drops the leading keyword, so CHECK ((x > 0)) becomes ((x > 0)).
	 */
	public String getSnapshotObjectSql(DatabaseObject schema, Database database, Table tableName) {
		return String.format(
				"SELECT replace(replace(CAST(conrelid::regclass as text), n.nspname || '.',''), '\"', '') AS TABLE_NAME, conname as CONSTRAINT_NAME,  "
						+ "replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, 'ENABLED' AS STATUS "
						+ "FROM   pg_constraint c  "
						+ "JOIN   pg_namespace n ON n.oid = c.connamespace   "
						+ "WHERE  contype IN ('c') AND conname = '%s' AND conrelid = '\"%s\".\"%s\"'::regclass  "
						+ "AND n.nspname = '%s'   ORDER  BY conrelid::regclass::text, contype DESC",
				schema.getName(), schema.getSchema().getName(), tableName.getName(), schema.getSchema().getName());
	}

	/**
	 * Only the schema name of foundObject is used to filter. The table name and condition columns
	 * are shaped as in getSnapshotObjectSql.
	 */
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

		// Builds the SqlExt from the query text alone.
		return new SqlExt(sql);
	}

	/**
	 * The schema name is inserted unquoted and the table name quoted, so only the table name keeps
	 * its case when PostgreSQL parses the regclass literal.
	 */
	public String getAddToSql(Database database, Table table) {
		return String.format(
				"SELECT conname as CONSTRAINT_NAME FROM   pg_constraint c  JOIN   pg_namespace n ON n.oid = c.connamespace   WHERE  contype IN ('c')  "
						+ "AND conrelid = '%s.\"%s\"'::regclass   AND    n.nspname = '%s'   ORDER  BY conrelid::regclass::text, contype DESC",
				table.getSchema().getName(), table.getName(), table.getSchema().getName());
	}
}
