/*
 * Overrides the core update-count step. The base step runs first, and any exception goes to
 * InternalRollbackOnErrorCommandStep with the database, the change listener and the
 * rollback-on-error flag. An update report is generated in every case. Unlike the plain update
 * override, this step neither logs the exception nor switches strict mode off for the rollback
 * call.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCountCommandStep;
import liquibase.database.Database;
import liquibase.report.UpdateReportParameters;

@CommandOverride(override = UpdateCountCommandStep.class)
public class ProUpdateCountCommandStep extends UpdateCountCommandStep {

    @Override
    public String[][] defineCommandNames() {
        return new String[][] {UpdateCountCommandStep.COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
    	// Adds the rollback and report argument helpers so that run can fetch them from the
    	// command scope.
    	List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
    	deps.add(RollbackOnErrorArgument.class);
        deps.add(ReportCommandArguments.class);
    	return deps;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    	CommandScope commandScope = resultsBuilder.getCommandScope();
        Boolean rollbackOnOpError = (Boolean) commandScope.getDependency(RollbackOnErrorArgument.class);
        ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);

        try {
			super.run(resultsBuilder);
		} catch (Exception ex) {
			// The exception is passed along but not rethrown here, so whether the command fails is
			// decided by executeCommand.
			InternalRollbackOnErrorCommandStep.executeCommand(
					(Database) commandScope.getDependency(Database.class),
					(DefaultChangeExecListener) resultsBuilder.getResult("defaultChangeExecListener"), ex, rollbackOnOpError,
					(UpdateReportParameters) resultsBuilder.getResult("updateReport"));
		}
		finally {
            ((UpdateReportParameters) resultsBuilder.getResult("updateReport")).getOperationInfo().setRollbackOnError(rollbackOnOpError);
			// Sits in the finally block after the rollback flag is stored on the report, so it
			// runs even when the rollback call throws.
			new UpdateReportGenerator().run(resultsBuilder, reportArguments);
		}

    }

}
