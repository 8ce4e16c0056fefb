package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropCheckConstraintGenerator extends AbstractSqlGenerator<DropCheckConstraintStatement> {

	@Override
	public boolean supports(DropCheckConstraintStatement statement, Database database) {
		return new AddCheckConstraintGenerator().supports(null, database);
	}

	@Override
	public ValidationErrors validate(DropCheckConstraintStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();

		validationErrors.checkRequiredField("tableName", statement.getTableName());
		validationErrors.checkRequiredField("constraintName", statement.getConstraintName());

		return validationErrors;
	}

	@Override
	public Sql[] generateSql(DropCheckConstraintStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		// MySQL names check constraints in DROP CHECK; the others (MariaDB too) in DROP CONSTRAINT
		String drop = database instanceof MySQLDatabase && !(database instanceof MariaDBDatabase) ? " DROP CHECK " : " DROP CONSTRAINT ";
		return new Sql[] { new UnparsedSql("ALTER TABLE " + database.escapeTableName(statement.getCatalogName(),
				statement.getSchemaName(), statement.getTableName()) + drop
				+ database.escapeConstraintName(statement.getConstraintName())) };
	}
}
