package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.FlowShellCommandChange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.UnexpectedLiquibaseException;

/**
 * Expands {@code ${name}} in flow file values from the flow variables (then from the Liquibase configuration,
 * e.g. environment variables; a value that names other variables is expanded in turn), and {@code $(command)} in variable values with the output of the shell command.
 * Values come back as text; maps are expanded in depth. Inside a scope with {@code QUOTE_REPLACEMENT} set, a
 * replaced variable is put in single quotes (conditions).
 */
public class FlowVariableExpander {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^${}]+)}");

    private static final Pattern SHELL_COMMAND = Pattern.compile("\\$\\((.+?)\\)");

    private FlowVariableExpander() {
    }

    public static Map<String, Object> expandVariables(Map<String, Object> values, Map<String, Object> variables) {
        if (values == null) {
            return null;
        }
        boolean quote = Boolean.TRUE.equals(Scope.getCurrentScope().get("QUOTE_REPLACEMENT", Boolean.class));
        Map<String, Object> expanded = new LinkedHashMap<>();
        values.forEach((key, value) -> expanded.put(key, expand(value, variables, quote, 0)));
        return expanded;
    }

    public static Map<String, Object> execShellCommandsToExpand(Map<String, Object> values) {
        if (values == null) {
            return null;
        }
        Map<String, Object> expanded = new LinkedHashMap<>();
        values.forEach((key, value) -> expanded.put(key, value instanceof String ? runShellCommands((String) value) : value));
        return expanded;
    }

    private static Object expand(Object value, Map<String, Object> variables, boolean quote, int depth) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return expandVariables((Map<String, Object>) value, variables);
        }
        Matcher matcher = VARIABLE.matcher(String.valueOf(value));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object replacement = lookup(matcher.group(1).trim(), variables);
            if (replacement instanceof String && ((String) replacement).contains("${") && depth < 10) {
                replacement = expand(replacement, variables, false, depth + 1);
            }
            String text = replacement == null ? matcher.group() : (quote ? "'" + replacement + "'" : String.valueOf(replacement));
            matcher.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static Object lookup(String name, Map<String, Object> variables) {
        if (variables != null && variables.containsKey(name)) {
            return variables.get(name);
        }
        return Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class)
                .getCurrentConfiguredValue(null, null, name).getValue();
    }

    private static String runShellCommands(String value) {
        Matcher matcher = SHELL_COMMAND.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            FlowShellCommandChange change = new FlowShellCommandChange();
            change.setExecutable("sh");
            change.addArg("-c");
            change.addArg(matcher.group(1));
            change.createShellCommandArray();
            try {
                change.executeShellCommand();
            } catch (Exception e) {
                throw new UnexpectedLiquibaseException("Unable to run '" + matcher.group(1) + "': " + e.getMessage(), e);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(change.getStdout().trim()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
