/*
 * Emits DROP TYPE for a PostgreSQL composite type, with an optional IF EXISTS and an optional
 * trailing clause taken from the statement. validate requires only the type name. The catalog and
 * schema qualify the escaped name when they are set.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropCompositeTypeGenerator extends AbstractSqlGenerator<DropCompositeTypeStatement> {

  @Override
  public boolean supports(DropCompositeTypeStatement statement, Database database) {
      return database instanceof PostgresDatabase;
  }

  @Override
  public int getPriority() {
      return PRIORITY_DATABASE;
  }

  @Override
  public ValidationErrors validate(DropCompositeTypeStatement statement, Database database, SqlGeneratorChain<DropCompositeTypeStatement> sqlGeneratorChain) {
    ValidationErrors validationErrors = new ValidationErrors();

    validationErrors.checkRequiredField("typeName", statement.getName());

    return validationErrors;
  }

  @Override
  public Sql[] generateSql(DropCompositeTypeStatement statement, Database database, SqlGeneratorChain<DropCompositeTypeStatement> sqlGeneratorChain) {
    StringBuilder sqlBuffer = new StringBuilder();

    // getIfExists returns a Boolean, so a null value counts as false rather than failing on
    // unboxing.
    boolean ifExists = statement.getIfExists() != null && statement.getIfExists();
    // Any non-null onDelete text is appended verbatim after a single space, and a null value adds
    // nothing. Example with an unquoted name: ifExists true and onDelete CASCADE give DROP TYPE IF
    // EXISTS t CASCADE.
    boolean onDelete = statement.getOnDelete() != null;

    sqlBuffer.append("DROP TYPE ")
        .append(ifExists ? "IF EXISTS " : "")
        .append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class))
        .append(onDelete ? " "+statement.getOnDelete() : "");

    return new Sql[]{
        new UnparsedSql(sqlBuffer.toString())
    };
  }
}
