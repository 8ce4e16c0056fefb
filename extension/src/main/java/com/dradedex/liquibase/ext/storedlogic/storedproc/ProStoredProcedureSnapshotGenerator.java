/*
 * Snapshots Oracle stored procedures for a schema in bulk rather than querying each procedure on
 * its own. addTo runs one query over ALL_SOURCE for every source line and one over ALL_OBJECTS for
 * every procedure's status, then attaches the built procedures to the schema. The source rows
 * arrive sorted by name and line, so bodies are assembled by streaming through the rows and
 * flushing a procedure whenever the name changes, with a final flush after the query ends. The
 * metadata pass then sets validity on those procedures and adds empty-bodied entries for
 * procedures that had no source rows. Other databases fall through to the inherited addTo.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.util.SnapshotQueryUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.StringUtil;

/**
 * Stored procedure snapshot generator for Pro edition.
 * Replaces the per-object metadata loading with bulk loading for Oracle.
 */
public class ProStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Check pro license and database support
        if (database instanceof OracleDatabase) {
            // Only an Oracle database with a valid Pro license gets a priority one above the
            // inherited one, so this generator outranks the base generator it replaces; every
            // other case returns -1.
            if (LicenseServiceUtils.isProLicenseValid()) {
                return super.getPriority(objectType, database) + 1;
            }
        }

        return -1;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Lists the base stored procedure generator as replaced by this one.
        return new Class[]{
                StoredProcedureSnapshotGenerator.class
        };
    }

    /**
     * Override addTo to use bulk loading for Oracle procedures.
     * For other databases, falls back to parent implementation.
     */
    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot snapshot) throws DatabaseException {
        Database database = snapshot.getDatabase();

        if (database instanceof OracleDatabase) {
            // The cast relies on the base constructor registering Schema as the only container
            // type this generator is added to.
            Schema schema = (Schema) databaseObject;
            Map<String, StoredProcedure> procedures = loadAllOracleProcedures(database, schema);
            for (StoredProcedure procedure : procedures.values()) {
                // The liquibaseComplete attribute set to TRUE marks each procedure as fully built
                // here, body included, from the bulk result.
                procedure.setAttribute("liquibaseComplete", Boolean.TRUE);
                schema.addDatabaseObject(procedure);
            }
        } else {
            super.addTo(databaseObject, snapshot);
        }
    }

    /**
     * Loads all procedures from a schema using two queries: one for the source lines
     * and one for the object metadata.
     *
     * @param database The target database
     * @param schema   The schema to load procedures from
     * @return Map of procedure name to StoredProcedure object with full source body
     * @throws DatabaseException if queries fail
     */
    private Map<String, StoredProcedure> loadAllOracleProcedures(Database database, Schema schema)
            throws DatabaseException {
        long startTime = System.currentTimeMillis();
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc",
                database);
        final Map<String, StoredProcedure> procedures = new HashMap<>();

        // The schema's catalog name is used as the Oracle owner, after correctObjectName adjusts
        // it to the form the database stores for catalogs.
        String schemaName = schema.getCatalogName();
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        // Load all source in one query
        final String sourceQuery =
                "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE from ALL_SOURCE " +
                        "where TYPE='PROCEDURE' and OWNER=? " +
                        "order by NAME, LINE";

        // Single-element arrays hold the streaming state because the row lambda may only capture
        // effectively final locals; the array reference stays final while its slot changes.
        final String[] currentProcedure = {null};
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] proceduresWithSource = {0};

        final long sourceStartTime = System.nanoTime();
        SnapshotQueryUtil.query(executor,
                new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName),
                rs -> {
                    try {
                        totalSourceLines[0]++;
                        String procedureName = rs.getString("OBJECT_NAME");
                        String sourceText = rs.getString("OBJECT_BODY");

                        // Progress logging every 500k lines
                        if (totalSourceLines[0] % 500000 == 0) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            Scope.getCurrentScope().getLog(getClass()).info(
                                    String.format("Processed %d source lines for Oracle procedures in schema %s (%.2f sec)",
                                            totalSourceLines[0], schemaName, elapsed / 1000.0));
                        }

                        // Rows are ordered by NAME then LINE, so a new name means every line of
                        // the previous procedure has been read. Example: rows P1/1, P1/2, P2/1
                        // flush P1 with two lines when P2/1 arrives.
                        if (!procedureName.equals(currentProcedure[0])) {
                            // Save previous procedure
                            if (currentProcedure[0] != null) {
                                StoredProcedure procedure = new StoredProcedure();
                                procedure.setName(currentProcedure[0]);
                                procedure.setSchema(schema);
                                // Normalize line endings and trim the body
                                String body1 = StringUtil.trimToEmpty(
                                        currentBody[0].toString().replace("\r\n", "\n").replace("\r", "\n")
                                );
                                // The prefix makes the stored text read as a complete CREATE OR
                                // REPLACE statement.
                                procedure.setBody("CREATE OR REPLACE " + body1);
                                procedures.put(currentProcedure[0], procedure);
                                proceduresWithSource[0]++;
                            }

                            // Start new procedure
                            currentProcedure[0] = procedureName;
                            currentBody[0] = new StringBuilder();
                        }

                        // Accumulate source lines
                        if (sourceText != null) {
                            // The first TRAILING_NEWLINE match is removed and exactly one \n
                            // appended, so each row adds one line; a row with null TEXT adds
                            // nothing but still counts toward totalSourceLines.
                            currentBody[0].append(TRAILING_NEWLINE.matcher(sourceText).replaceFirst("")).append("\n");
                        }
                    } catch (SQLException e) {
                        // SQLException is checked, so it is wrapped as unchecked to leave the row
                        // callback.
                        throw new RuntimeException("Error processing Oracle procedure source row", e);
                    }
                }
        );
        long sourceEndTime = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Save last procedure
        if (currentProcedure[0] != null) {
            StoredProcedure procedure = new StoredProcedure();
            procedure.setName(currentProcedure[0]);
            procedure.setSchema(schema);
            // Normalize line endings and trim the body
            String body = StringUtil.trimToEmpty(
                    currentBody[0].toString().replace("\r\n", "\n").replace("\r", "\n")
            );
            procedure.setBody("CREATE OR REPLACE " + body);
            procedures.put(currentProcedure[0], procedure);
            proceduresWithSource[0]++;
        }

        // Load metadata in one query
        final String metadataQuery =
                "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
                        "where OBJECT_TYPE='PROCEDURE' and OWNER=?";

        final int[] totalProcedures = {0};
        final int[] proceduresWithoutSource = {0};

        final long metadataStartTime = System.nanoTime();
        SnapshotQueryUtil.query(executor,
                new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName),
                rs -> {
                    try {
                        totalProcedures[0]++;
                        String procedureName = rs.getString("OBJECT_NAME");
                        String status = rs.getString("STATUS");

                        // The lookup uses the raw names from both queries, so they must match
                        // exactly as returned. Procedures found only in the source pass get no
                        // validity flag from this method.
                        StoredProcedure procedure = procedures.get(procedureName);
                        if (procedure != null) {
                            // Validity is true only for the exact status VALID; any other value,
                            // or null, gives false.
                            procedure.setValid("VALID".equals(status));
                        } else {
                            // Procedure has no source lines
                            procedure = new StoredProcedure();
                            procedure.setName(procedureName);
                            procedure.setSchema(schema);
                            procedure.setBody("");
                            procedure.setValid("VALID".equals(status));
                            procedures.put(procedureName, procedure);
                            proceduresWithoutSource[0]++;
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing Oracle procedure metadata row", e);
                    }
                }
        );
        long metadataEndTime = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(metadataStartTime, metadataEndTime, "Executing bulk metadata query", getClass());

        // totalProcedures counts metadata rows, so it can differ from the map size when one query
        // returns procedures the other does not.
        long totalTime = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
                String.format("Oracle bulk procedure load completed for schema %s: %d total procedures (%d with source, %d without source), %d source lines processed in %.2f sec",
                        schemaName, totalProcedures[0], proceduresWithSource[0], proceduresWithoutSource[0],
                        totalSourceLines[0], totalTime / 1000.0));

        return procedures;
    }
}
