/*
 * Takes a database snapshot through the Liquibase "snapshot" command and builds the snapshot
 * control that command uses. takeSnapshot asks createSnapshotControl for a control that leaves out
 * the tracking tables Liquibase reports for the database. The public
 * createSnapshotControlExcludingTables lets callers exclude any other list of table names. Every
 * failure while running the command surfaces as a DatabaseException.
 */
package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.command.core.SnapshotCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.LiquibaseTableNamesFactory;
import liquibase.database.OfflineConnection;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.util.StringUtil;

public class DatabaseSnapshotHelper {


    private DatabaseSnapshotHelper() {
    }

    public static DatabaseSnapshot takeSnapshot(String url, Database database, String schemas) throws DatabaseException {
        AtomicReference<DatabaseSnapshot> snapshot = new AtomicReference<>();
        try {
            final CommandScope snapshotCommand = new CommandScope("snapshot");
            snapshotCommand.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
            snapshotCommand.addArgumentValue(SnapshotCommandStep.SCHEMAS_ARG, schemas);
            snapshotCommand.addArgumentValue(SnapshotCommandStep.SNAPSHOT_CONTROL_ARG, createSnapshotControl(database));

            // Output is set to null so the command writes nothing; the snapshot is read from the
            // results under the "snapshot" key instead.
            snapshotCommand.setOutput(null);
            final CommandResults results = snapshotCommand.execute();
            DatabaseSnapshot databaseSnapshot = (DatabaseSnapshot) results.getResult("snapshot");
            snapshot.set(databaseSnapshot);
        } catch (Exception e) {
            String message;
            if (database.getConnection() instanceof OfflineConnection) {
                message = "The snapshot specified in the URL property cannot be accessed. Database-scoped checks cannot be completed.\nPlease check all database properties and credentials and try again.";
            } else {
                message = "The database target specified in the URL property cannot be accessed. Database-scoped checks cannot be completed.\nPlease check all database properties and credentials and try again.";
            }
            throw new DatabaseException(message, e);
        }
        return snapshot.get();
    }

    private static SnapshotControl createSnapshotControl(Database database) {
        final List<String> liquibaseTableNames = Scope.getCurrentScope().getSingleton(LiquibaseTableNamesFactory.class).getLiquibaseTableNames(database);
        return createSnapshotControlExcludingTables(database, liquibaseTableNames);
    }

    public static SnapshotControl createSnapshotControlExcludingTables(Database database, List<String> excludedTableNames) {
        // Each name becomes a case-insensitive exclusion pattern: for names A and B the filter
        // text is "table:(?i)A, table:(?i)B".
        final StandardObjectChangeFilter filterLiquibaseTables = new StandardObjectChangeFilter(
                StandardObjectChangeFilter.FilterType.EXCLUDE,
                "table:(?i)" + StringUtil.join(excludedTableNames, ", table:(?i)"));

        // Every standard object type registered with the factory is requested, so only the filter
        // narrows what the snapshot holds.
        final Class<? extends DatabaseObject>[] typesArray = DatabaseObjectFactory.getInstance().getStandardTypes().toArray(new Class[0]);
        return new SnapshotControl(database, filterLiquibaseTables, typesArray);
    }

}
