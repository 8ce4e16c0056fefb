/*
 * Shared steps for rollback-one commands that undo changesets with a user-supplied rollback
 * script. The helpers read and expand the script, wrap it as a RawSQLChange, build a filtered
 * changelog iterator and a rollback visitor, remove tracking rows in reverse order, and record
 * either success or an exception in the rollback report. validate pins null-checksum updating off,
 * so running the step leaves stored checksums unchanged.
 */
package com.dradedex.liquibase.ext.command;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.AlreadyRanChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.filter.ContextChangeSetFilter;
import liquibase.changelog.filter.DbmsChangeSetFilter;
import liquibase.changelog.filter.IgnoreChangeSetFilter;
import liquibase.changelog.filter.LabelChangeSetFilter;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeSetVisitor;
import liquibase.changelog.visitor.RollbackVisitor;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseException;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.report.RollbackReportParameters;
import liquibase.resource.Resource;
import liquibase.util.StreamUtil;

/**
 * Shared helpers for the rollback-one command steps.
 */
public abstract class AbstractRollbackOneCommand extends AbstractCommandStep {

    /**
     * Message text for an empty rollback script, where only the tracking rows are removed.
     */
    public static final String EMPTY_ROLLBACK_SCRIPT_MESSAGE = "No rollback logic defined in empty rollback script. " +
            "Changesets have been removed from the DATABASECHANGELOG table but no other logic was performed.";

    /**
     * Ensure that the command step is not going to change the checksums.
     */
    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // Setting this argument to FALSE keeps the changelog helper step from updating null
        // checksums while this command runs.
        commandScope.addArgumentValue(DatabaseChangelogCommandStep.UPDATE_NULL_CHECKSUMS, Boolean.FALSE);
    }

    protected ChangeLogIterator createChangeLogIterator(List<RanChangeSet> ranChangeSetList, ChangeSetFilter changeSetFilter,
                                                        DatabaseChangeLog changeLog, Contexts contexts, LabelExpression labelExpression,
                                                        Database database) {
        // A changeset is visited only when the caller's filter and every built-in filter accept
        // it: it must have already run, match the contexts, labels and DBMS, and not be marked as
        // ignored.
        return new ChangeLogIterator(ranChangeSetList, changeLog, changeSetFilter, new AlreadyRanChangeSetFilter
                (ranChangeSetList), new ContextChangeSetFilter(contexts), new LabelChangeSetFilter(labelExpression),
                new IgnoreChangeSetFilter(), new DbmsChangeSetFilter(database));
    }

    protected RollbackVisitor createRollbackVisitor(List<ChangeSet> processedChangesets, Database database, ChangeExecListener changeExecListener) {
        return new RollbackVisitor(database, changeExecListener, processedChangesets);
    }

    protected RawSQLChange buildRawSQLChange(String rollbackScriptContents) {
        // Encapsulate statements into a RawSQLChange
        RawSQLChange rollbackChange = new RawSQLChange(rollbackScriptContents);
        // Splitting and comment stripping let a script with several statements run as separate
        // statements without comment text; for example, two statements separated by the delimiter
        // become two executed statements.
        rollbackChange.setSplitStatements(Boolean.TRUE);
        rollbackChange.setStripComments(Boolean.TRUE);
        return rollbackChange;
    }

    protected void removeRunStatus(ChangeLogIterator logIterator, Contexts contexts, LabelExpression labelExpression,
                                   Database database) throws LiquibaseException {
        // Only the tracking record is removed here; no change SQL runs.
        logIterator.run(new ChangeSetVisitor() {
            @Override
            public Direction getDirection() {
                // REVERSE walks the changelog from the last changeset to the first, which matches
                // rollback order.
                return Direction.REVERSE;
            }

            @Override
            public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
                // Each removal is committed on its own, so a failure later in the walk leaves the
                // earlier removals in place; the database used is the one the iterator passes in.
                database.removeRanStatus(changeSet);
                database.commit();
            }
        }, new RuntimeEnvironment(database, contexts, labelExpression));
    }

    protected String getRollbackScriptContents(String rollbackScript, String describeRollbackOneSql, ChangeLogParameters changeLogParameters,
                                               DatabaseChangeLog changeLog) throws LiquibaseException {
        Resource resource;
        String rollbackScriptContents;
        try {
            // The script is resolved through the current scope's resource accessor, and a missing
            // resource becomes a LiquibaseException carrying a warning text.
            resource = Scope.getCurrentScope().getResourceAccessor().get(rollbackScript);
            if (resource == null) {
                throw new LiquibaseException(String.format("WARNING: The rollback script '%s' was not located. " +
                        "Please check your parameters. No rollback was performed.", rollbackScript));
            }
            rollbackScriptContents = StreamUtil.readStreamAsString(resource.openInputStream());
        } catch (IOException e) {
            // Read errors are rethrown with the describe text that names the script's source.
            throw new LiquibaseException("Error reading rollbackScript " + describeRollbackOneSql + ": " + e
                    .getMessage());
        }
        // Changelog parameter expressions in the script are expanded against this changelog before
        // it is used.
        return changeLogParameters.expandExpressions(rollbackScriptContents, changeLog);
    }

    protected void logSuccess(DatabaseChangeLog databaseChangeLog, RollbackReportParameters rollbackReportParameters) {
        // Both MDC values are scoped by try-with-resources, so they are removed once the log line
        // and the report outcome are written.
        try (MdcObject deploymentOutcomeMdc = Scope.getCurrentScope().getMdcManager().put("deploymentOutcome", "success");
             MdcObject changelogMdc = Scope.getCurrentScope().addMdcValue("changelogFile", databaseChangeLog.getLogicalFilePath())) {
            Scope.getCurrentScope().getLog(getClass()).info("Rollback command completed successfully.");
            rollbackReportParameters.getOperationInfo().setOperationOutcome("success");
        }
    }

    protected void setRollbackReportException(RollbackReportParameters rollbackReportParameters, Exception exception, Database database) {
        String source = null;
        // The source lookup needs a database; without one, ExceptionDetails is built with a null
        // source.
        if (database != null) {
            source = ExceptionDetails.findSource(database);
        }
        ExceptionDetails exceptionDetails = new ExceptionDetails(exception, source);
        rollbackReportParameters.setRollbackException(exceptionDetails);
    }

}
