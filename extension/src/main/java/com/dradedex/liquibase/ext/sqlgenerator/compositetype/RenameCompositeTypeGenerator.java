/*
 * Emits ALTER TYPE ... RENAME TO for a PostgreSQL composite type. validate requires the old and
 * new type names.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class RenameCompositeTypeGenerator extends AbstractSqlGenerator<RenameCompositeTypeStatement> {


  @Override
  public boolean supports(RenameCompositeTypeStatement statement, Database database) {
      return database instanceof PostgresDatabase;
  }

  @Override
  public int getPriority() {
      return PRIORITY_DATABASE;
  }

  @Override
  public ValidationErrors validate(RenameCompositeTypeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeStatement> sqlGeneratorChain) {
    ValidationErrors validationErrors = new ValidationErrors();

    validationErrors.checkRequiredField("oldTypeName", statement.getOldTypeName());
    validationErrors.checkRequiredField("newTypeName", statement.getNewTypeName());

    return validationErrors;
  }

  @Override
  public Sql[] generateSql(RenameCompositeTypeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeStatement> sqlGeneratorChain) {
    return new Sql[]{
        new UnparsedSql(String.format("ALTER TYPE %s RENAME TO %s",
            database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getOldTypeName(), CompositeType.class),
            database.escapeObjectName(statement.getNewTypeName(), CompositeType.class)))
    };
  }
}
