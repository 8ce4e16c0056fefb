/*
 * Extends the PostgreSQL index generator so that, with a valid Pro license, an index statement can
 * carry a WHERE condition. The base SQL is generated first, then the condition is appended to its
 * first statement, giving a partial index.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.index.ProCreateIndexStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateIndexGeneratorPostgres;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.structure.core.Index;

public class ProCreateIndexGeneratorPostgres extends CreateIndexGeneratorPostgres {

	/**
	 * Returns -1 without a valid license so the base generator is used, and otherwise outranks it
	 * by one.
	 */
	@Override
	public int getPriority() {
		if (!LicenseServiceUtils.isProLicenseValid()) {
			return -1;
		}

		return super.getPriority() + 1;
	}

	@Override
	public boolean supports(final CreateIndexStatement statement, final Database database) {
		// Only the extended statement type carries a WHERE clause, which is what makes the cast in
		// generateSql hold.
		if (database instanceof PostgresDatabase && statement instanceof ProCreateIndexStatement && LicenseServiceUtils.isProLicenseValid()) {
			return true;
		}
		return false;
	}

	@Override
	public Sql[] generateSql(final CreateIndexStatement statement, final Database database, final SqlGeneratorChain sqlGeneratorChain) {
		Sql[] baseSql = super.generateSql(statement, database, sqlGeneratorChain);

		if (baseSql.length == 0) {
			return baseSql;
		}

		ProCreateIndexStatement proStatement = (ProCreateIndexStatement) statement;
		String whereClause = proStatement.getWhere();

		// With a condition "c > 0", a base "CREATE INDEX idx ON t (c)" becomes "CREATE INDEX idx
		// ON t (c) WHERE c > 0"; a null or empty condition returns the base SQL untouched.
		if (whereClause != null && !whereClause.isEmpty()) {
			String modifiedSql = baseSql[0].toSql() + " WHERE " + whereClause;

			Sql[] result = new Sql[baseSql.length];

			result[0] = new UnparsedSql(modifiedSql, new Index().setName(proStatement.getIndexName()));
			// Any statements after the first are copied unchanged behind the rewritten one.
			System.arraycopy(baseSql, 1, result, 1, baseSql.length - 1);

			return result;
		}

		return baseSql;
	}
}
