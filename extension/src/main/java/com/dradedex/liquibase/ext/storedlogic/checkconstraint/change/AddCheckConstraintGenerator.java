/*
 * Turns an add-check-constraint statement into an ALTER TABLE ... ADD CONSTRAINT ... CHECK
 * statement for Oracle, SQL Server, MySQL from 8.0.16, DB2 and PostgreSQL. Oracle gets its disable
 * and no-validate clauses appended to that one statement. On the other databases, a constraint
 * that must start disabled gets a second statement, built by whatever generator the
 * SqlGeneratorFactory picks for a DisableCheckConstraintStatement.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Table;

public class AddCheckConstraintGenerator extends AbstractSqlGenerator<AddCheckConstraintStatement> {

	@Override
	public boolean supports(AddCheckConstraintStatement statement, Database database) {
		// The MySQL cast is reached only after its instanceof test succeeds, because || and &&
		// short-circuit.
		return database instanceof OracleDatabase || database instanceof MSSQLDatabase
				|| (database instanceof MySQLDatabase
						&& ((MySQLDatabase) database).isMinimumMySQLVersion("8.0.16"))
				|| database instanceof AbstractDb2Database || database instanceof PostgresDatabase;
	}

	@Override
	public ValidationErrors validate(AddCheckConstraintStatement addCheckConstraintStatement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();

		// Body, constraint name and table name are required; catalog and schema may be null and
		// are passed as they are to escapeTableName.
		validationErrors.checkRequiredField("constraintBody", addCheckConstraintStatement.getConstraintBody());
		validationErrors.checkRequiredField("constraintName", addCheckConstraintStatement.getConstraintName());
		validationErrors.checkRequiredField("tableName", addCheckConstraintStatement.getTableName());

		return validationErrors;
	}

	@Override
	public Sql[] generateSql(AddCheckConstraintStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		List<Sql> returnList = new ArrayList<Sql>();
		// Table and constraint names go through the database's escaping, but the body is inserted
		// verbatim. For example, table T, name CK and body x > 0 give ALTER TABLE T ADD CONSTRAINT
		// CK CHECK (x > 0), with the names in escaped form.
		String sql = String.format("ALTER TABLE %s ADD CONSTRAINT %s CHECK (%s)",
						database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(),
								statement.getTableName()),
						database.escapeConstraintName(statement.getConstraintName()),
						statement.getConstraintBody());

		if (database instanceof OracleDatabase) {
			// Disabled gives " DISABLE " and suppresses the next clause. Not disabled with
			// validate false gives " ENABLE NOVALIDATE ". Validate true and not disabled adds
			// nothing.
			sql += statement.isDisabled() ? " DISABLE " : "";
			sql += (statement.isValidate() || statement.isDisabled()) ? "" : " ENABLE NOVALIDATE ";
		}

		// The constraint is attached as the affected object so the SQL is reported against it.
		returnList.add(new UnparsedSql(sql, getAffectedCheckConstraint(statement)));

		// The disable statement is added after the ADD statement because it can only act on a
		// constraint that already exists.
		if (statement.isDisabled() && !(database instanceof OracleDatabase)) {
			DisableCheckConstraintStatement disableCheckConstraintStatement = new DisableCheckConstraintStatement(
					statement.getCatalogName(), statement.getSchemaName(), statement.getTableName(),
					statement.getConstraintName());
			returnList.addAll(Arrays
					.asList(SqlGeneratorFactory.getInstance().generateSql(disableCheckConstraintStatement, database)));
		}
		return returnList.toArray(new Sql[returnList.size()]);
	}

	/**
	 * Carries only name and table, with the table's schema set from the statement's catalog and
	 * schema names; the body is not copied.
	 */
	protected CheckConstraint getAffectedCheckConstraint(AddCheckConstraintStatement statement) {
		return new CheckConstraint().setName(statement.getConstraintName())
				.setTable((Table) new Table().setName(statement.getTableName()).setSchema(statement.getCatalogName(),
						statement.getSchemaName()));
	}
}
