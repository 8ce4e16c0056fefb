package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractHelperCommandStep;

/**
 * Defines the drift severity arguments of the commands that detect drift (diff, diff-changelog) and
 * provides them as {@link DriftDetectionArguments}.
 */
public class DriftDetectionCommandArguments extends AbstractHelperCommandStep {

    public static final String[] COMMAND_NAME = {"driftDetectionCommandArguments"};

    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY;
    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_MISSING;
    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_UNEXPECTED;
    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_CHANGED;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        DRIFT_SEVERITY = builder.argument("driftSeverity", Integer.class)
                .description(ProStringUtil.markWithPro("The exit code when any drift is found; enables drift detection.")).build();
        DRIFT_SEVERITY_MISSING = builder.argument("driftSeverityMissing", Integer.class)
                .description(ProStringUtil.markWithPro("The exit code when missing objects are found.")).build();
        DRIFT_SEVERITY_UNEXPECTED = builder.argument("driftSeverityUnexpected", Integer.class)
                .description(ProStringUtil.markWithPro("The exit code when unexpected objects are found.")).build();
        DRIFT_SEVERITY_CHANGED = builder.argument("driftSeverityChanged", Integer.class)
                .description(ProStringUtil.markWithPro("The exit code when changed objects are found.")).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(DriftDetectionArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        commandScope.provideDependency(DriftDetectionArguments.class, new DriftDetectionArguments(
                commandScope.getArgumentValue(DRIFT_SEVERITY),
                commandScope.getArgumentValue(DRIFT_SEVERITY_MISSING),
                commandScope.getArgumentValue(DRIFT_SEVERITY_UNEXPECTED),
                commandScope.getArgumentValue(DRIFT_SEVERITY_CHANGED)));
    }
}
