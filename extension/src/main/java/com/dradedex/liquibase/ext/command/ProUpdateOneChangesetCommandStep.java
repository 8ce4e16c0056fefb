/*
 * Overrides the one-changeset update step to add rollback-on-error handling and report generation.
 * Only failures whose cause chain holds a MigrationFailedException are handed to
 * InternalRollbackOnErrorCommandStep. Any other exception is rethrown unchanged, though the
 * finally block still generates the report before it leaves the method.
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
import liquibase.database.Database;
import liquibase.exception.MigrationFailedException;
import liquibase.report.UpdateReportParameters;
import liquibase.util.ExceptionUtil;

@CommandOverride(override = UpdateOneChangeSetCommandStep.class)
public class ProUpdateOneChangesetCommandStep extends UpdateOneChangeSetCommandStep {

    @Override
    public String[][] defineCommandNames() {
        // Reuses the base step's command name so this step answers to the same command.
        return new String[][] {UpdateOneChangeSetCommandStep.COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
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
		    // Walks ex and its causes. For example, if a wrapper exception has a
		    // MigrationFailedException as its cause, that inner exception is returned, and
		    // executeCommand receives it rather than the wrapper.
		    Throwable mfe = ExceptionUtil.findExceptionInCauseChain(ex, MigrationFailedException.class);
		    if (mfe != null) {
		        InternalRollbackOnErrorCommandStep.executeCommand(
		        		(Database) commandScope.getDependency(Database.class),
		        		(DefaultChangeExecListener) resultsBuilder.getResult("defaultChangeExecListener"), mfe, rollbackOnOpError,
		        		(UpdateReportParameters) resultsBuilder.getResult("updateReport"));
		    } 
		    else {
		        // Non-migration failures skip the rollback call entirely and propagate exactly as
		        // they were thrown.
		        throw ex;
		    }
	    } 
        finally {
            ((UpdateReportParameters) resultsBuilder.getResult("updateReport")).getOperationInfo().setRollbackOnError(rollbackOnOpError);
            // Runs on every path, including the rethrow, after the rollback flag has been stored
            // on the report's operation info.
            new UpdateReportGenerator().run(resultsBuilder, reportArguments);
    	}

    }

}
