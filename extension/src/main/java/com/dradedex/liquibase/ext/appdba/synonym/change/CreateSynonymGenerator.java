/*
 * Turns a CreateSynonymStatement into one SQL string for Oracle, EnterpriseDB, DB2 (LUW and z/OS)
 * or SQL Server. supports gates the database types, validate checks required fields and the
 * public-synonym naming rule, and warn adds SQL Server caveats. generateSql then dispatches on
 * database type to one of four builders. Every builder qualifies the synonym name with catalog and
 * schema only for an explicitly private synonym and uses the bare name otherwise; the Oracle and
 * DB2 builders treat a null privacy flag as public.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;

public class CreateSynonymGenerator extends AbstractSqlGenerator<CreateSynonymStatement> {

    @Override
    public boolean supports(CreateSynonymStatement statement, Database database) {
        // Any other database is rejected before the parent check runs; each type accepted here
        // must also be matched by the dispatch in generateSql.
        if(!(database instanceof OracleDatabase) && !(database instanceof AbstractDb2Database) && !(database instanceof MSSQLDatabase) && !(database instanceof EnterpriseDBDatabase)) {
            return false;
        }

        if (!super.supports(statement, database)) {
            return false;
        }
        return true;
    }

    @Override
    public ValidationErrors validate(CreateSynonymStatement createSynonymStatement,
            Database database,
            SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        validationErrors.checkRequiredField("objectName", createSynonymStatement.getObjectName());
        validationErrors.checkRequiredField("synonymName", createSynonymStatement.getSynonymName());

        // generateSqlForDB2 upper-cases objectType, so a missing value would fail there with a
        // NullPointerException; generateSqlForDB2Zos does not use it.
        if(database instanceof DB2Database) {
            validationErrors.checkRequiredField("objectType", createSynonymStatement.getObjectType());
        }

        // A public synonym (flag null or false) cannot carry a catalog or schema, because the
        // builders drop those parts for non-private names. Example: flag unset with schema APP
        // gives an error, while flag true with schema APP passes.
        if((createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) && (createSynonymStatement.getSynonymCatalogName() != null || createSynonymStatement.getSynonymSchemaName() != null)) {
            validationErrors.addError("Cannot specify schema name for non-private synonyms");
        }

        return validationErrors;
    }

    @Override
    public Warnings warn(CreateSynonymStatement createSynonymStatement, Database database,
            SqlGeneratorChain sqlGeneratorChain) {
        // Starts from the parent's warnings so generic ones are kept.
        Warnings warnings = super.warn(createSynonymStatement, database, sqlGeneratorChain);

        if(database instanceof MSSQLDatabase) {
            // The SQL Server builder never writes OR REPLACE, so on SQL Server this flag only
            // produces a warning.
            if(createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
                warnings.addWarning("Microsoft SQL Server does not support replacing synonyms. To replace a synonym in SQL Server, precede the createSynonym refactoring with a dropSynonym refactoring in your changeset.");
            }
        }

        if(database instanceof MSSQLDatabase) {
            // Only an explicit false triggers this; an unset flag gives no warning. The SQL Server
            // builder never writes PUBLIC either way.
            if(createSynonymStatement.isPrivate() != null && !createSynonymStatement.isPrivate()) {
                warnings.addWarning("MSSQL does not support public synonyms. Creating " + createSynonymStatement.getSynonymName() + " as private");
            }
        }

        return warnings;
    }

    @Override
    public Sql[] generateSql(CreateSynonymStatement createSynonymStatement, Database database,
            SqlGeneratorChain sqlGeneratorChain) {

        String sql;

        // Oracle and EnterpriseDB share one builder; DB2Database is tested before Db2zDatabase.
        // The exception is reached only for a type that supports accepted but no branch matches,
        // such as an AbstractDb2Database subclass that is neither of the two.
        if (database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase) {
            sql = generateSqlForOracle(createSynonymStatement, database);
        } else if (database instanceof DB2Database) {
            sql = generateSqlForDB2(createSynonymStatement, database);

        } else if (database instanceof Db2zDatabase) {
            sql = generateSqlForDB2Zos(createSynonymStatement, database);

        } else if (database instanceof MSSQLDatabase) {
            sql = generateSqlForMSSQL(createSynonymStatement, database);
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database type: " + database.getShortName());
        }

        // Always a single UnparsedSql, even when the SQL Server text spans several lines.
        return new Sql[]{
                new UnparsedSql(sql)
        };
    }

    /**
     * Example, escaping aside: private true, schema APP, name S, replace true, target HR.EMP gives
     * "CREATE OR REPLACE SYNONYM APP.S FOR HR.EMP". With the flag unset it gives "CREATE PUBLIC
     * SYNONYM S FOR HR.EMP".
     */
    protected String generateSqlForOracle(CreateSynonymStatement createSynonymStatement, Database database) {
        String fullSynonymName;

        if(createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
             fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement
                    .getSynonymSchemaName(), createSynonymStatement.getSynonymName(),
                    Synonym.class);
        }
        else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ");
        if(createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            sql.append("OR REPLACE ");
        }
        // Null counts as public here, which matches the rule in validate that forbids a schema on
        // such synonyms.
        if(createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) {
            sql.append("PUBLIC ");
        }
        sql.append("SYNONYM ")
                .append(fullSynonymName)
                .append(" FOR ")
                .append(database.escapeObjectName(createSynonymStatement.getObjectCatalogName(),
                        createSynonymStatement.getObjectSchemaName(),
                        createSynonymStatement.getObjectName(),
                        DatabaseObject.class));

        return sql.toString();
    }

    /**
     * Unlike the Oracle and DB2 builders, this one writes neither OR REPLACE nor PUBLIC; the
     * privacy flag only decides whether the synonym name is qualified.
     */
    protected String generateSqlForMSSQL(CreateSynonymStatement createSynonymStatement, Database database) {
        String fullSynonymName;

        if(createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement
                            .getSynonymSchemaName(), createSynonymStatement.getSynonymName(),
                    Synonym.class);
        }
        else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }

        StringBuilder sql = new StringBuilder();
        if(createSynonymStatement.getSynonymCatalogName() != null) {
            // With a synonym catalog, the text first switches to that database, then switches back
            // afterwards. The brackets are added here directly rather than through
            // escapeObjectName.
            sql.append("USE [" + createSynonymStatement.getSynonymCatalogName() + "]\n");
        }

        sql.append("CREATE SYNONYM ");
        // Despite its name, this variable holds the target object's name. It is escaped without a
        // catalog, and the catalog is prefixed separately below: catalog DB1, schema dbo, object T
        // gives DB1.dbo.T, escaping aside.
        String synonymName = database.escapeObjectName(null, createSynonymStatement.getObjectSchemaName(),
                createSynonymStatement.getObjectName(), DatabaseObject.class);
        if(createSynonymStatement.getObjectCatalogName() != null) {
            synonymName = database.escapeObjectName(createSynonymStatement.getObjectCatalogName(), Catalog.class) + "." + synonymName;
        }
        sql.append(fullSynonymName)
                .append(" FOR ")
                .append(synonymName);

        if(createSynonymStatement.getSynonymCatalogName() != null) {
            // Restores the connection's default catalog so that later statements do not run in the
            // synonym's database.
            sql.append("\nUSE [" + database.getDefaultCatalogName() + "]\n");
        }

        return sql.toString();
    }

    /**
     * DB2 uses ALIAS and names the object type in upper case. Example: objectType "table", public,
     * name S, target HR.EMP gives "CREATE PUBLIC ALIAS S FOR TABLE HR.EMP", escaping aside.
     */
    protected String generateSqlForDB2(CreateSynonymStatement createSynonymStatement, Database database) {
        String fullSynonymName;

        if(createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement
                    .getSynonymSchemaName(), createSynonymStatement.getSynonymName(),
                Synonym.class);
        }
        else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ");
        if(createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            sql.append("OR REPLACE ");
        }
        if(createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) {
            sql.append("PUBLIC ");
        }
        sql.append("ALIAS ")
            .append(fullSynonymName)
            .append(" FOR ")
            .append(createSynonymStatement.getObjectType().toUpperCase())
            .append(" ")
            .append(database.escapeObjectName(createSynonymStatement.getObjectCatalogName(),
                createSynonymStatement.getObjectSchemaName(),
                createSynonymStatement.getObjectName(),
                DatabaseObject.class));

        return sql.toString();
    }

    /**
     * Same as the DB2 builder but without the object-type keyword, for example "CREATE PUBLIC
     * ALIAS S FOR HR.EMP".
     */
    private String generateSqlForDB2Zos(CreateSynonymStatement createSynonymStatement, Database database) {

        String fullSynonymName;
        if(createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement
                            .getSynonymSchemaName(), createSynonymStatement.getSynonymName(),
                    Synonym.class);
        }
        else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ");
        if(createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            sql.append("OR REPLACE ");
        }
        if(createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) {
            sql.append("PUBLIC ");
        }
        sql.append("ALIAS ")
                .append(fullSynonymName)
                .append(" FOR ")
                .append(database.escapeObjectName(createSynonymStatement.getObjectCatalogName(),
                        createSynonymStatement.getObjectSchemaName(),
                        createSynonymStatement.getObjectName(),
                        DatabaseObject.class));

        return sql.toString();
    }

}
