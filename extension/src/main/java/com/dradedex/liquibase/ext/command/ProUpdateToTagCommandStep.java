/*
 * Overrides the update-to-tag step. The base step runs, any exception is handed to
 * InternalRollbackOnErrorCommandStep with the database, the change listener and the
 * rollback-on-error flag, and a tag-aware report is generated in every case. The finally block
 * puts the tag argument and the rollback flag onto the shared updateReport result before the
 * report generator reads it. getOrder returns a fixed order for this step wherever the base step
 * applies or the command name matches.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateToTagCommandStep;
import liquibase.database.Database;
import liquibase.report.UpdateReportParameters;

@CommandOverride(override = UpdateToTagCommandStep.class)
public class ProUpdateToTagCommandStep extends UpdateToTagCommandStep {

    @Override
    public String[][] defineCommandNames() {
        return new String[][] {COMMAND_NAME};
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
			// Unlike the plain update override, this path neither logs nor switches strict mode
			// off, and the exception is not rethrown here.
			InternalRollbackOnErrorCommandStep.executeCommand(
					(Database) commandScope.getDependency(Database.class),
					(DefaultChangeExecListener) resultsBuilder.getResult("defaultChangeExecListener"), ex, rollbackOnOpError,
					(UpdateReportParameters) resultsBuilder.getResult("updateReport"));
		}
		finally {
			UpdateReportParameters updateReportParameters = (UpdateReportParameters) resultsBuilder.getResult("updateReport");
			// The tag comes from the command arguments rather than from the run's results, so it
			// is set on the report even when the base run threw.
			String tagValue = commandScope.getArgumentValue(TAG_ARG);
			updateReportParameters.setTag(tagValue);
            updateReportParameters.getOperationInfo().setRollbackOnError(rollbackOnOpError);
			// Generated last, after the tag and the rollback flag are in place, on success and
			// failure alike.
			new UpdateToTagReportGenerator().run(resultsBuilder, reportArguments);
		}

    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
    	// The base order is computed first. A non-negative base value or a matching first command
    	// name leads to 1100; otherwise the base value, which is then negative, is returned
    	// unchanged.
    	int superOrder = super.getOrder(commandDefinition);
    	// Take over whenever the base step applies or the command is update-to-tag
    	if (superOrder >= 0 || commandDefinition.getName()[0].equals(COMMAND_NAME[0])) {
    		return 1100;
    	} else {
    		return superOrder;
    	}
    }

}
