/*
 * Adds a hidden driftDetect step that, when drift detection is enabled, turns a diff result into a
 * command failure whose exit code comes from per-category severities. It needs DiffResult,
 * FormattedDiffModel and DriftDetectionArguments from earlier steps. getOrder gives it order 1110
 * in the diff and diff-changelog pipelines, so it runs after the diff is produced. run checks the
 * Pro license before detectDrift reads the diff result, and detectDrift records the drift exit
 * code as a result whether or not it fails the command.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;

import java.util.Arrays;
import java.util.List;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.ReferenceDbUrlConnectionCommandStep;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.license.LicenseServiceUtils;

public class ProDriftDetectCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"driftDetect"};
    public static final String DRIFT_EXIT_CODE = "driftExitCode";
    /**
     * Format arguments, in order: missing count, changed count, unexpected count, sanitized target
     * URL, sanitized reference URL and exit code. %n yields the platform line separator.
     */
    public static final String DRIFT_EXIT_MESSAGE_TEMPLATE = "ERROR: Liquibase detected drift of %d missing, %d changed, and %d unexpected objects between target '%s' and reference '%s'.%n" +
            "For additional details, inspect the output, set --format=JSON, or learn more at https://docs.liquibase.com/drift-reports.%n" +
            "Diff command exited with error code %d";

    static {
        new CommandBuilder(COMMAND_NAME);
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] {COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Arrays.asList(DiffResult.class, FormattedDiffModel.class, DriftDetectionArguments.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // Only the command named exactly driftDetect is hidden; the diff pipelines this step joins
        // keep their own visibility.
        if (Arrays.equals(commandDefinition.getName(), COMMAND_NAME)) {
            commandDefinition.setHidden(true);
        }
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        int order = super.getOrder(commandDefinition);
        // A non-negative parent order, or a first command name of diff or diff-changelog, gives
        // 1110. Otherwise the parent's negative value is returned unchanged, so a diff pipeline
        // still gets 1110 even when the parent returns a negative order.
        if ((order >= 0) || (commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0])) || (commandDefinition.getName()[0].equals(DiffChangelogCommandStep.COMMAND_NAME[0]))) {
            return 1110;
        }
        return order;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        DriftDetectionArguments driftDetectionArguments = (DriftDetectionArguments) commandScope.getDependency(DriftDetectionArguments.class);

        // When detection is disabled the step does nothing: no license check and no drift exit
        // code result.
        if (driftDetectionArguments.isEnabled()) {
            // require Pro license for drift-detect
            LicenseServiceUtils.checkProLicenseAndThrowException(DiffCommandStep.COMMAND_NAME);

            detectDrift(resultsBuilder, driftDetectionArguments);
        }
    }

    /** Sets the drift exit code and fails the command with it when the severities make it other than 0. */
    void detectDrift(CommandResultsBuilder resultsBuilder, DriftDetectionArguments driftDetectionArguments) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // The diff result is read from this pipeline's results under the diff step's result name.
        DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());

        int exitCode = 0;
        int missingExitCode = 0;
        int unexpectedExitCode = 0;
        int changedExitCode = 0;

        // A category contributes its severity only when it has at least one object; an empty
        // category stays 0 whatever its configured severity.
        if (!diffResult.getMissingObjects().isEmpty()) {
            missingExitCode = driftDetectionArguments.getMissingSeverity();
        }
        if (!diffResult.getUnexpectedObjects().isEmpty()) {
            unexpectedExitCode = driftDetectionArguments.getUnexpectedSeverity();
        }
        if (!diffResult.getChangedObjects().isEmpty()) {
            changedExitCode = driftDetectionArguments.getChangedSeverity();
        }

        // if any severity is non-zero set the exit code to the largest of them
        if (missingExitCode != 0 || unexpectedExitCode != 0 || changedExitCode != 0) {
            // For example, missing severity 2, no unexpected objects and changed severity 3 give
            // exit code 3.
            exitCode = Math.max(missingExitCode, Math.max(unexpectedExitCode, changedExitCode));
            resultsBuilder.addResult(DRIFT_EXIT_CODE, exitCode);

            String url = commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG);
            String referenceUrl = commandScope.getArgumentValue(ReferenceDbUrlConnectionCommandStep.REFERENCE_URL_ARG);

            // Both URLs pass through JdbcConnection.sanitizeUrl before entering the message. The
            // exception carries the same exit code that was just stored as a result.
            throw resultsBuilder.commandFailed(String.format(DRIFT_EXIT_MESSAGE_TEMPLATE, diffResult.getMissingObjects().size(), diffResult.getChangedObjects().size(), diffResult.getUnexpectedObjects().size(), JdbcConnection.sanitizeUrl(url), JdbcConnection.sanitizeUrl(referenceUrl), exitCode), exitCode, true);
        }

        // Reached only when every applicable severity is 0, so the result key is still present,
        // holding 0, for later readers.
        resultsBuilder.addResult(DRIFT_EXIT_CODE, exitCode);
    }
}
