/*
 * Overrides drop-all to add a dropDbclhistory argument that defaults to false. When changelog
 * history is enabled and the flag is false, the drop runs with a success or fail event logged to
 * the history, and snapshots come from the history service's SnapshotControl. run and
 * getSnapshotControl test the same condition, so they agree on whether the history table is kept.
 * On both paths of run, the parent run executes inside a child scope carrying
 * shouldDropHistoryTable.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DropAllCommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;

@CommandOverride(override = DropAllCommandStep.class)
public class ProDropAllCommandStep extends DropAllCommandStep {
    public static final CommandArgumentDefinition<Boolean> DROP_DBCL_HISTORY = (new CommandBuilder(ProDropAllCommandStep.COMMAND_NAME)).argument("dropDbclhistory", Boolean.class).description(ProStringUtil.markWithPro("If true, the database changelog history table will be dropped")).defaultValue(false).build();


    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Boolean shouldDrop = commandScope.getArgumentValue(DROP_DBCL_HISTORY);

        // Boolean.FALSE.equals sends a null flag down the plain path, the same as true.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled() && Boolean.FALSE.equals(shouldDrop)) {
            Map<String, Object> scopeValues = new HashMap();
            // An empty AtomicReference stored under completeSql gives code inside the child scope
            // one shared holder for that key.
            scopeValues.put("completeSql", new AtomicReference());
            scopeValues.put("shouldDropHistoryTable", shouldDrop);

            Scope.child(scopeValues, () -> {
                Database database = (Database)commandScope.getDependency(Database.class);

                try {
                    // The success event is logged only after the parent run returns. On any
                    // exception a fail event is logged for the same database and command scope,
                    // and the original exception is rethrown so the command still fails.
                    super.run(resultsBuilder);
                    (new DatabaseChangelogHistoryChangeExecListener()).logEvent(null, database, "success", commandScope);
                } catch (Exception e) {
                    (new DatabaseChangelogHistoryChangeExecListener()).logEvent(null, database, "fail", commandScope);
                    throw e;
                }

            });
        } else {
            // Without history tracking, only the flag goes into the scope and no history event is
            // logged.
            Scope.child(Collections.singletonMap("shouldDropHistoryTable", shouldDrop), () -> {
                super.run(resultsBuilder);
            });
        }

    }

    @Override
    public SnapshotControl getSnapshotControl(CommandScope commandScope, Database database) {
        Boolean shouldDrop = commandScope.getArgumentValue(DROP_DBCL_HISTORY);
        // Uses the same condition as run: with history enabled and the flag false, the history
        // service's SnapshotControl for this database is used; otherwise the parent's control is
        // used.
        return DatabaseChangelogHistoryConfiguration.isHistoryEnabled() && Boolean.FALSE.equals(shouldDrop) ? Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database).getSnapshotControl(database) : super.getSnapshotControl(commandScope, database);
    }
}
