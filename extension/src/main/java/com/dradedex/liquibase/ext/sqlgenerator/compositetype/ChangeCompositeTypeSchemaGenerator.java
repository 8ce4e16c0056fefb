/*
 * Emits ALTER TYPE ... SET SCHEMA to move a PostgreSQL type from one schema to another. validate
 * requires the type name and both schema names. generateSql qualifies the type with the catalog
 * and the old schema, then appends the escaped new schema name.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeSchemaStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Schema;

public class ChangeCompositeTypeSchemaGenerator extends AbstractSqlGenerator<ChangeCompositeTypeSchemaStatement> {

  @Override
  public boolean supports(ChangeCompositeTypeSchemaStatement statement, Database database) {
      return database instanceof PostgresDatabase;
  }

  @Override
  public int getPriority() {
      return PRIORITY_DATABASE;
  }

  @Override
  public ValidationErrors validate(ChangeCompositeTypeSchemaStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeSchemaStatement> sqlGeneratorChain) {
    ValidationErrors validationErrors = new ValidationErrors();

    validationErrors.checkRequiredField("typeName", statement.getTypeName());
    validationErrors.checkRequiredField("oldSchemaName", statement.getOldSchemaName());
    validationErrors.checkRequiredField("newSchemaName", statement.getNewSchemaName());

    return validationErrors;
  }

  @Override
  public Sql[] generateSql(ChangeCompositeTypeSchemaStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeSchemaStatement> sqlGeneratorChain) {
    // Only the bare new schema name is escaped here. The catalog is not part of the target clause.
    String schema = database.escapeObjectName(statement.getNewSchemaName(), Schema.class);
    return new Sql[]{
        new UnparsedSql(String.format("ALTER TYPE %s SET SCHEMA %s",
            database.escapeObjectName(statement.getCatalogName(), statement.getOldSchemaName(), statement.getTypeName(), Schema.class),
            schema))
    };
  }
}
