/*
 * Snapshots package bodies for Oracle, DB2 other than major version 9, and EnterpriseDB when
 * Redwood mode is on. DB2 builds its own ALL_SOURCE queries. Oracle replaces per-object loading
 * with one bulk load per schema. An ordered ALL_SOURCE query is streamed and grouped by name into
 * CREATE OR REPLACE texts, and an ALL_OBJECTS query then sets validity and adds bodies that had no
 * source rows. Every bulk-loaded body is flagged liquibaseComplete and attached to the schema,
 * while other databases fall back to the inherited generic logic.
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

public class PackageBodySnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {
    public PackageBodySnapshotGenerator() {
        // Registers DatabasePackageBody as the snapshotted type, with Schema as the container it
        // is added to.
        super(DatabasePackageBody.class, new Class[] { Schema.class });
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        try {
            if (database instanceof DB2Database) {
                // DB2 major version 9 gets no support; a failure reading the version is ignored
                // and the checks below still run.
                if (((DB2Database) database).getDatabaseMajorVersion() == 9) {
                    return PRIORITY_NONE;
                }
            }
        } catch (DatabaseException e) {
            //do nothing. Try the priority from the snapshot generator anyway
        }
        // Only Oracle, DB2 and Redwood-enabled EnterpriseDB take the inherited priority; for
        // example, a plain EnterpriseDB connection without Redwood returns PRIORITY_NONE.
        if ((database instanceof OracleDatabase) || (database instanceof DB2Database) || ((database instanceof EnterpriseDBDatabase) && SnapshotQueryUtil.isRedwoodEnabled(database))) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected String getObjectType(Database database) {
        // Matches the TYPE value for package bodies, as used in the DB2 query filters below.
        return "PACKAGE BODY";
    }

    @Override
    protected StoredDatabaseLogic<DatabasePackageBody> createReturnObject() {
        return new DatabasePackageBody();
    }

    @Override
    protected String getSnapshotObjectSql(final StoredDatabaseLogic<?> example, final Database database)
            throws DatabaseException {
        if (database instanceof DB2Database) {
            // DB2 reads a single body from ALL_SOURCE, with constant placeholders for the creation
            // time, modification time and status columns; the schema filter uses the schema's
            // catalog name, corrected for case.
            return "select NAME AS OBJECT_NAME, NULL AS CREATED, NULL AS LAST_MODIFIED, 'VALID' as STATUS, TEXT AS OBJECT_BODY"
                    + " from ALL_SOURCE " + "where type='" + getObjectType(database) + "' and name='" + database
                            .correctObjectName(example.getName(), StoredDatabaseLogic.class) + "' and schema='"
                    + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";
        } else {
            // DB2 overrides this method but for all other databases use the super method
            return super.getSnapshotObjectSql(example, database);
        }
    }

    @Override
    protected String getAddToSql(final Schema schema, final Database database)
            throws DatabaseException {
        if (database instanceof DB2Database) {
            // Lists body names in the schema for DB2; again the schema filter takes the catalog
            // name of the schema.
            return "SELECT NAME AS OBJECT_NAME FROM ALL_SOURCE WHERE TYPE='" + getObjectType(database) + "' AND SCHEMA='" +
                 database.correctObjectName(schema.getCatalogName(), Catalog.class) + "'";
        } else {
            // Using bulk loading for Oracle via addTo() override
            return super.getAddToSql(schema, database);
        }
    }

    @Override
    protected void addTo(final DatabaseObject foundObject, final DatabaseSnapshot snapshot)
            throws DatabaseException {
        Database database = snapshot.getDatabase();

        // For Oracle the found object is the schema, and every package body in it is loaded at
        // once instead of through the generic per-object path.
        if (database instanceof OracleDatabase) {
            Schema schema = (Schema) foundObject;
            Map<String, DatabasePackageBody> packageBodies = loadAllOraclePackageBodies(database, schema);

            for (DatabasePackageBody p : packageBodies.values()) {
                // Each loaded body is flagged complete before it is attached to the schema.
                p.setAttribute("liquibaseComplete", true);
                schema.addDatabaseObject(p);
            }
        } else {
            // Continue to use the generic loading for other DBs
            super.addTo(foundObject, snapshot);
        }
    }

    /**
     * Bulk loads all Oracle package bodies and their metadata for the given schema.
     * Executes two separate queries:
     * 1. Bulk source query for parsing the actual package body code
     * 2. Bulk metadata query for getting valid status of all package bodies
     *
     * @param database The database to query
     * @param schema   The schema to load package bodies from
     * @return Map of package body names to their DatabasePackageBody objects
     */
    private Map<String, DatabasePackageBody> loadAllOraclePackageBodies(Database database, Schema schema)
            throws DatabaseException {
        // Wall-clock start, used for the progress logs and the final summary; the nanosecond
        // timers below only time each query.
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database);

        Map<String, DatabasePackageBody> packageBodies = new HashMap<>();
        String schemaName = schema.getCatalogName();
        // The schema's catalog name, after case correction, is the owner bound to both queries.
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        // Step 1: Bulk source query for parsing package body code
        String sourceQuery =
                "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE from ALL_SOURCE " +
                        "where TYPE='PACKAGE BODY' and OWNER=? " +
                        "order by NAME, LINE";
        // One-element arrays stand in for locals that the row callback mutates, since lambdas can
        // only capture effectively final variables.
        final String[] currentPackageBody = {null};
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] packageBodiesWithSource = {0};

        long sourceStartTime = System.nanoTime();
        SnapshotQueryUtil.query(executor,
                new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName),
                rs -> {
                    try {
                        totalSourceLines[0]++;
                        String packageBodyName = rs.getString("OBJECT_NAME");
                        String sourceText = rs.getString("OBJECT_BODY");

                        // Progress logging every 500K source lines
                        if (totalSourceLines[0] % 500000 == 0) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            Scope.getCurrentScope().getLog(getClass()).info(
                                    String.format("Processed %d source lines for Oracle package bodies in schema %s (%.2f sec)",
                                            totalSourceLines[0], schemaName, elapsed / 1000.0)
                            );
                        }

                        // When we encounter a new package body, save the previous one
                        if (!packageBodyName.equals(currentPackageBody[0])) {
                            if (currentPackageBody[0] != null) {
                                DatabasePackageBody packageBody = new DatabasePackageBody();
                                packageBody.setName(currentPackageBody[0]);
                                packageBody.setSchema(schema);
                                // Line endings are normalized, so a buffered "a\r\nb\rc" becomes
                                // "a\nb\nc", and surrounding whitespace is trimmed before the
                                // prefix is added.
                                String rawBody = currentBody[0].toString()
                                        .replace("\r\n", "\n")
                                        .replace("\r", "\n");
                                rawBody = StringUtil.trimToEmpty(rawBody);
                                // If every TEXT in the group was null, the trimmed text is empty
                                // and the body is just the prefix.
                                packageBody.setBody("CREATE OR REPLACE " + rawBody);
                                packageBodies.put(currentPackageBody[0], packageBody);
                                packageBodiesWithSource[0]++;
                            }
                            // Start new package body
                            currentPackageBody[0] = packageBodyName;
                            currentBody[0] = new StringBuilder();
                        }

                        // Append source text
                        if (sourceText != null) {
                            // Removes the first match of the inherited TRAILING_NEWLINE pattern
                            // from the line, then adds exactly one newline as the separator; null
                            // text lines add nothing.
                            currentBody[0].append(TRAILING_NEWLINE.matcher(sourceText).replaceFirst("")).append("\n");
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle package body source row", e);
                    }
                }
        );
        long sourceEndTime = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Don't forget the last package body
        if (currentPackageBody[0] != null) {
            DatabasePackageBody packageBody = new DatabasePackageBody();
            packageBody.setName(currentPackageBody[0]);
            packageBody.setSchema(schema);
            String rawBody = currentBody[0].toString()
                    .replace("\r\n", "\n")
                    .replace("\r", "\n");
            rawBody = StringUtil.trimToEmpty(rawBody);
            packageBody.setBody("CREATE OR REPLACE " + rawBody);
            packageBodies.put(currentPackageBody[0], packageBody);
            packageBodiesWithSource[0]++;
        }

        // Step 2: Bulk metadata query for getting valid status of all package bodies
        String metadataQuery =
                "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
                        "where OBJECT_TYPE='PACKAGE BODY' and OWNER=?";
        // Validity comes from ALL_OBJECTS rather than ALL_SOURCE, and this query also finds bodies
        // that have no source lines.
        final int[] totalPackageBodies = {0};
        final int[] packageBodiesWithoutSource = {0};

        long metadataStartTime = System.nanoTime();
        SnapshotQueryUtil.query(executor,
                new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName),
                rs -> {
                    try {
                        totalPackageBodies[0]++;
                        String packageBodyName = rs.getString("OBJECT_NAME");
                        String status = rs.getString("STATUS");

                        // Check if we already have this package body from source query
                        DatabasePackageBody existingPackageBody = packageBodies.get(packageBodyName);
                        // A body already built from source only gets its validity; only an exact
                        // "VALID" status counts, so null or any other status marks it invalid.
                        if (existingPackageBody != null) {
                            // Just update the status
                            existingPackageBody.setValid("VALID".equals(status));
                        } else {
                            // Package body exists in metadata but has no source
                            DatabasePackageBody packageBody = new DatabasePackageBody();
                            packageBody.setName(packageBodyName);
                            packageBody.setSchema(schema);
                            // Bodies without source lines get an empty body rather than the CREATE
                            // OR REPLACE prefix.
                            packageBody.setBody("");
                            packageBody.setValid("VALID".equals(status));
                            packageBodies.put(packageBodyName, packageBody);
                            packageBodiesWithoutSource[0]++;
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle package body metadata row", e);
                    }
                }
        );
        long metadataEndTime = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(metadataStartTime, metadataEndTime, "Executing bulk metadata query", getClass());

        // Final performance summary
        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
                String.format("Oracle bulk package body load completed for schema %s: %d total package bodies (%d with source, %d without source), %d source lines processed in %.2f sec",
                        schemaName, totalPackageBodies[0], packageBodiesWithSource[0], packageBodiesWithoutSource[0],
                        totalSourceLines[0], elapsed / 1000.0)
        );

        // Keyed by unqualified name, so a later put with the same name replaces the earlier entry.
        return packageBodies;
    }
}
