package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;

import lombok.Getter;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * An {@link Action} that runs a Liquibase command ({@code type: liquibase}) with its {@code cmdArgs} and
 * {@code globalArgs}.
 */
@Getter
public class LiquibaseCommandAction extends Action {

    private String command;

    private Map<String, Object> cmdArgs = new LinkedHashMap<>();

    private Map<String, Object> globalArgs = new LinkedHashMap<>();

    @Override
    public String getType() {
        return "liquibase";
    }

    @Override
    public Action fromAction(Map<String, Object> action, Map<String, Object> flowFileVariables) {
        LiquibaseCommandAction commandAction = new LiquibaseCommandAction();
        Map<String, Object> expanded = FlowVariableExpander.expandVariables(action, flowFileVariables);
        commandAction.command = (String) expanded.get("command");
        if (expanded.get("cmdArgs") instanceof Map) {
            commandAction.cmdArgs = (Map<String, Object>) expanded.get("cmdArgs");
        }
        if (expanded.get("globalArgs") instanceof Map) {
            commandAction.globalArgs = (Map<String, Object>) expanded.get("globalArgs");
        }
        addUserMetadata((Map<String, Object>) expanded.get("userMetadata"), commandAction);
        return commandAction;
    }

    @Override
    public void validate(String fileName) throws CommandExecutionException {
        if (command == null || command.trim().isEmpty()) {
            throw new CommandExecutionException("No command given in flow file " + fileName);
        }
        try {
            CommandDefinition definition = getDefinition(command);
            for (String argument : cmdArgs.keySet()) {
                findArgument(definition, argument);
            }
        } catch (IllegalArgumentException e) {
            throw new CommandExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        CommandScope commandScope;
        try {
            CommandDefinition definition = getDefinition(command);
            commandScope = new CommandScope(definition.getName());
            for (Map.Entry<String, Object> argument : cmdArgs.entrySet()) {
                commandScope.addArgumentValue(findArgument(definition, argument.getKey()).getName(), argument.getValue());
            }
        } catch (IllegalArgumentException e) {
            throw new CommandExecutionException(e.getMessage(), e);
        }
        if (resultsBuilder.getOutputStream() != null) {
            commandScope.setOutput(resultsBuilder.getOutputStream());
        }
        try {
            Scope.child(toScopeValues(globalArgs), commandScope::execute);
        } catch (CommandExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandExecutionException(e);
        }
    }

    /**
     * The names of the command as the host defines it, given in any case and with spaces or dashes.
     */
    public static String[] getActualCommandName(String command) {
        return getDefinition(command).getName();
    }

    /**
     * Global arguments ({@code outputFile}, {@code logLevel}...) as scope values under their configuration keys.
     */
    public static Map<String, Object> toScopeValues(Map<String, Object> globalArgs) {
        Map<String, Object> values = new HashMap<>();
        if (globalArgs == null) {
            return values;
        }
        LiquibaseConfiguration configuration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        globalArgs.forEach((name, value) -> {
            String key = configuration.getRegisteredDefinitions(true).stream().map(ConfigurationDefinition::getKey)
                    .filter(k -> normalize(k).equals(normalize("liquibase." + name)))
                    .findFirst().orElse("liquibase." + name);
            values.put(key, value);
        });
        return values;
    }

    private static CommandDefinition getDefinition(String command) {
        String wanted = normalize(command);
        return Scope.getCurrentScope().getSingleton(CommandFactory.class).getCommands(true).stream()
                .filter(definition -> normalize(String.join("", definition.getName())).equals(wanted))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown command '" + command + "'"));
    }

    private static CommandArgumentDefinition<?> findArgument(CommandDefinition definition, String argument) {
        return definition.getArguments().values().stream()
                .filter(definitionArgument -> normalize(definitionArgument.getName()).equals(normalize(argument)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown argument '" + argument + "' for command '"
                        + String.join(" ", definition.getName()) + "'"));
    }

    private static String normalize(String name) {
        return name == null ? "" : name.replaceAll("[\\s_-]", "").toLowerCase();
    }

    @Override
    public String toString() {
        if (Boolean.TRUE.equals(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue())) {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        }
        return String.format("'%s' %s", getType(), getCommand());
    }
}
