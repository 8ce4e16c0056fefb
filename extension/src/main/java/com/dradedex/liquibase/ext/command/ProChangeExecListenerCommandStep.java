package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;

import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.core.helpers.ChangeExecListenerCommandStep;

/**
 * Adds the history listener to the listener that the host builds for a command run: 4.33.0 does not load
 * change exec listeners from services.
 */
@CommandOverride(override = ChangeExecListenerCommandStep.class)
public class ProChangeExecListenerCommandStep extends ChangeExecListenerCommandStep {

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        super.run(resultsBuilder);
        Object listener = resultsBuilder.getCommandScope().getDependency(ChangeExecListener.class);
        if (listener instanceof DefaultChangeExecListener) {
            ((DefaultChangeExecListener) listener).addListener(new DatabaseChangelogHistoryChangeExecListener());
        }
    }
}
