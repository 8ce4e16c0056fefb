/*
 * Chooses how a snapshot is built from the kind of connection. With no connection it returns an
 * empty snapshot, and with an offline connection it returns the snapshot held by that connection.
 * Otherwise it builds a live ProJdbcDatabaseSnapshot while a SnapshotConfigurationOptimizer is
 * installed.
 */
package com.dradedex.liquibase.ext.snapshot;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;

public class ProSnapshotGeneratorFactory extends SnapshotGeneratorFactory {
    @Override
    public DatabaseSnapshot createSnapshot(DatabaseObject[] examples, Database database, SnapshotControl snapshotControl)
            throws DatabaseException, InvalidExampleException {

        DatabaseConnection conn = database.getConnection();
        // A null connection gives an empty snapshot instead of an error.
        if (conn == null) {
            return new EmptyDatabaseSnapshot(database, snapshotControl);
        }
        if (conn instanceof OfflineConnection) {
            DatabaseSnapshot snapshot = ((OfflineConnection) conn).getSnapshot(examples);

            if (snapshot != null) {
                return snapshot;
            } else {
                // An offline connection without a stored snapshot cannot be read, so this is an
                // error.
                throw new DatabaseException("No snapshotFile parameter specified for offline database");
            }
        }
        // Try-with-resources closes the optimizer after the snapshot constructor returns or
        // throws, so it is installed only while the snapshot is being built.
        try (SnapshotConfigurationOptimizer ignored = SnapshotConfigurationOptimizer.install()) {
            return new ProJdbcDatabaseSnapshot(examples, database, snapshotControl);
        }
    }
}
