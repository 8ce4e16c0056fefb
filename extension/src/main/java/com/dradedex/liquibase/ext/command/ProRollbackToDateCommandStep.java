/*
 * Overrides rollbackToDate so that a rollback report is produced after the parent step runs,
 * whether it succeeds or throws. ReportCommandArguments is added as a dependency to supply the
 * report's arguments.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.RollbackToDateCommandStep;

@CommandOverride(override = RollbackToDateCommandStep.class)
public class ProRollbackToDateCommandStep extends RollbackToDateCommandStep {

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        try {
            super.run(resultsBuilder);

        } finally {
            // Because this runs in finally, a failed rollback still produces a report; however, an
            // exception thrown by the report would replace the rollback's own exception.
            ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
            new RollbackReportGenerator().run(resultsBuilder, reportArguments);
        }
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        // The parent's list is copied before the report dependency is appended to it.
        deps.add(ReportCommandArguments.class);
        return deps;
    }
}
