package com.dradedex.liquibase.ext.storedlogic.checkconstraint.mysql;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * MySQL and MariaDB version of the check constraint snapshot generator; the snapshot generator reaches its SQL
 * as the MySQL {@link CheckConstraintService}.
 */
public class MySQLCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator implements CheckConstraintService {

	@Override
	public int getPriority(Database database) {
		return database instanceof MySQLDatabase ? CheckConstraintService.PRIORITY_DEFAULT : CheckConstraintService.PRIORITY_NONE;
	}

	@Override
	public List<CheckConstraint> getCheckConstraintsForTable(Table table, Database database) throws DatabaseException {
		List<CheckConstraint> constraints = new ArrayList<>();
		for (Map<String, ?> row : query(database, " AND tc.TABLE_NAME = ?", schemaName(table.getSchema(), database), table.getName())) {
			constraints.add(toCheckConstraint(row).setTable(table));
		}
		return constraints;
	}

	@Override
	public CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
		List<CheckConstraint> constraints = new ArrayList<>();
		for (Map<String, ?> row : query(database, "", schemaName(schema, database))) {
			constraints.add(toCheckConstraint(row).setTable((Table) new Table().setName((String) row.get("TABLE_NAME")).setSchema(schema)));
		}
		return new CheckConstraintSchemaResult(constraints, false);
	}

	@Override
	public CheckConstraint snapshotCheckConstraint(CheckConstraint example, Database database) throws DatabaseException {
		Table table = example.getTable();
		List<Map<String, ?>> rows = query(database, " AND tc.TABLE_NAME = ? AND cc.CONSTRAINT_NAME = ?",
				schemaName(table.getSchema(), database), table.getName(), example.getName());
		return rows.isEmpty() ? null : toCheckConstraint(rows.get(0)).setTable(table);
	}

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		return -1;
	}

	private static String schemaName(Schema schema, Database database) {
		return schema == null || schema.getCatalogName() == null ? database.getDefaultCatalogName() : schema.getCatalogName();
	}

	private static CheckConstraint toCheckConstraint(Map<String, ?> row) {
		return new CheckConstraint().setName((String) row.get("CONSTRAINT_NAME")).setBody((String) row.get("SEARCH_CONDITION"));
	}

	private static List<Map<String, ?>> query(Database database, String filter, Object... parameters) throws DatabaseException {
		// MariaDB names a column-level check after its column, so its constraints are matched by table too
		String sameTable = database instanceof MariaDBDatabase ? " AND tc.TABLE_NAME = cc.TABLE_NAME" : "";
		String sql = "SELECT tc.TABLE_NAME, cc.CONSTRAINT_NAME, cc.CHECK_CLAUSE AS SEARCH_CONDITION "
				+ "FROM information_schema.CHECK_CONSTRAINTS cc JOIN information_schema.TABLE_CONSTRAINTS tc "
				+ "ON tc.CONSTRAINT_SCHEMA = cc.CONSTRAINT_SCHEMA AND tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME" + sameTable
				+ " AND tc.CONSTRAINT_TYPE = 'CHECK' WHERE cc.CONSTRAINT_SCHEMA = ?" + filter
				+ " ORDER BY tc.TABLE_NAME, cc.CONSTRAINT_NAME";
		return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
				.queryForList(new RawParameterizedSqlStatement(sql, parameters));
	}
}
