/*
 * Produces one ALTER TABLE statement that stops enforcement of an existing check constraint on
 * Oracle, SQL Server and DB2 other than DB2 for z/OS. Each dialect gets its own clause.
 * AddCheckConstraintGenerator reaches this class through the generator factory when a new
 * constraint must start disabled.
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

public class DisableCheckConstraintGenerator extends AbstractSqlGenerator<DisableCheckConstraintStatement> {

	@Override
	public boolean supports(DisableCheckConstraintStatement disableForeignConstraintStatement, Database database) {
		// Db2zDatabase is excluded explicitly, so the DB2 branch in generateSql never runs for it.
		return (database instanceof OracleDatabase
				|| database instanceof MSSQLDatabase
				|| database instanceof AbstractDb2Database)
				&& !(database instanceof Db2zDatabase);
	}

	@Override
	public ValidationErrors validate(DisableCheckConstraintStatement disableForeignConstraintStatement,
			Database database, SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();

		// Catalog and schema are optional; only table and constraint names are checked.
		validationErrors.checkRequiredField("tableName", disableForeignConstraintStatement.getTableName());
		validationErrors.checkRequiredField("constraintName", disableForeignConstraintStatement.getConstraintName());

		return validationErrors;
	}

	@Override
	public Sql[] generateSql(DisableCheckConstraintStatement disableForeignConstraintStatement,
			Database database, SqlGeneratorChain sqlGeneratorChain) {

		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append(database.escapeTableName(disableForeignConstraintStatement.getCatalogName(),
				disableForeignConstraintStatement.getSchemaName(), disableForeignConstraintStatement.getTableName()));

		// Branch order matters: Oracle first, then the DB2 family. The final branch is left only
		// with SQL Server, since supports admits nothing else. For example, table T and constraint
		// CK on SQL Server give ALTER TABLE T NOCHECK CONSTRAINT CK, with the names escaped.
		if (database instanceof OracleDatabase) {
			sql.append(" DISABLE CONSTRAINT ").append(database.escapeConstraintName(disableForeignConstraintStatement.getConstraintName()));
		} else if (database instanceof AbstractDb2Database) {
			sql.append(" ALTER CHECK ").append(database.escapeConstraintName(disableForeignConstraintStatement.getConstraintName()))
					.append(" NOT ENFORCED");
		} else {
			sql.append(" NOCHECK CONSTRAINT ").append(database.escapeConstraintName(disableForeignConstraintStatement.getConstraintName()));
		}

		// Unlike the add generator, no affected database object is attached to the SQL.
		return new Sql[] { new UnparsedSql(sql.toString()) };

	}
}
