/*
 * Overrides generate-changelog to run the parent step in a child scope holding the reference
 * database's short name and the objects-changelog option. A snapshot optimizer is installed only
 * while the parent run executes. After that run returns, the step reads the pipeline start time
 * stored by ProDiffCommandStep and reports the total elapsed time, to the UI when it is at least
 * one second and to the log otherwise. It also defines createDiffToChangeLogObject returning
 * ProDiffToChangeLog.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;
import com.dradedex.liquibase.ext.changelog.ProDiffToChangeLog;
import com.dradedex.liquibase.ext.snapshot.SnapshotConfigurationOptimizer;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.GenerateChangelogCommandStep;
import liquibase.command.providers.ReferenceDatabase;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;

@CommandOverride(override = GenerateChangelogCommandStep.class)
public class ProGenerateChangelogCommandStep extends GenerateChangelogCommandStep {
    /**
     * Same objectChangelogs definition as the diff-changelog override, registered under this
     * command's name so generate-changelog accepts and parses the option the same way.
     */
    public static CommandArgumentDefinition<String> OBJECT_CHANGELOGS_ARG = (new CommandBuilder(ProGenerateChangelogCommandStep.COMMAND_NAME))
            .argument("objectChangelogs", String.class)
            .addAlias("objectsChangelogs")
            .defaultValue(ObjectsChangelogEnum.NONE.toString().toLowerCase())
            .setValueHandler(ObjectsChangelogUtil::handleObjectsChangelogString)
            .description(ProStringUtil.markWithPro("The objects to be written to separate changelogs, which can be a comma separated list of the following options: " + ObjectsChangelogUtil.buildHelpOptionsList())).build();
    private static final long UI_THRESHOLD_SECONDS = 1L;

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Map<String, Object> scopeValues = new HashMap();

        // The short name comes from the ReferenceDatabase dependency, not the target Database used
        // by the diff-changelog override.
        ObjectsChangelogUtil.putDatabaseShortNameInScope((Database)commandScope.getDependency(ReferenceDatabase.class), scopeValues);

        scopeValues.put("DiffToChangeLog.objectsChangelog", commandScope.getArgumentValue(OBJECT_CHANGELOGS_ARG));

        Scope.child(scopeValues, () -> {
            // The message goes to both the UI and the log before the parent run starts.
            Scope.getCurrentScope().getUI().sendMessage("Taking snapshot");
            Scope.getCurrentScope().getLog(getClass()).info("Taking snapshot");
            // try-with-resources closes the optimizer when the parent run finishes or throws, so
            // whatever it installs lasts only for that run.
            try (SnapshotConfigurationOptimizer ignored = SnapshotConfigurationOptimizer.install()) {
                super.run(resultsBuilder);
            }
            // The start time is present only if ProDiffCommandStep's createDiffResult ran in this
            // pipeline; if it is absent, or the parent run threw, no duration is reported.
            Long startTimeNanos = (Long) resultsBuilder.getResult(ProDiffCommandStep.PIPELINE_START_TIME_KEY);
            if (startTimeNanos != null) {
                logDuration(startTimeNanos);
            }
        });
    }

    /**
     * Measures from the pipeline start rather than from this step, so a pipeline that began 70 s
     * earlier reports "1m 10s" to the UI.
     */
    private void logDuration(long startTimeNanos) {
        Duration duration = Duration.ofNanos(System.nanoTime() - startTimeNanos);
        long minutes = duration.toMinutes();
        long seconds = duration.toSecondsPart();
        String durationMessage = minutes > 0 ? String.format("Generate changelog duration: %dm %ds", minutes, seconds) : String.format("Generate changelog duration: %ds", seconds);
        if (duration.getSeconds() >= UI_THRESHOLD_SECONDS) {
            Scope.getCurrentScope().getUI().sendMessage(durationMessage);
        } else {
            Scope.getCurrentScope().getLog(getClass()).info(durationMessage);
        }
    }

    /** A hook that 4.33.0 does not call: its generate-changelog builds a plain DiffToChangeLog. */
    protected DiffToChangeLog createDiffToChangeLogObject(DiffResult diffResult, DiffOutputControl diffOutputControl, boolean skipObjectSorting) {
        return new ProDiffToChangeLog(diffResult, diffOutputControl, skipObjectSorting);
    }
}
