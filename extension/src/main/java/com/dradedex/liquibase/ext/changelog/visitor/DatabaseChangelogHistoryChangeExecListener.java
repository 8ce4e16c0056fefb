/*
 * Records each changeset outcome (run, rollback, mark-ran and their failures) as a row in a
 * history table on the target database. The listener callbacks that end a changeset forward to
 * logEvent with "success" or "fail", and the remaining callbacks do nothing. logEvent checks that
 * history is enabled and that the database supports it. It then gets a service for the database
 * from a scope singleton factory, inserts the entry and commits. The static unsupported-database
 * flag is shared by all instances, while CREATED_TABLE belongs to one listener and is handed to
 * every insert it makes.
 */
package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeLogSyncListener;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.precondition.core.PreconditionContainer;

import lombok.EqualsAndHashCode;

/**
 * Change exec listener responsible for updating HISTORY table on the target database.
 */
@EqualsAndHashCode
public class DatabaseChangelogHistoryChangeExecListener implements ChangeExecListener, ChangeLogSyncListener {

    /**
     * Static, so the unsupported-database notice is sent at most once per loaded class, however
     * many listeners exist.
     */
    private static AtomicBoolean PRINTED_UNSUPPORTED_DATABASE_MESSAGE = new AtomicBoolean(false);
    /**
     * Excluded from equals and hashCode, so two listeners compare equal whatever this flag holds;
     * the same instance is passed to every insertHistoryEntry call this listener makes.
     */
    @EqualsAndHashCode.Exclude
    private AtomicBoolean CREATED_TABLE = new AtomicBoolean(false);

    public DatabaseChangelogHistoryChangeExecListener() {
    }

    @Override
    public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.RunStatus runStatus) {
    }

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        // Callbacks have no command scope, so they all pass null for it.
        logEvent(changeSet, database, "success", null);
    }

    @Override
    public void willRollback(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    }

    @Override
    public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        // A completed rollback uses the same "success" outcome string as a forward run.
        logEvent(changeSet, database, "success", null);
    }

    @Override
    public void preconditionFailed(PreconditionFailedException e, PreconditionContainer.FailOption failOption) {
    }

    @Override
    public void preconditionErrored(PreconditionErrorException e, PreconditionContainer.ErrorOption errorOption) {
    }

    @Override
    public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    }

    @Override
    public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    }

    @Override
    public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception e) {
        logEvent(changeSet, database, "fail", null);
    }

    @Override
    public void rollbackFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception e) {
        logEvent(changeSet, database, "fail", null);
    }

    @Override
    public void markedRan(ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
        logEvent(changeSet, database, "success", null);
    }

    @Override
    public void markedRanFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
        logEvent(changeSet, database, "fail", null);
    }

    // Takes the database and changeset information to perform an insert into the history table
    public void logEvent(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope) {
        // When history is disabled, nothing happens, not even the unsupported-database notice.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
            if (database.supportsDatabaseChangeLogHistory()) {
                try {
                    // The insert and commit run in a child scope where shouldUpdateRowsAffected is
                    // FALSE; the scope is left when the lambda returns.
                    Scope.child(Collections.singletonMap("shouldUpdateRowsAffected", Boolean.FALSE), () -> {
                        Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database)
                                .insertHistoryEntry(changeSet, database, outcome, commandScope, CREATED_TABLE);
                        // Commits right after the insert so the history row is persisted by this
                        // call.
                        database.commit();
                    });

                } catch (Exception e) {
                    Integer severity = DatabaseChangelogHistoryConfiguration.SEVERITY.getCurrentValue();
                    // A severity of 0 means a failed history write is logged and the migration
                    // goes on; any other value makes it rethrow.
                    if (severity == 0) {
                        Scope.getCurrentScope().getLog(DatabaseChangelogHistoryChangeExecListener.class)
                                .severe("Encountered an exception while recording event in history table.", e);
                    } else {
                        // Wraps the original exception and carries the configured severity with
                        // it.
                        throw new UnexpectedLiquibaseException(e, severity);
                    }

                }
            } else if (!PRINTED_UNSUPPORTED_DATABASE_MESSAGE.getAndSet(true)) {
                // Reached only by the first unsupported call, because getAndSet returned false for
                // it and true for every later call.
                Scope.getCurrentScope().getUI()
                        .sendMessage("INFO: Unable to enable 'DATABASECHANGELOGHISTORY' functions as support for database "
                                + database.getDatabaseProductName()
                                + " is not yet implemented in Liquibase. Learn more at https://docs.liquibase.com/DATABASECHANGELOGHISTORY");
            }
        }
    }
}
