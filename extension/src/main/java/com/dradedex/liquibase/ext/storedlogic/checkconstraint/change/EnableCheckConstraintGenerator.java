/*
 * Builds the single ALTER TABLE statement that switches a check constraint back on for Oracle, SQL
 * Server and DB2 other than DB2 for z/OS. It mirrors DisableCheckConstraintGenerator clause for
 * clause, with one dialect-specific suffix per database family.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class EnableCheckConstraintGenerator extends AbstractSqlGenerator<EnableCheckConstraintStatement> {

	@Override
	public boolean supports(EnableCheckConstraintStatement enableForeignConstraintStatement, Database database) {
		// The same database set as the disable generator, so every constraint that can be disabled
		// here can also be re-enabled.
		return (database instanceof OracleDatabase
				|| database instanceof MSSQLDatabase
				|| database instanceof AbstractDb2Database)
				&& !(database instanceof Db2zDatabase);
	}

	@Override
	public ValidationErrors validate(EnableCheckConstraintStatement enableForeignConstraintStatement,
			Database database, SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();

		// Only table and constraint names must be present; a missing schema leaves the escaped
		// table name unqualified as the database decides.
		validationErrors.checkRequiredField("tableName", enableForeignConstraintStatement.getTableName());
		validationErrors.checkRequiredField("constraintName", enableForeignConstraintStatement.getConstraintName());

		return validationErrors;
	}

	@Override
	public Sql[] generateSql(EnableCheckConstraintStatement enableForeignConstraintStatement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {

		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		String escapedTableName = database.escapeTableName(enableForeignConstraintStatement.getCatalogName(),
				enableForeignConstraintStatement.getSchemaName(), enableForeignConstraintStatement.getTableName());
		sql.append(escapedTableName);
		// Oracle is tested before the DB2 family, and anything remaining is SQL Server by the
		// supports rule.
		if (database instanceof OracleDatabase) {
			sql.append(" ENABLE CONSTRAINT ").append(database.escapeConstraintName(enableForeignConstraintStatement.getConstraintName()));
		} else if (database instanceof AbstractDb2Database) {
			sql.append(" ALTER CHECK ").append(database.escapeConstraintName(enableForeignConstraintStatement.getConstraintName())).append(" ENFORCED");
		} else {
			// On SQL Server, WITH CHECK makes existing rows be re-checked as the constraint is
			// re-enabled. For example, table T and constraint CK give ALTER TABLE T WITH CHECK
			// CHECK CONSTRAINT CK.
			sql.append(" WITH CHECK CHECK CONSTRAINT ").append(database.escapeConstraintName(enableForeignConstraintStatement.getConstraintName()));
		}

		// Returns exactly one SQL object with no affected object attached.
		return new Sql[] { new UnparsedSql(sql.toString()) };
	}
}
