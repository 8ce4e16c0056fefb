/*
 * Snapshots package specifications of TYPE 'PACKAGE' for Oracle, DB2 other than major version 9,
 * and EnterpriseDB with Redwood enabled. For Oracle, addTo swaps the generic per-object load for a
 * schema-wide bulk load. ALL_SOURCE lines sorted by name and line are folded into one CREATE OR
 * REPLACE text per package. ALL_OBJECTS then supplies each package's status and any package
 * lacking source lines. Finished packages are flagged liquibaseComplete and added to the schema,
 * while DB2 and EnterpriseDB use the inherited queries and loading.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.util.SnapshotQueryUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class PackageSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {
    public PackageSnapshotGenerator() {
        // The snapshotted type is DatabasePackage, and Schema is the object it is attached to.
        super(DatabasePackage.class, new Class[] { Schema.class });
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        try {
            if (database instanceof DB2Database) {
                // Returns no priority for DB2 9; if reading the version throws, the exception is
                // swallowed and the database checks below decide.
                if (((DB2Database) database).getDatabaseMajorVersion() == 9) {
                    return PRIORITY_NONE;
                }
            }
        } catch (DatabaseException e) {
            //do nothing. Try the priority from the snapshot generator anyway
        }
        // Any other database, including EnterpriseDB without Redwood, gets PRIORITY_NONE.
        if ((database instanceof OracleDatabase) || (database instanceof DB2Database) || ((database instanceof EnterpriseDBDatabase) && SnapshotQueryUtil.isRedwoodEnabled(database))) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected String getObjectType(Database database) {
        return "PACKAGE";
    }

    @Override
    protected StoredDatabaseLogic<DatabasePackage> createReturnObject() {
        return new DatabasePackage();
    }

    @Override
    protected void addTo(final DatabaseObject foundObject, final DatabaseSnapshot snapshot)
            throws DatabaseException {
        Database database = snapshot.getDatabase();

        // Oracle loads every package of the schema in one pass; foundObject is the schema here.
        if (database instanceof OracleDatabase) {
            Schema schema = (Schema) foundObject;
            Map<String, DatabasePackage> allPackages = loadAllOraclePackages(database, schema);

            for (DatabasePackage p : allPackages.values()) {
                p.setAttribute("liquibaseComplete", true);
                schema.addDatabaseObject(p);
            }
        } else {
            // Continue to use the generic loading for other DBs
            super.addTo(foundObject, snapshot);
        }
    }

    /**
     * Bulk loads all Oracle packages and their metadata for the given schema.
     * Executes two separate queries:
     * 1. Bulk source query for parsing the actual package code
     * 2. Bulk metadata query for getting valid status of all packages
     *
     * @param database The database to query
     * @param schema   The schema to load packages from
     * @return Map of package names to their DatabasePackage objects
     */
    private Map<String, DatabasePackage> loadAllOraclePackages(Database database, Schema schema)
            throws DatabaseException {
        // Millisecond start time shared by the progress lines and the closing summary.
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database);

        Map<String, DatabasePackage> packages = new HashMap<>();
        String schemaName = schema.getCatalogName();
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        // Step 1: Bulk source query for parsing package code
        String sourceQuery =
                "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE from ALL_SOURCE " +
                        "where TYPE='PACKAGE' and OWNER=? " +
                        "order by NAME, LINE";
        // Mutable state for the row callback, held in one-element arrays because the lambda can
        // only capture effectively final locals: the name being collected, its text, and two
        // counters.
        final String[] currentPackage = {null};
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] packagesWithSource = {0};

        long sourceStartTime = System.nanoTime();
        SnapshotQueryUtil.query(executor,
                new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName),
                rs -> {
                    try {
                        totalSourceLines[0]++;
                        String packageName = rs.getString("OBJECT_NAME");
                        String sourceText = rs.getString("OBJECT_BODY");

                        // Progress logging every 500K source lines
                        if (totalSourceLines[0] % 500000 == 0) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            Scope.getCurrentScope().getLog(getClass()).info(
                                    String.format("Processed %d source lines for Oracle packages in schema %s (%.2f sec)",
                                            totalSourceLines[0], schemaName, elapsed / 1000.0)
                            );
                        }

                        // When we encounter a new package, save the previous one
                        if (!packageName.equals(currentPackage[0])) {
                            if (currentPackage[0] != null) {
                                DatabasePackage packageObj = new DatabasePackage();
                                packageObj.setName(currentPackage[0]);
                                packageObj.setSchema(schema);
                                // For example, buffered text "a\r\nb\rc" normalizes to "a\nb\nc";
                                // the result is then trimmed and prefixed with CREATE OR REPLACE.
                                String rawBody = currentBody[0].toString()
                                        .replace("\r\n", "\n")
                                        .replace("\r", "\n");
                                rawBody = StringUtil.trimToEmpty(rawBody);
                                packageObj.setBody("CREATE OR REPLACE " + rawBody);
                                packages.put(currentPackage[0], packageObj);
                                packagesWithSource[0]++;
                            }
                            // Start new package
                            currentPackage[0] = packageName;
                            currentBody[0] = new StringBuilder();
                        }

                        // Append source text
                        if (sourceText != null) {
                            // Each line loses its first TRAILING_NEWLINE match and gets a single
                            // newline; a null TEXT contributes nothing, so a package whose lines
                            // are all null ends up with only the prefix.
                            currentBody[0].append(TRAILING_NEWLINE.matcher(sourceText).replaceFirst("")).append("\n");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle package source row", e);
                    }
                }
        );
        long sourceEndTime = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Don't forget the last package
        if (currentPackage[0] != null) {
            DatabasePackage packageObj = new DatabasePackage();
            packageObj.setName(currentPackage[0]);
            packageObj.setSchema(schema);
            String rawBody = currentBody[0].toString()
                    .replace("\r\n", "\n")
                    .replace("\r", "\n");
            rawBody = StringUtil.trimToEmpty(rawBody);
            packageObj.setBody("CREATE OR REPLACE " + rawBody);
            packages.put(currentPackage[0], packageObj);
            packagesWithSource[0]++;
        }

        // Step 2: Bulk metadata query for getting valid status of all packages
        String metadataQuery =
                "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
                        "where OBJECT_TYPE='PACKAGE' and OWNER=?";
        // The second query runs after source grouping is finished, so every package with source is
        // already in the map.
        final int[] totalPackages = {0};
        final int[] packagesWithoutSource = {0};

        long metadataStartTime = System.nanoTime();
        SnapshotQueryUtil.query(executor,
                new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName),
                rs -> {
                    try {
                        totalPackages[0]++;
                        String packageName = rs.getString("OBJECT_NAME");
                        String status = rs.getString("STATUS");

                        // Check if we already have this package from source query
                        DatabasePackage existingPackage = packages.get(packageName);
                        // Existing entries keep their source text and only take validity, which is
                        // true solely for the exact status "VALID"; packages absent from
                        // ALL_OBJECTS keep their initial validity.
                        if (existingPackage != null) {
                            // Just update the status
                            existingPackage.setValid("VALID".equals(status));
                        } else {
                            // Package exists in metadata but has no source
                            DatabasePackage packageObj = new DatabasePackage();
                            packageObj.setName(packageName);
                            packageObj.setSchema(schema);
                            // A package known only from metadata is stored with an empty body and
                            // counted as without source.
                            packageObj.setBody("");
                            packageObj.setValid("VALID".equals(status));
                            packages.put(packageName, packageObj);
                            packagesWithoutSource[0]++;
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle package metadata row", e);
                    }
                }
        );
        long metadataEndTime = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(metadataStartTime, metadataEndTime, "Executing bulk metadata query", getClass());

        // Final performance summary
        long elapsed = System.currentTimeMillis() - startTime;
        // The summary's total is the metadata row count, not the map size.
        Scope.getCurrentScope().getLog(getClass()).info(
                String.format("Oracle bulk package load completed for schema %s: %d total packages (%d with source, %d without source), %d source lines processed in %.2f sec",
                        schemaName, totalPackages[0], packagesWithSource[0], packagesWithoutSource[0],
                        totalSourceLines[0], elapsed / 1000.0)
        );

        // Names are unqualified keys; the caller attaches each value to the schema.
        return packages;
    }
}
