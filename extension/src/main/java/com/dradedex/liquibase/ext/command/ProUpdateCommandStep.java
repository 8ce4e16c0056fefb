/*
 * Replaces the core update step so that a failed update is handed to
 * InternalRollbackOnErrorCommandStep along with the database, the change listener, the failure and
 * the rollback-on-error flag, and so that an update report is written whether the run succeeds or
 * fails. The rollback flag and the report arguments are read from the command scope before the
 * base update runs, because both the catch and the finally blocks need them.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCommandStep;
import liquibase.database.Database;
import liquibase.report.UpdateReportParameters;

@CommandOverride(override = UpdateCommandStep.class)
public class ProUpdateCommandStep extends UpdateCommandStep {

    @Override
    public String[][] defineCommandNames() {
        // Registers under the base step's own command name, so this class answers to the same
        // command it overrides.
        return new String[][] {COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
    	// Copies the base dependencies and appends the two argument helpers, so the command scope
    	// resolves them before run fetches them with getDependency.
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
            // The caught exception is not rethrown in this method; whether the command still ends
            // in failure is left to executeCommand.
            if (!CommandScope.isSuppressExceptionLogging()) {
                Scope.getCurrentScope().getLog(getClass()).warning("Update command encountered exception", ex);
            }
            // The rollback runs in a child scope only when strict mode is on; otherwise it runs
            // directly in the current scope.
            if (Boolean.TRUE.equals(GlobalConfiguration.STRICT.getCurrentValue())) {
            	/*
            	 * Run the rollback in a child scope with "liquibase.strict" set to false;
            	 * the previous value applies again once the child scope ends.
            	 */
            	Map<String, Object> scopeValues = new HashMap<>();
            	scopeValues.put(GlobalConfiguration.STRICT.getKey(), Boolean.FALSE);
            	Scope.child(scopeValues, () -> {
            		InternalRollbackOnErrorCommandStep.executeCommand(
            				(Database) commandScope.getDependency(Database.class),
            				(DefaultChangeExecListener) resultsBuilder.getResult("defaultChangeExecListener"), ex, rollbackOnOpError,
            				(UpdateReportParameters) resultsBuilder.getResult("updateReport"));
            	});
            } else {
            	// Same call as the strict branch, made without changing any scope values.
            	InternalRollbackOnErrorCommandStep.executeCommand(
            			(Database) commandScope.getDependency(Database.class),
            			(DefaultChangeExecListener) resultsBuilder.getResult("defaultChangeExecListener"), ex, rollbackOnOpError,
            			(UpdateReportParameters) resultsBuilder.getResult("updateReport"));
            }
		} 
        finally {
            ((UpdateReportParameters) resultsBuilder.getResult("updateReport")).getOperationInfo().setRollbackOnError(rollbackOnOpError);
            // Runs after success or failure alike, after the rollback flag has been copied onto
            // the report's operation info so the generated report carries it.
            new UpdateReportGenerator().run(resultsBuilder, reportArguments);
    	}

    }

}
