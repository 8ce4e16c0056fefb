/*
 * Derives a readable name for the running command from the logging context, falling back to
 * "Unknown".
 */
package com.dradedex.liquibase.ext.util;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentUtils {

    public static String findCommandName() {
        final String defaultCommandName = "Unknown";

        Map<String, Object>  mdc = Scope.getCurrentScope().getMdcManager().getAll();
        try {
            // A missing or non-String value throws here or at equalsIgnoreCase and lands in the
            // catch, giving "Unknown". For "flow", the current step name is read from the scope
            // instead and split on spaces.
            String commandName = (String) mdc.get("liquibaseCommandName");
            if (commandName.equalsIgnoreCase("flow")) {
                String flowCommand = Scope.getCurrentScope().get("flowCurrentCommandName", String.class);
                if (flowCommand == null) {
                    return defaultCommandName;
                } else {
                    return format(flowCommand.split(" "));
                }
            } else {
                // Camel case is split into words, so "updateSql" becomes "Update Sql" after format
                // trims, capitalizes, drops empty parts and joins with spaces.
                return format(StringUtils.splitByCharacterTypeCamelCase(commandName));
            }
        } catch (Exception e) {
            return defaultCommandName;
        }
    }

    private static String format(String[] originalCommand) {
        return Arrays.stream(originalCommand).
                map(String::trim).
                map(StringUtils::capitalize).
                filter(part -> !part.isEmpty()).
                collect(Collectors.joining(" "));
    }
}
