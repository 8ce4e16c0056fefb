package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.ExitCommandAction;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowFileRoot;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.MdcKey;

/**
 * Runs a flow file: loads it with its includes and variables, then runs each stage's actions in order (a stage or
 * an action runs only when its condition holds) until an exit action or a failure, and then always the end stage.
 * The flow variables reach the commands' changelog properties. An exit action with a code other than 0 ends the
 * command with that code.
 */
public class FlowCommandStep extends AbstractFlowCommand {

    public static final String[] COMMAND_NAME = {"flow"};

    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        FLOW_FILE = builder.argument(FlowValidateCommandStep.FLOW_FILE_KEY, String.class)
                .defaultValue("liquibase.flowfile.yaml")
                .description("The path to the flow file which contains one or more 'stages' of commands to run.")
                .build();
        FLOW_FILE_STRICT_PARSING = builder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description("Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();
        FLOW_SHELL_INTERPRETER = builder.argument("flowShellInterpreter", String.class)
                .description("The default interpreter used to execute shell commands.")
                .build();
        FLOW_SHELL_KEEP_TEMP_FILES = builder.argument("flowShellKeepTempFiles", Boolean.class)
                .defaultValue(false)
                .description("Do not delete temporary files created by the shell command execution")
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription(ProStringUtil.markWithPro(
                "Run a series of commands contained in one or more stages, as configured in a liquibase flow-file."));
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        ConfiguredValue<String> flowFileConfig = commandScope.getConfiguredValue(FLOW_FILE);
        String flowFileArg = flowFileConfig.getValue();
        Map<String, Object> shellValues = new HashMap<>();
        shellValues.put(FLOW_SHELL_INTERPRETER.getName(), commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER));
        shellValues.put(FLOW_SHELL_KEEP_TEMP_FILES.getName(), commandScope.getArgumentValue(FLOW_SHELL_KEEP_TEMP_FILES));
        Scope.child(shellValues, () -> {
            FlowFileLoad flowFileLoad;
            try {
                flowFileLoad = loadFlowFileContents(flowFileArg, flowFileConfig.wasDefaultValueUsed(),
                        !commandScope.getArgumentValue(FLOW_FILE_STRICT_PARSING),
                        Scope.getCurrentScope().get(FlowValidateCommandStep.FLOW_FILE_INHERITED_VARIABLES, Map.class));
            } catch (IOException e) {
                throw new CommandValidationException(String.format("Error opening file '%s': %s", flowFileArg, e.getMessage()), e);
            }
            if (flowFileLoad != null) {
                runFlowFile(flowFileArg, flowFileLoad, resultsBuilder);
            }
        });
    }

    private void runFlowFile(String flowFileArg, FlowFileLoad flowFileLoad, CommandResultsBuilder resultsBuilder) throws Exception {
        FlowFile flowFile = flowFileLoad.flowFile;
        List<Stage> stages = new ArrayList<>(flowFile.getStages().values());
        stages.add(flowFile.getEndStage());
        for (Stage stage : stages) {
            for (Action action : stage == null ? Collections.<Action>emptyList() : stage.getActions()) {
                action.validate(flowFileArg);
            }
        }
        Scope.getCurrentScope().addMdcValue(MdcKey.FLOW_FILE_ROOT,
                new FlowFileRoot(flowFileArg, flowFileLoad, flowFile.getStages(), flowFile.getEndStage()));
        Exception failure = null;
        try {
            for (Map.Entry<String, Stage> stage : flowFile.getStages().entrySet()) {
                if (!runStage(stage.getKey(), stage.getValue(), flowFile, resultsBuilder)) {
                    break;
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        try {
            runStage(FlowValidateCommandStep.END_STAGE, flowFile.getEndStage(), flowFile, resultsBuilder);
        } catch (Exception e) {
            failure = failure == null ? e : failure;
        }
        if (failure != null) {
            throw failure;
        }
        Object exitCode = resultsBuilder.getResult(Action.EXIT_CODE);
        if (exitCode != null && (Integer) exitCode != 0) {
            throw resultsBuilder.commandFailed("Flow file '" + flowFileArg + "' exited with code " + exitCode, (Integer) exitCode);
        }
    }

    /**
     * @return false when an exit action ended the flow
     */
    private boolean runStage(String stageName, Stage stage, FlowFile flowFile, CommandResultsBuilder resultsBuilder) throws Exception {
        if (stage == null || (stage.getCondition() != null && !stage.getCondition().evaluate())) {
            return true;
        }
        LinkedHashMap<String, Object> allVariables = flowFile.getAllVariables();
        allVariables.putAll(stage.getVariables());
        Map<String, Object> variables = FlowVariableExpander.expandVariables(allVariables, allVariables);
        Map<String, Object> javaProperties = new HashMap<>();
        Map<?, ?> existing = Scope.getCurrentScope().get("javaProperties", Map.class);
        if (existing != null) {
            existing.forEach((key, value) -> javaProperties.put(String.valueOf(key), value));
        }
        variables.forEach(javaProperties::putIfAbsent);
        Map<String, Object> scopeValues = LiquibaseCommandAction.toScopeValues(stage.getGlobalArgs());
        scopeValues.put(FlowValidateCommandStep.FLOW_FILE_INHERITED_VARIABLES, variables);
        scopeValues.put("javaProperties", new HashMap<>(javaProperties));
        return Scope.child(scopeValues, () -> {
            for (Action action : stage.getActions()) {
                if (action.getCondition() != null && !action.getCondition().evaluate()) {
                    continue;
                }
                Scope.getCurrentScope().getUI().sendMessage("Running stage '" + stageName + "' action " + action);
                try {
                    action.execute(resultsBuilder);
                } catch (Exception e) {
                    if (!Boolean.TRUE.equals(action.getContinueOnError())) {
                        throw e;
                    }
                    Scope.getCurrentScope().getLog(getClass()).warning("Continuing after a failed action: " + e.getMessage(), e);
                }
                if (action instanceof ExitCommandAction) {
                    Object message = resultsBuilder.getResult(Action.EXIT_MESSAGE);
                    if (message != null) {
                        Scope.getCurrentScope().getUI().sendMessage(String.valueOf(message));
                    }
                    return false;
                }
            }
            return true;
        });
    }
}
