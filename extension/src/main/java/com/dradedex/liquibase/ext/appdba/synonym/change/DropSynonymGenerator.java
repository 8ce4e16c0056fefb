/*
 * Turns a DropSynonymStatement into a single DROP statement for Oracle, EnterpriseDB, DB2 or SQL
 * Server. supports gates the database types, and validate and warn check the statement.
 * generateSql then picks the name qualification and the keywords from the database type and the
 * privacy flag. SQL Server follows its own rules throughout: catalog is disallowed, schema is
 * allowed for any privacy, and PUBLIC is never written.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropSynonymGenerator extends AbstractSqlGenerator<DropSynonymStatement> {

    @Override
    public boolean supports(DropSynonymStatement dropSynonymStatement, Database database) {

        if(!(database instanceof OracleDatabase) && !(database instanceof AbstractDb2Database) && !(database instanceof MSSQLDatabase) && !(database instanceof EnterpriseDBDatabase)) {
            return false;
        }
        if (!super.supports(dropSynonymStatement, database)) {
            return false;
        }
        return true;
    }

    @Override
    public ValidationErrors validate(DropSynonymStatement dropSynonymStatement,
            Database database, SqlGeneratorChain sqlGeneratorChain) {
        final ValidationErrors validationErrors = new ValidationErrors();

        validationErrors.checkRequiredField("synonymName", dropSynonymStatement.getSynonymName());
        // checkDisallowedField with MSSQLDatabase rejects a synonym catalog on SQL Server only;
        // other databases may pass one for private synonyms.
        validationErrors.checkDisallowedField("synonymCatalogName", dropSynonymStatement.getSynonymCatalogName(), database, MSSQLDatabase.class);

        // The public-synonym rule is skipped for SQL Server, where a schema may be given whatever
        // the privacy flag is. Elsewhere, an unset or false flag with a catalog or schema is an
        // error.
        if((dropSynonymStatement.isPrivate() == null || !dropSynonymStatement.isPrivate()) && !(database instanceof MSSQLDatabase) && (dropSynonymStatement.getSynonymCatalogName() != null || dropSynonymStatement.getSynonymSchemaName() != null)) {
            validationErrors.addError("Cannot specify schema name for non-private synonyms");
        }

        if(database instanceof DB2Database){
            validationErrors.checkRequiredField("objectType", dropSynonymStatement.getObjectType());
        }

        return validationErrors;
    }

    @Override
    public Warnings warn(DropSynonymStatement dropSynonymStatement, Database database,
        SqlGeneratorChain sqlGeneratorChain) {
        Warnings warnings = super.warn(dropSynonymStatement, database, sqlGeneratorChain);

        if(database instanceof MSSQLDatabase) {
            // Only an explicit false warns; the SQL below ignores the flag on SQL Server apart
            // from this message.
            if(dropSynonymStatement.isPrivate() != null && !dropSynonymStatement.isPrivate()) {
                warnings.addWarning("MSSQL does not support public synonyms. Dropping private synonym " + dropSynonymStatement.getSynonymName());
            }
        }

        return warnings;
    }

    @Override
    public Sql[] generateSql(DropSynonymStatement dropSynonymStatement, Database database,
            SqlGeneratorChain sqlGeneratorChain) {
        String fullSynonymName;

        // On SQL Server the name is qualified by schema only, regardless of privacy. Example:
        // schema dbo, name S gives "DROP SYNONYM dbo.S", escaping aside.
        if (database instanceof MSSQLDatabase) {
            fullSynonymName = database.escapeObjectName(null, dropSynonymStatement.getSynonymSchemaName(),
                    dropSynonymStatement.getSynonymName(), Synonym.class);
        } else if (dropSynonymStatement.isPrivate() != null && dropSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(dropSynonymStatement.getSynonymCatalogName(),
                    dropSynonymStatement.getSynonymSchemaName(), dropSynonymStatement.getSynonymName(),
                    Synonym.class);
        } else {
            fullSynonymName = database.escapeObjectName(dropSynonymStatement.getSynonymName(), Synonym.class);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("DROP ");
        // PUBLIC is written only for Oracle and DB2 types, with a null flag counting as public.
        // Example: Oracle, flag unset, name S gives "DROP PUBLIC SYNONYM S".
        if ((database instanceof OracleDatabase || database instanceof AbstractDb2Database)
                && (dropSynonymStatement.isPrivate() == null || !dropSynonymStatement.isPrivate())) {
            sql.append("PUBLIC ");
        }
        // DB2 synonyms are aliases: a private APP.S on DB2 gives "DROP ALIAS APP.S".
        if(database instanceof AbstractDb2Database) {
            sql.append("ALIAS ");
        }
        else {
            sql.append("SYNONYM ");
        }
        sql.append(fullSynonymName);
        // The list always holds exactly one statement before it is copied into the returned array.
        List<Sql> generatedSql = new ArrayList<Sql>();
        generatedSql.add(new UnparsedSql(sql.toString()));

        Sql[] finalGeneratedSql = new Sql[generatedSql.size()];
        return generatedSql.toArray(finalGeneratedSql);
    }
}
