/*
 * Takes over sequence snapshots for Oracle databases when a pro license is valid. addTo streams
 * the rows of the inherited sequence query for a schema, builds a Sequence from each row, adds it
 * to the schema and marks it "liquibase-complete". snapshotObject then accepts such a marked
 * example by giving it a snapshot ID, without querying again. When it looks up a single sequence,
 * it streams the whole schema query and keeps the row whose name matches. forEachRow passes each
 * ResultSet row to a consumer through the JDBC executor.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotIdService;
import liquibase.snapshot.jvm.SequenceSnapshotGenerator;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;

public class ProSequenceSnapshotGenerator extends SequenceSnapshotGenerator {

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Names the base sequence generator as the one this class replaces.
        return new Class[] {SequenceSnapshotGenerator.class};
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Without a valid pro license this generator declines, whatever the database is.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }

        // ProSequenceSnapshotGenerator only handles Oracle databases
        if (!(database instanceof OracleDatabase)) {
            // Any database other than Oracle is declined.
            return PRIORITY_NONE;
        }

        // Priority is one higher than the base generator
        int basePriority = super.getPriority(objectType, database);
        if (basePriority != PRIORITY_NONE) {
            // Returns one more than the base priority, so if the base gives p this gives p+1; if
            // the base declines, so does this generator.
            return basePriority + 1;
        }

        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // addTo expects a Schema; passing any other object type fails on this cast.
        Schema schema = (Schema) foundObject;
        Database database = snapshot.getDatabase();

        // Track how many sequences we process during streaming
        AtomicInteger sequenceCount = new AtomicInteger(0);

        // Create Sequence objects directly while streaming the rows
        forEachRow(database,
            this.getSelectSequenceStatement(schema, database),
            rs -> {
                // The consumer cannot throw checked exceptions, so an SQLException is wrapped in a
                // RuntimeException, which propagates out of the query and ends the streaming.
                try {
                    Map<String, Object> sequenceRow = extractRowData(rs, database);
                    schema.addDatabaseObject(mapToSequence(sequenceRow, schema, database));
                    // The count is kept in an AtomicInteger because the lambda can only capture
                    // effectively final variables.
                    sequenceCount.incrementAndGet();
                } catch (SQLException e) {
                    throw new RuntimeException("Error processing sequence row: " + e.getMessage(), e);
                }
            });

        // Runs once, after every row has been streamed.
        warnIfOracleSequencePermissionsMayBeInsufficient(sequenceCount.get(), database, schema);
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // An example that already has a snapshot ID is returned unchanged.
        if (example.getSnapshotId() != null) {
            return example;
        }

        // The default FALSE makes a missing flag count as incomplete. mapToSequence sets the flag;
        // clearing it here and assigning an ID means the next call returns early at the first
        // check.
        Boolean sequenceComplete = example.getAttribute("liquibase-complete", Boolean.FALSE);
        if (sequenceComplete) {
            example.setSnapshotId(SnapshotIdService.getInstance().generateId());
            example.setAttribute("liquibase-complete", null);
            return example;
        }

        Database database = snapshot.getDatabase();
        // Returns null when the database reports that it does not support sequences.
        if (!database.supports(Sequence.class)) {
            return null;
        }

        return getSequenceUsingStreaming(example, database);
    }

    private DatabaseObject getSequenceUsingStreaming(DatabaseObject example, Database database) throws DatabaseException {
        // The AtomicReference carries the match out of the lambda.
        AtomicReference<DatabaseObject> result = new AtomicReference<>(null);
        
        forEachRow(database,
            this.getSelectSequenceStatement(example.getSchema(), database),
            rs -> {
                try {
                    Map<String, Object> sequenceRow = extractRowData(rs, database);
                    // The name is cleaned in the same way as in mapToSequence, so the comparison
                    // and the resulting Sequence use the same form.
                    String name = cleanNameFromDatabase(((String) sequenceRow.get("SEQUENCE_NAME")), database);
                    
                    // Check if this is the sequence we're looking for
                    if ((database.isCaseSensitive() && name.equals(example.getName())) ||
                        (!database.isCaseSensitive() && name.equalsIgnoreCase(example.getName()))) {
                        Sequence sequence = mapToSequence(sequenceRow, example.getSchema(), database);
                        result.set(sequence);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("Error processing sequence row: " + e.getMessage(), e);
                }
            });
        // Null when no row matched.
        return result.get();
    }

    // liquibase-core 4.33.0 streams rows only through JdbcExecutor's row mapper.
    private static void forEachRow(Database database, SqlStatement statement, Consumer<ResultSet> row) throws DatabaseException {
        ((JdbcExecutor) Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database))
                .query(statement, (rs, rowNum) -> {
                    // The consumer does all the work per row, and the mapper returns null for
                    // every row, so no results are kept.
                    row.accept(rs);
                    return null;
                });
    }

    private void warnIfOracleSequencePermissionsMayBeInsufficient(int sequenceCount, Database database, Schema schema) {
        // The warning fires only when no row at all was returned for the schema.
        if (sequenceCount == 0) {
            Scope.getCurrentScope().getLog(getClass()).warning("No sequences found in schema " + schema.getName()
                    + ": if it has sequences, the user " + database.getConnection().getConnectionUserName()
                    + " may lack the privileges to read them.");
        }
    }

    private Map<String, Object> extractRowData(ResultSet rs, Database database) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        // SEQUENCE_NAME is read without a guard, so if it fails the SQLException reaches the
        // caller's wrapper. Each later column is read inside its own try, and a failed read just
        // leaves its key out of the map.
        rowData.put("SEQUENCE_NAME", rs.getString("SEQUENCE_NAME"));
        try { rowData.put("START_VALUE", rs.getBigDecimal("START_VALUE")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("MIN_VALUE", rs.getBigDecimal("MIN_VALUE")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("MAX_VALUE", rs.getBigDecimal("MAX_VALUE")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("INCREMENT_BY", rs.getBigDecimal("INCREMENT_BY")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("CACHE_SIZE", rs.getBigDecimal("CACHE_SIZE")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("WILL_CYCLE", rs.getString("WILL_CYCLE")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("IS_ORDERED", rs.getString("IS_ORDERED")); } catch (SQLException e) { /* ignore if missing */ }
        try { rowData.put("SEQ_TYPE", rs.getString("SEQ_TYPE")); } catch (SQLException e) { /* ignore if missing */ }
        return rowData;
    }

    private Sequence mapToSequence(Map<String, ?> sequenceRow, Schema schema, Database database) {
        // Keys missing from the row map give null here, and null is what the converters receive
        // for those fields.
        String name = cleanNameFromDatabase(((String) sequenceRow.get("SEQUENCE_NAME")), database);

        Sequence seq = new Sequence();
        seq.setName(name);
        seq.setSchema(schema);
        seq.setStartValue(toBigInteger(sequenceRow.get("START_VALUE"), database));
        seq.setMinValue(toBigInteger(sequenceRow.get("MIN_VALUE"), database));
        seq.setMaxValue(toBigInteger(sequenceRow.get("MAX_VALUE"), database));
        seq.setCacheSize(toBigInteger(sequenceRow.get("CACHE_SIZE"), database));
        seq.setIncrementBy(toBigInteger(sequenceRow.get("INCREMENT_BY"), database));
        seq.setWillCycle(toBoolean(sequenceRow.get("WILL_CYCLE"), database));
        seq.setOrdered(toBoolean(sequenceRow.get("IS_ORDERED"), database));
        // The data type is copied as a raw string and stays null if SEQ_TYPE was not read.
        seq.setDataType(((String) sequenceRow.get("SEQ_TYPE")));
        // This marker lets snapshotObject accept the sequence without querying again.
        seq.setAttribute("liquibase-complete", Boolean.TRUE);
        return seq;
    }
}
