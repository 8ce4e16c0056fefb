/*
 * Emits ALTER TYPE ... RENAME ATTRIBUTE ... TO ... for a PostgreSQL composite type. validate
 * requires the type name and both attribute names. generateSql escapes each name and appends any
 * non-null onUpdate text after a space.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeAttributeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;

public class RenameCompositeTypeAttributeGenerator extends AbstractSqlGenerator<RenameCompositeTypeAttributeStatement> {

  @Override
  public boolean supports(RenameCompositeTypeAttributeStatement statement, Database database) {
    return database instanceof PostgresDatabase;
  }

  @Override
  public int getPriority() {
    return PRIORITY_DATABASE;
  }

  @Override
  public ValidationErrors validate(RenameCompositeTypeAttributeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeAttributeStatement> sqlGeneratorChain) {
    ValidationErrors validationErrors = new ValidationErrors();

    validationErrors.checkRequiredField("typeName", statement.getTypeName());
    validationErrors.checkRequiredField("oldAttributeName", statement.getOldAttributeName());
    validationErrors.checkRequiredField("newAttributeName", statement.getNewAttributeName());

    return validationErrors;
  }

  @Override
  public Sql[] generateSql(RenameCompositeTypeAttributeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeAttributeStatement> sqlGeneratorChain) {
    // The fourth placeholder is either empty or a space followed by onUpdate, so no trailing space
    // is left when onUpdate is absent. Example with unquoted names: type t, renaming a to b with
    // onUpdate CASCADE, gives ALTER TYPE t RENAME ATTRIBUTE a TO b CASCADE.
    String sql = String.format("ALTER TYPE %s RENAME ATTRIBUTE %s TO %s%s",
        database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTypeName(), CompositeType.class),
        database.escapeObjectName(statement.getOldAttributeName(), DatabaseObject.class),
        database.escapeObjectName(statement.getNewAttributeName(), DatabaseObject.class),
        statement.getOnUpdate() != null ? " " + statement.getOnUpdate() : "");

    return new Sql[]{
        new UnparsedSql(sql)
    };
  }
}
