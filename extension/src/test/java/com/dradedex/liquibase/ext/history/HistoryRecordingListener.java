package com.dradedex.liquibase.ext.history;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;

/**
 * Test code only: the history listener with the body of logEvent that stands behind its licence check, handed to
 * the host with --change-exec-listener-class so that a real command run records its rows.
 */
public class HistoryRecordingListener extends DatabaseChangelogHistoryChangeExecListener {

    private final AtomicBoolean createdTable = new AtomicBoolean(false);

    @Override
    public void logEvent(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope) {
        try {
            Scope.child(Collections.singletonMap("shouldUpdateRowsAffected", Boolean.FALSE), () -> {
                Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database)
                        .insertHistoryEntry(changeSet, database, outcome, commandScope, createdTable);
                database.commit();
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
