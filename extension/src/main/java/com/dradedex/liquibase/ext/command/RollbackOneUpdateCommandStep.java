/*
 * Rolls back every changeset recorded under one deployment ID, either by running each changeset's
 * own rollback or by running a user-supplied script, and then deletes that deployment's tag rows
 * from the changelog table. The public run method wraps doRun so that a rollback report is always
 * produced: success details are filled in along the way, failure details are set in the catch
 * blocks, and the report generator runs in a finally block. Inside doRun the force flag is checked
 * first, then the deployment ID is chosen or validated, a DeploymentIdFilter-driven iterator is
 * built, and the rollback runs. Results, MDC values and report counts are recorded only after the
 * rollback succeeds.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.filter.DeploymentIdFilter;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.time.Instant;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.AbstractChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.changelog.visitor.RollbackVisitor;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.TagCommandStep;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.lockservice.LockService;
import liquibase.logging.Logger;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.report.RollbackReportParameters;
import liquibase.util.StringUtil;

public class RollbackOneUpdateCommandStep extends AbstractRollbackOneCommand {

    public final static String[] COMMAND_NAME = {"rollbackOneUpdate"};
    /**
     * Messages are looked up by key from the core bundle, for example the errors for a missing
     * deployment ID or for no recorded deployments.
     */
    private final static ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");

    public static final CommandArgumentDefinition<String> DEPLOYMENT_ID_ARG;
    public static final CommandArgumentDefinition<String> ROLLBACK_SCRIPT_ARG;
    public static final CommandArgumentDefinition<Boolean> SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK;
    public static CommandArgumentDefinition<Boolean> FORCE_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        DEPLOYMENT_ID_ARG = builder.argument("deploymentId", String.class)
                .description("The deployment ID of the update to rollback")
                .build();

        // Defaults to false, so doRun refuses to run unless the caller passes the flag explicitly.
        FORCE_ARG = builder.argument("force", Boolean.class)
                .description("A required safety flag to indicate you intend to use this feature")
                .defaultValue(false)
                .build();

        // When absent, each changeset's own rollback is run; when present, only this script runs
        // and the changesets are just unmarked as run.
        ROLLBACK_SCRIPT_ARG = builder.argument("rollbackScript", String.class)
                .description("The path to the script to use to perform the rollback")
                .build();

        // Hidden, and defaults to true. When false, the list of rolled-back changesets is not
        // added to the MDC, while the report and results still get it.
        SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK = builder.argument("shouldLogMdcChangesetsRolledBack", Boolean.class)
            .hidden()
            .defaultValue(true)
            .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Rollback one update from the database"));
    }


    @Override
    public List<Class<?>> requiredDependencies() {
        // Dependencies supplied by earlier command steps and read back through the command scope
        // in run and doRun.
        return Arrays.asList(
                Database.class,
                LockService.class,
                DatabaseChangeLog.class,
                ChangeExecListener.class,
                ChangeLogParameters.class,
                ReportCommandArguments.class
        );
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        RollbackReportParameters rollbackReportParameters = new RollbackReportParameters();
        // Turns the command name into a title. Example: "[rollbackOneUpdate]" loses its brackets
        // to give "rollbackOneUpdate", becomes "rollback OneUpdate" after the replace, and
        // upperCaseFirst gives "Rollback OneUpdate".
        String commandTitle = StringUtil.upperCaseFirst(Arrays.toString(this.defineCommandNames()[0]).replace("[", "").replace("]", "").replace("rollback", "rollback ").trim());
        rollbackReportParameters.setCommandTitle(commandTitle);
        // The report object is added to the results before doRun so later steps find it even when
        // the rollback fails.
        resultsBuilder.addResult("rollbackReport", rollbackReportParameters);
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);
        try {
            doRun(resultsBuilder, rollbackReportParameters);
        } catch (Exception e) {
            rollbackReportParameters.getOperationInfo().setOperationOutcome("fail");
            String operationOutcomeErrorMsg = e.getMessage();
            rollbackReportParameters.getOperationInfo().setOperationOutcomeErrorMsg(operationOutcomeErrorMsg);
            // Passes the database so the exception source can be worked out from it; the database
            // is fetched before the try for this reason.
            ExceptionDetails exceptionDetails = new ExceptionDetails(e, ExceptionDetails.findSource(database));
            rollbackReportParameters.setRollbackException(exceptionDetails);
            rollbackReportParameters.setSuccess(Boolean.FALSE);
            // The exception is rethrown after the report is marked as failed, so callers still see
            // the failure.
            throw e;
        } finally  {
            ReportArguments reportArguments = (ReportArguments)  resultsBuilder.getCommandScope().getDependency(ReportCommandArguments.class);
            // Runs in finally, so a report is written on success and on failure alike, with
            // whatever fields were set before any error.
            new RollbackReportGenerator().run(resultsBuilder, reportArguments);
        }
    }

    private void doRun(CommandResultsBuilder resultsBuilder, RollbackReportParameters rollbackReportParameters ) throws Exception {
        // License check comes first, so nothing is read or changed without a valid license.
        LicenseServiceUtils.checkProLicenseAndThrowException(RollbackOneUpdateCommandStep.COMMAND_NAME);

        CommandScope commandScope = resultsBuilder.getCommandScope();
        Boolean force = commandScope.getArgumentValue(FORCE_ARG);
        String rollbackScript = commandScope.getArgumentValue(ROLLBACK_SCRIPT_ARG);
        ChangeLogParameters changeLogParameters = (ChangeLogParameters) commandScope.getDependency(ChangeLogParameters.class);
        DatabaseChangeLog databaseChangeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
        Database database = (Database) commandScope.getDependency(Database.class);

        /* Update report parameters with Database and JDBC connection info */
        rollbackReportParameters.getDatabaseInfo().setDatabaseType(database.getDatabaseProductName());
        rollbackReportParameters.getDatabaseInfo().setVersion(database.getDatabaseProductVersion());
        rollbackReportParameters.getDatabaseInfo().setDatabaseUrl(database.getConnection().getVisibleUrl());
        // The connection URL is sanitized before it goes into the report; the same sanitized form
        // is used for the MDC and the final UI message.
        rollbackReportParameters.setJdbcUrl(JdbcConnection.sanitizeUrl(database.getConnection().getURL()));
        String changelogFile = commandScope.getArgumentValue(DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG);
        rollbackReportParameters.setChangelogArgValue(changelogFile);

        Contexts contexts = changeLogParameters.getContexts();
        LabelExpression labels = changeLogParameters.getLabels();
        ChangeExecListener listener = (ChangeExecListener) commandScope.getDependency(ChangeExecListener.class);
        // The ran-changeset list is read once here and shared by deployment ID validation, the
        // filter and the tag lookup.
        List<RanChangeSet> ranChangeSetList = database.getRanChangeSetList();
        boolean shouldLogMdcChangesetsRolledBack = commandScope.getArgumentValue(SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK);
        String deploymentId = commandScope.getArgumentValue(DEPLOYMENT_ID_ARG);

        // A null or false force flag stops the command before any MDC value is set or anything in
        // the database is touched, so the warning is the only effect.
        if (force == null || !force) {
            String messageString =
                    "\nWARNING: Targeted rollback of this update may result in unexpected outcomes.  If this is a SQL database, you may review the rollback\n" +
                    "SQL before executing it by running 'rollback-one-update-sql'. This message can be suppressed by adding the --force flag.";
            throw new LiquibaseException(messageString, Level.WARNING);
        }

        Scope.getCurrentScope().addMdcValue("rollbackScript", rollbackScript);
        Scope.getCurrentScope().addMdcValue("liquibaseTargetUrl", JdbcConnection.sanitizeUrl(database.getConnection().getURL()));
        Scope.getCurrentScope().addMdcValue("rollbackOneUpdateForce", String.valueOf(force));


        // With no ID given, the last deployment ID from the history service is used and the user
        // is told which one. A given ID is instead checked against the ran list and the command
        // fails if no changeset carries it.
        if (deploymentId == null) {
            deploymentId = findLatestDeploymentId(database);
            Scope.getCurrentScope().getUI().sendMessage("Defaulting to last deployment ID '" + deploymentId + "'");
        } else {
            validateDeploymentId(deploymentId, ranChangeSetList, rollbackReportParameters);
        }
        rollbackReportParameters.setDeploymentId(deploymentId);
        Scope.getCurrentScope().addMdcValue("deploymentId", deploymentId);

        DeploymentIdFilter deploymentIdFilter = new DeploymentIdFilter(deploymentId, database, ranChangeSetList, databaseChangeLog, RollbackOneUpdateCommandStep.COMMAND_NAME[0]);

        liquibase.changelog.ChangeLogIterator runChangeLogIterator = createChangeLogIterator(ranChangeSetList, deploymentIdFilter, databaseChangeLog, contexts, labels, database);

        // Tag rows are gathered before the rollback runs and deleted only after it succeeds.
        List<RanChangeSet> tagChangeSets = getTagChangeSets(deploymentId, ranChangeSetList, database);

        try {
            // The changelog is validated against the current contexts and labels before any
            // rollback work starts.
            databaseChangeLog.validate(database, contexts, labels);

            List<ChangeSet> processedChangesets = new ArrayList<>();

            if (rollbackScript == null) {
                // Run only on the per-changeset path: it fails if any selected changeset has no
                // rollback or if none were selected, so nothing is rolled back in those cases.
                validateDeploymentIdFilter(deploymentId, deploymentIdFilter);

                runChangeLogIterator.run(
                        createRollbackVisitor(processedChangesets, database, listener),
                        new RuntimeEnvironment(database, contexts, labels)
                );
            } else {
                executeRollbackScript(rollbackScript, deploymentId, contexts, labels, databaseChangeLog, processedChangesets, runChangeLogIterator, changeLogParameters, database, listener);
                // removeRunStatus is called only after the script has run and been committed
                // inside executeRollbackScript.
                removeRunStatus(runChangeLogIterator, contexts, labels, database);
                Scope.getCurrentScope().getLog(getClass()).info("Executed rollback script " + rollbackScript);
            }

            //
            // Tag records belonging to the rolled back deployment
            // are removed from the database changelog.
            //
            removeTagsFromDBCL(tagChangeSets, database);
            //
            // Record the fact that the rollback was successful.
            //
            try (MdcObject deploymentOutcomeMdc =
                    Scope.getCurrentScope().getMdcManager().put("deploymentOutcome", "success")) {
                Scope.getCurrentScope().getLog(getClass()).info("Rollback command completed successfully.");
            }

            if (shouldLogMdcChangesetsRolledBack) {
                Scope.getCurrentScope().addMdcValue("changesetsRolledback", ChangesetsRolledback.fromChangesetList(processedChangesets), false);
            }
            // Success is logged and the changeset count set only on this path; the failure path
            // sets its own counts in the catch block.
            logSuccess(databaseChangeLog, rollbackReportParameters);

            rollbackReportParameters.getChangesetInfo().setChangesetCount(processedChangesets.size());
            rollbackReportParameters.getChangesetInfo().addAllToChangesetInfoList(processedChangesets, true);

            resultsBuilder.addResult("processedChangesets", processedChangesets);
            resultsBuilder.addResult("statusCode", 0);
        } catch (LiquibaseException e) {
            resultsBuilder.addResult("statusCode", 1);
            rollbackReportParameters.setSuccess(Boolean.FALSE);
            setRollbackReportException(rollbackReportParameters, e, database);
            // Per-changeset failure details are available only from DefaultChangeExecListener;
            // with any other listener the report gets just the exception.
            if (listener instanceof DefaultChangeExecListener) {
                DefaultChangeExecListener defaultListener = (DefaultChangeExecListener) listener;

                List<ChangeSet> failedChangeSets = defaultListener.getFailedRollbackChangeSets();
                List<ChangeSet> rolledBackChangeSets = defaultListener.getRolledBackChangeSets();
                // Changesets the iterator skipped because of the exception are listed as pending,
                // each with the same generic message.
                List<ChangeSet> pendingChangeSets = runChangeLogIterator.getSkippedDueToExceptionChangeSets();
                Map<ChangeSet, String> pendingChangeSetMap = new HashMap<>();

                pendingChangeSets.forEach(changeSet ->
                    pendingChangeSetMap.put(changeSet, "Unexpected error running Liquibase.")
                );
                // The count is failed plus rolled back. Example: 3 rolled back and 1 failed gives
                // a count of 4 and a failed count of 1.
                rollbackReportParameters.getChangesetInfo().setChangesetCount(failedChangeSets.size() + rolledBackChangeSets.size());
                rollbackReportParameters.getChangesetInfo().addAllToChangesetInfoList(rolledBackChangeSets, true);
                rollbackReportParameters.getChangesetInfo().addAllToChangesetInfoList(failedChangeSets, true);
                rollbackReportParameters.getChangesetInfo().setFailedChangesetCount(failedChangeSets.size());
                rollbackReportParameters.getChangesetInfo().addAllToPendingChangesetInfoList(pendingChangeSetMap);
                rollbackReportParameters.setFailedChangeset(failedChangeSets.stream().map(ChangeSet::toString).collect(Collectors.joining(", ")));
            }
            // handleRollbackError always throws, so the final UI message below is sent only after
            // a successful rollback.
            handleRollbackError(e, deploymentId, listener, databaseChangeLog, database, rollbackReportParameters);
        }

        Scope.getCurrentScope().getUI().sendMessage("rollback-one-update executed for " + database.getConnection().getConnectionUserName() + "@" + JdbcConnection.sanitizeUrl(database.getConnection().getURL()));

    }

    /**
     * Removes the given tag records from the database changelog.
     */
    private static void removeTagsFromDBCL(List<RanChangeSet> tagChangeSets, Database database) throws DatabaseException {

        // A minimal ChangeSet is built from each tag row's id, author and changelog path, the
        // values used to identify the row to remove. An empty list removes nothing.
        for (RanChangeSet ranChangeSet : tagChangeSets) {
            ChangeSet changeSet = new ChangeSet(
                    ranChangeSet.getId(),
                    ranChangeSet.getAuthor(),
                    false,
                    false,
                    ranChangeSet.getChangeLog(),
                    null,
                    null,
                    "jdbc",
                    null,
                    true,
                    database.getObjectQuotingStrategy(),
                    null
            );
            Scope.getCurrentScope().getUI().sendMessage(String.format("Removing tag: %s", ranChangeSet.getTag()));
            database.removeRanStatus(changeSet);
        }
    }

    /**
     * Selects rows whose deployment ID matches, ignoring case, and that look like rows written by
     * a tag command, as decided by matchesTagChange.
     */
    private static List<RanChangeSet> getTagChangeSets(String deploymentId, List<RanChangeSet> ranChangeSetList, Database database) {
        return ranChangeSetList.stream()
                .filter(ranChangeSet -> {
                    if (deploymentId.equalsIgnoreCase(ranChangeSet.getDeploymentId())
                        && matchesTagChange(ranChangeSet, database)) {
                        return true;
                    }

                    return false;
                })
                .collect(Collectors.toList());
    }

    public String findLatestDeploymentId(Database database) throws LiquibaseException {
        // The history service is cast to AbstractChangeLogHistoryService to reach
        // getLastDeploymentId.
        AbstractChangeLogHistoryService changelogService = (AbstractChangeLogHistoryService) ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database);
        String deploymentId = changelogService.getLastDeploymentId();
        // A null ID means no deployment was found, so the command fails instead of rolling back
        // with a null ID.
        if (deploymentId == null) {
            throw new LiquibaseException(String.format(coreBundle.getString("no.deployment.ids.found")));
        }
        return deploymentId;
    }

    /**
     * Matches case-sensitively against the ran list and stops at the first hit. An empty ran list
     * always fails.
     */
    private void validateDeploymentId(String deploymentId, List<RanChangeSet> ranChangeSetList, RollbackReportParameters reportParameters) throws LiquibaseException {
        boolean found = false;
        for (RanChangeSet ranChangeSet : ranChangeSetList) {
            if (deploymentId.equals(ranChangeSet.getDeploymentId())) {
                found = true;
                break;
            }
        }

        if (!found) {
            String message = String.format(coreBundle.getString("no.change.sets.found.for.deployment.id"), deploymentId);
            LiquibaseException e = new LiquibaseException("\n" + message);
            // The report is marked failed here, with no database passed for the exception source,
            // before the exception propagates.
            setRollbackReportException(reportParameters, e, null);
            reportParameters.setSuccess(Boolean.FALSE);

            throw e;
        }
    }

    private void validateDeploymentIdFilter(String deploymentId, DeploymentIdFilter deploymentIdFilter) throws LiquibaseException {
        // Changesets without an inverse are checked before emptiness, so a deployment with any
        // changeset lacking a rollback fails with that list even if other changesets could be
        // rolled back.
        if (!deploymentIdFilter.getNoInverseChangeSets().isEmpty()) {
            String header =
"\n" +
"\n" +
"There are changesets associated with the deployment ID '" + deploymentId + "' which cannot be rolled back.\n" +
"No rollback was performed.\n";

            String warningMessage = header + "\nChangesets which cannot be rolled back:\n";

            for (Map.Entry<String, ChangeSet> entry : deploymentIdFilter.getNoInverseChangeSets().entrySet()) {
                // Each map key is written on its own line under the header.
                warningMessage = warningMessage + entry.getKey();
                warningMessage = warningMessage + "\n";
            }

            throw new LiquibaseException("\n" + warningMessage);
        } else if (deploymentIdFilter.isEmpty()) {
            String warningMessage =
"\n" +
"\n" +
"There are no changesets associated with the deployment ID '" + deploymentId + "'.\n" +
"Please check your parameters.  No rollback was performed.\n";

            throw new LiquibaseException("\n" + warningMessage);
        }
    }

    private void handleRollbackError(Exception e, String deploymentId, ChangeExecListener listener, DatabaseChangeLog databaseChangeLog, Database database, RollbackReportParameters rollbackReportParameters) throws LiquibaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        // Only the direct cause is checked, so a RollbackImpossibleException nested deeper falls
        // into the generic branch.
        Throwable cause = e.getCause();

        // The fail outcome is put in the MDC just for this log line and removed when the block
        // closes.
        try (MdcObject deploymentOutcomeMdc =
                Scope.getCurrentScope().addMdcValue("deploymentOutcome", "fail")) {
            Scope.getCurrentScope().getLog(getClass()).info("Rollback command encountered an exception.");
        }
        rollbackReportParameters.getOperationInfo().setOperationOutcome("fail");

        if (cause instanceof RollbackImpossibleException) {
            String message = "\n" +
                    "Error executing rollback:\n" +
                    "The rollback for deployment ID '" + deploymentId + "' has at least one changeset without a rollback defined\n" +
                    "Please add a rollback change in the appropriate changeset.\n";
            log.severe(message, e);
            // The listener hears about the failed run only in the missing-rollback branch.
            if (listener != null) {
                listener.runFailed(null, databaseChangeLog, database, e);
            }
            // Both branches throw, so this method never returns normally.
            throw new LiquibaseException(message, e);
        } else {
            log.severe("\n" +
                "Error executing rollback for the deployment ID '" + deploymentId + "'.");
            throw new LiquibaseException("\n" +
                "Error executing rollback for the deployment ID '" + deploymentId + "':\n" + e.getMessage(), e);
        }
    }

    private void executeRollbackScript(String rollbackScript, String deploymentId, Contexts contexts, LabelExpression labels, DatabaseChangeLog changeLog, List<ChangeSet> processedChangesets, ChangeLogIterator deploymentIdIterator, ChangeLogParameters changeLogParameters, Database database, ChangeExecListener listener) throws LiquibaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // The script contents are read with the changelog parameters, which
        // getRollbackScriptContents may use to substitute values.
        String rollbackScriptContents = getRollbackScriptContents(rollbackScript, executor.toString(), changeLogParameters, changeLog);
        RawSQLChange rollbackChange = buildRawSQLChange(rollbackScriptContents);

        try {
            // The iterator is walked once before and once after the script so the listener gets a
            // will-rollback and then a rolled-back event for each selected changeset.
            updateListener(deploymentIdIterator, contexts, labels, database, listener, processedChangesets, ListenerStatus.WILL_ROLLBACK, null);
            Scope.getCurrentScope().getUI().sendMessage("Rolling back deploymentId: " + deploymentId);
            executor.execute(rollbackChange);
            updateListener(deploymentIdIterator, contexts, labels, database, listener, processedChangesets, ListenerStatus.ROLLED_BACK, null);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Error executing rollback script: " + e.getMessage());
            // On failure the iterator is walked a third time to send rollback-failed for each
            // changeset, and the error is wrapped with the deployment ID.
            updateListener(deploymentIdIterator, contexts, labels, database, listener, processedChangesets, ListenerStatus.ROLLBACK_FAILED, e);
            throw new LiquibaseException("\nError executing rollback for the deploymentId '" + deploymentId + "':\n" + e.getMessage(), e);
        }

        // The commit is reached only when the script ran without a DatabaseException.
        database.commit();

        // An empty script still runs and commits; the user is told that no rollback logic was
        // executed.
        if (rollbackScriptContents.length() == 0) {
            Scope.getCurrentScope().getUI()
                    .sendMessage("No rollback logic defined in empty rollback script. Changesets have been removed from the DATABASECHANGELOG table but no other logic was performed.");
        }
    }

    private void updateListener(ChangeLogIterator changeLogIterator, Contexts contexts, LabelExpression labelExpression, Database database, ChangeExecListener listener, List<ChangeSet> processedChangeSets, ListenerStatus status, Exception exception) throws LiquibaseException {
        // The anonymous visitor replaces visit, so walking the iterator here runs no rollback SQL
        // and only notifies the listener.
        changeLogIterator.run(new liquibase.changelog.visitor.RollbackVisitor(database, listener, processedChangeSets) {
            @Override
            public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
                // With a null listener nothing happens, including no additions to the processed
                // list, which then stays empty.
                if (listener != null) {
                    switch (status) {
                        case ROLLED_BACK:
                            // Only the rolled-back pass fills the processed list, so it holds each
                            // changeset once, after the script succeeded.
                            processedChangeSets.add(changeSet);
                            listener.rolledBack(changeSet, databaseChangeLog, database);
                            break;
                        case WILL_ROLLBACK:
                            listener.willRollback(changeSet, databaseChangeLog, database);
                            break;
                        case ROLLBACK_FAILED:
                            listener.rollbackFailed(changeSet, databaseChangeLog, database, exception);
                    }
                }
            }
        }, new RuntimeEnvironment(database, contexts, labelExpression));
    }

    /**
     * Selects which listener callback updateListener sends for each visited changeset.
     */
    private static enum ListenerStatus {
        WILL_ROLLBACK,
        ROLLED_BACK,
        ROLLBACK_FAILED;
    }

    /**
     * A row counts as a tag row only if it has a tag, its ID looks generated, and its changelog
     * path and author match, ignoring case, those of the core or the pro empty tag changeset.
     */
    public static boolean matchesTagChange(RanChangeSet ranChangeSet, Database database) {
        if (ranChangeSet.getTag() != null &&
                looksLikeGeneratedId(ranChangeSet.getId())) {
            ChangeSet tagCommandChange = TagCommandStep.getEmptyTagChangeSet(database);
            if (ranChangeSet.getChangeLog().equalsIgnoreCase(tagCommandChange.getFilePath()) &&
                ranChangeSet.getAuthor().equalsIgnoreCase(tagCommandChange.getAuthor())) {
                return true;
            }

            ChangeSet proTagCommandChange = ProTagCommandStep.getEmptyTagChangeSet();
            if (ranChangeSet.getChangeLog().equalsIgnoreCase(proTagCommandChange.getFilePath()) &&
                    ranChangeSet.getAuthor().equalsIgnoreCase(proTagCommandChange.getAuthor())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Use a pretty naive check to see if the given ID looks like it was generated by the tag command, based on
     * its prefix or on whether it parses as an epoch-second timestamp.
     */
    public static boolean looksLikeGeneratedId(String id) {
        // The prefix check comes first, so prefixed IDs are accepted without parsing.
        if (id.startsWith("liquibasetagcommand-")) {
            return true;
        }

        try {
            // Any decimal long that fits the Instant range counts. Example: "12345" is accepted;
            // "abc" throws NumberFormatException and "99999999999999999" throws DateTimeException,
            // and both give false.
            if (Instant.ofEpochSecond(Long.parseLong(id)) != null) {
                return true;
            }
        } catch (NumberFormatException | DateTimeException e) {
            return false;
        }


        return false;
    }

}
