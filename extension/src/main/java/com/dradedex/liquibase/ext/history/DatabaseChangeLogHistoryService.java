package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.util.DatabaseSnapshotHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.plugin.Plugin;
import liquibase.snapshot.SnapshotControl;

public interface DatabaseChangeLogHistoryService extends Plugin {

    /**
     * Retrieves the Plugin's priority for consideration.
     * @param database the database object
     * @return an int representing the priority of the implementation
     */
    int getPriority(Database database);


    /**
     * Insert the changeset history entry.
     * @param changeSet the changeset
     * @param database the database object
     * @param outcome the outcome.
     * @param commandScope the command scope
     * @param createdTable a boolean indicating if the databasechangeloghistory table was created.
     * @throws DatabaseException database exception
     */
    void insertHistoryEntry(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean createdTable) throws DatabaseException;

    /**
     * Returns true if the history table exists.
     * @param database the target database
     * @return true if the history table exists. otherwise false.
     * @throws DatabaseException database exception
     */
    boolean historyTableExists(Database database) throws DatabaseException;

    /**
     * Builds the entry which will be inserted into the history table.
     * @param changeSet the changeset
     * @param outcome the result of the operation
     * @param commandScope the command scope
     * @param database the target database
     * @return the object representing the entry which needs to be written.
     */
    DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database);


    /**
     * Returns an instantiation of a DatabaseChangeLogHistoryEntry object
     * @return the empty history entry object.
     */
    DatabaseChangeLogHistoryEntry getNewHistoryObject();

    /**
     * Returns a list of history entries that have been deployed to this database
     * @param database the database object
     * @param includeDetails boolean indicating whether to include details in the columns
     * @return a list of history entries
     * @throws DatabaseException database exception
     */
    List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean includeDetails) throws DatabaseException;

    /**
     * Returns a list of history entries that have been deployed to this database, filtered by the specified criteria
     * @param database the database object
     * @param includeDetails boolean indicating whether to include details in the columns
     * @param filter the filter criteria to apply
     * @return a list of filtered history entries
     * @throws DatabaseException database exception
     */
    default List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean includeDetails, HistoryFilter filter) throws DatabaseException {
        // Default implementation: get all entries and apply filters in memory
        List<DatabaseChangeLogHistoryEntry> allEntries = getHistoryEntries(database, includeDetails);
        if (filter == null || !filter.hasAnyCriteria()) {
            return allEntries;
        }
        return HistoryFilterUtil.applyFilters(allEntries, filter, HistoryFilterUtil::dbclhFieldExtractor);
    }

    /**
     * Returns the snapshot control for this database
     * @param database the database object
     * @return an instance of the snapshot control to be used to provide data to the liquibase object snapshot
     */
    default SnapshotControl getSnapshotControl(Database database) {
        return DatabaseSnapshotHelper.createSnapshotControlExcludingTables(database, Collections.singletonList(DatabaseChangelogHistoryConfiguration.getTableName(database)));
    }

}
