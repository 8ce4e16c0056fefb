package com.dradedex.liquibase.ext.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.changelog.visitor.RollbackVisitor;
import liquibase.database.Database;
import liquibase.report.IndividualChangesetInfo;
import liquibase.report.UpdateReportParameters;

/**
 * Rollback on error of the update commands: when an update fails and --rollback-on-error is set, the change sets
 * that this run deployed are rolled back, most recent first. The failure is passed on in any case.
 */
public class InternalRollbackOnErrorCommandStep {

    public static final String ROLLED_BACK_OUTCOME = "ROLLED_BACK";

    private InternalRollbackOnErrorCommandStep() {
    }

    public static void executeCommand(Database database, DefaultChangeExecListener changeExecListener, Throwable exception,
                                      Boolean rollbackOnError, UpdateReportParameters updateReportParameters) throws Exception {
        if (Boolean.TRUE.equals(rollbackOnError) && changeExecListener != null) {
            List<ChangeSet> deployed = new ArrayList<>(changeExecListener.getDeployedChangeSets());
            Collections.reverse(deployed);
            Scope.getCurrentScope().getUI().sendMessage(String.format(
                    "Update failed: rolling back the %d changeset(s) deployed by this update.", deployed.size()));
            RollbackVisitor rollbackVisitor = new RollbackVisitor(database, changeExecListener);
            for (ChangeSet changeSet : deployed) {
                rollbackVisitor.visit(changeSet, changeSet.getChangeLog(), database, Collections.emptySet());
                markRolledBack(updateReportParameters, changeSet);
            }
        }
        if (exception instanceof Exception) {
            throw (Exception) exception;
        }
        throw new RuntimeException(exception);
    }

    private static void markRolledBack(UpdateReportParameters updateReportParameters, ChangeSet changeSet) {
        if (updateReportParameters == null) {
            return;
        }
        for (IndividualChangesetInfo info : updateReportParameters.getChangesetInfo().getChangesetInfoList()) {
            if (changeSet.getId().equals(info.getChangesetId()) && changeSet.getAuthor().equals(info.getChangesetAuthor())
                    && changeSet.getFilePath().equals(info.getChangelogFile())) {
                info.setChangesetOutcome(ROLLED_BACK_OUTCOME);
            }
        }
    }
}
