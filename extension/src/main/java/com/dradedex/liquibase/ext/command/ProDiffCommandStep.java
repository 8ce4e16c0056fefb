/*
 * Overrides the built-in diff step to time its two snapshots and to record when the pipeline
 * started. createDiffResult stores a start timestamp as a command result, then takes the reference
 * and target snapshots, timing each one. It compares them using the CompareControl left in the
 * results by the pre-compare step and publishes a DiffResultsSummary to the MDC.
 * ProGenerateChangelogCommandStep later reads the start timestamp to report the total duration.
 */
package com.dradedex.liquibase.ext.command;

import java.time.Duration;

import liquibase.Scope;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.PreCompareCommandStep;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.DatabaseException;
import liquibase.logging.mdc.customobjects.DiffResultsSummary;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;

@CommandOverride(override = DiffCommandStep.class)
public class ProDiffCommandStep extends DiffCommandStep {

    /**
     * Result key for a System.nanoTime() reading, which is meaningful only when subtracted from
     * another nanoTime reading in the same JVM.
     */
    public static final String PIPELINE_START_TIME_KEY = "proDiffCommandStep.pipelineStartTimeNanos";
    private static final long UI_THRESHOLD_SECONDS = 1L;

    @Override
    public DiffResult createDiffResult(CommandResultsBuilder resultsBuilder) throws DatabaseException, InvalidExampleException {
        // Recorded before either snapshot, so a later step that reads it measures snapshots,
        // comparison and output together.
        resultsBuilder.addResult(PIPELINE_START_TIME_KEY, System.nanoTime());

        long startTime = System.nanoTime();
        DatabaseSnapshot referenceSnapshot = createReferenceSnapshot(resultsBuilder);
        logSnapshotDuration("Reference snapshot", startTime);

        startTime = System.nanoTime();
        DatabaseSnapshot targetSnapshot = getTargetSnapshot(resultsBuilder);
        // The target duration is reported only when a target snapshot came back; a null target is
        // still passed to compare unchanged.
        if (targetSnapshot != null) {
            logSnapshotDuration("Target snapshot", startTime);
        }

        Scope.getCurrentScope().getLog(getClass()).info("Comparing snapshots...");
        // The CompareControl is looked up by the pre-compare step's result name, so that step must
        // have run earlier in the same pipeline.
        CompareControl compareControl = (CompareControl)resultsBuilder.getResult(PreCompareCommandStep.COMPARE_CONTROL_RESULT.getName());

        DiffResult result = DiffGeneratorFactory.getInstance().compare(
                referenceSnapshot,
                targetSnapshot,
                compareControl);

        Scope.getCurrentScope().getMdcManager().put("diffResultsSummary", new DiffResultsSummary(result));
        return result;
    }

    /**
     * Formats 125 s as "2m 5s" (toMinutes 2, toSecondsPart 5) and 0.8 s as "0s". Durations of at
     * least one whole second go to the UI, shorter ones only to the log.
     */
    private void logSnapshotDuration(String message, long startTime) {
        Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
        long minutes = duration.toMinutes();
        long seconds = duration.toSecondsPart();
        String durationMessage = minutes > 0
                ? String.format("%s duration: %dm %ds", message, minutes, seconds)
                : String.format("%s duration: %ds", message, seconds);

        if (duration.getSeconds() >= UI_THRESHOLD_SECONDS) {
            Scope.getCurrentScope().getUI().sendMessage(durationMessage);
        } else {
            Scope.getCurrentScope().getLog(getClass()).info(durationMessage);
        }
    }
}
