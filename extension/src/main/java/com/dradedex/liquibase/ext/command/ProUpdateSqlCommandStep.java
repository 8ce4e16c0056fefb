/*
 * Overrides the update-SQL step so that each run writes a report. Failures are logged, unless
 * exception logging is suppressed, and then rethrown unchanged. No rollback-on-error handling
 * takes place here, so only the report argument helper is added to the dependencies.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateSqlCommandStep;

@CommandOverride(override = UpdateSqlCommandStep.class)
public class ProUpdateSqlCommandStep extends UpdateSqlCommandStep {

    @Override
    public String[][] defineCommandNames() {
        return new String[][] {COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
    	List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(ReportCommandArguments.class);
    	return deps;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    	CommandScope commandScope = resultsBuilder.getCommandScope();
        ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);

        try {
            super.run(resultsBuilder);
        } catch (Exception ex) {
            // Honors the scope-wide suppression switch, so nothing is logged here when exception
            // logging is turned off; the rethrow happens either way.
            if (!CommandScope.isSuppressExceptionLogging()) {
                Scope.getCurrentScope().getLog(getClass()).warning("Update SQL command encountered exception", ex);
            }
            throw ex;
        }
        finally {
            // The SQL report is generated after success and after failure, before any exception
            // leaves the method.
            new UpdateSqlReportGenerator().run(resultsBuilder, reportArguments);
        }

    }

}
