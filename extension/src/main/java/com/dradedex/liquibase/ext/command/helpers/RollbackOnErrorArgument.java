package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractHelperCommandStep;

/**
 * Defines --rollback-on-error on the update commands and provides its value (a Boolean)
 * under this class as the dependency key.
 */
public class RollbackOnErrorArgument extends AbstractHelperCommandStep {

    public static final String[] COMMAND_NAME = {"rollbackOnErrorArgument"};

    public static final CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        ROLLBACK_ON_ERROR = builder.argument("rollbackOnError", Boolean.class).defaultValue(false)
                .description(ProStringUtil.markWithPro("If set to true and any changeset in a deployment fails, "
                        + "then the update operation stops, and liquibase attempts to rollback all changesets "
                        + "just deployed.")).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(RollbackOnErrorArgument.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        commandScope.provideDependency(RollbackOnErrorArgument.class, commandScope.getArgumentValue(ROLLBACK_ON_ERROR));
    }
}
