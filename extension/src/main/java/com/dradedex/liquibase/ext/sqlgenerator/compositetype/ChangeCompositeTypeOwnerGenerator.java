/*
 * Emits ALTER TYPE ... OWNER TO for a PostgreSQL composite type. validate requires typeName and
 * newOwner. generateSql escapes the owner as an object name unless it is one of the session role
 * keywords, which pass through as written.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;

import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;

public class ChangeCompositeTypeOwnerGenerator extends AbstractSqlGenerator<ChangeCompositeTypeOwnerStatement> {

  /**
   * An owner value that matches one of these keywords, ignoring case, is written as given instead
   * of escaped, so it stays a keyword rather than becoming a quoted role name.
   */
  List<String> functions =
      Arrays.asList("CURRENT_ROLE", "CURRENT_USER", "SESSION_USER");

  @Override
  public boolean supports(ChangeCompositeTypeOwnerStatement statement, Database database) {
      return database instanceof PostgresDatabase;
  }

  @Override
  public int getPriority() {
      return PRIORITY_DATABASE;
  }

  @Override
  public ValidationErrors validate(ChangeCompositeTypeOwnerStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeOwnerStatement> sqlGeneratorChain) {
    ValidationErrors validationErrors = new ValidationErrors();

    validationErrors.checkRequiredField("typeName", statement.getTypeName());
    validationErrors.checkRequiredField("newOwner", statement.getNewOwner());

    return validationErrors;
  }

  @Override
  public Sql[] generateSql(ChangeCompositeTypeOwnerStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeOwnerStatement> sqlGeneratorChain) {
    // toUpperCase is called on newOwner, so this relies on validate having rejected a null owner.
    // Example: session_user matches and is emitted as session_user, while a role named app_owner
    // goes through escapeObjectName.
    String owner = functions.contains(statement.getNewOwner().toUpperCase())
        ? statement.getNewOwner()
        : database.escapeObjectName(statement.getNewOwner(), DatabaseObject.class);
    return new Sql[]{
        new UnparsedSql(String.format("ALTER TYPE %s OWNER TO %s",
            database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTypeName(), CompositeType.class),
            owner))
    };
  }
}
