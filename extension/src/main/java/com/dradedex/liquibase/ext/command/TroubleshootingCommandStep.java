/*
 * Collects troubleshooting diagnostic data after a command has run, but only while troubleshooting
 * mode is enabled. The step is internal and defines no command names of its own, and its order
 * value places it after steps with lower values. run only repeats the enabled check, and all of
 * the work happens in cleanUp. cleanUp stops early when the mode is off, when the scope or command
 * is missing, when the command name is null, or when the main command is excluded. Otherwise it
 * calls TroubleshootingDataCollector, and any exception from that call becomes a logged warning
 * plus a UI message instead of escaping.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.TroubleshootingConfiguration;
import com.dradedex.liquibase.ext.util.TroubleshootingDataCollector;

import java.util.List;

import liquibase.Scope;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.command.TroubleshootingStep;
import liquibase.exception.CommandValidationException;

public class TroubleshootingCommandStep implements CleanUpCommandStep, CommandStep, TroubleshootingStep {

    public static final String[] COMMAND_NAME = {"troubleshooting"};
    
    /**
     * Commands that should not trigger troubleshooting data collection.
     */
    private static final String[] EXCLUDED_COMMANDS = {"init", "help", "version", "flow"};

    @Override
    public String[][] defineCommandNames() {
        // Returning null means this step declares no command of its own.
        return null;
    }

    @Deprecated
    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        return 10000; // go last
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {

    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        Boolean troubleshootingEnabled = TroubleshootingConfiguration.TROUBLESHOOTING_MODE_ENABLED.getCurrentValue();
        // Comparing against Boolean.TRUE treats a null setting the same as disabled.
        if (!Boolean.TRUE.equals(troubleshootingEnabled)) {
            return;
        }
    }

    @Override
    public void cleanUp(CommandResultsBuilder resultsBuilder) {
        Boolean troubleshootingEnabled = TroubleshootingConfiguration.TROUBLESHOOTING_MODE_ENABLED.getCurrentValue();
        if (!Boolean.TRUE.equals(troubleshootingEnabled)) {
            return;
        }

        CommandScope commandScope = resultsBuilder.getCommandScope();
        // A missing scope or command leaves nothing to identify, so collection is skipped without
        // a log entry.
        if (commandScope == null || commandScope.getCommand() == null) {
            return;
        }

        String[] commandName = commandScope.getCommand().getName();
        if (commandName == null) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Skipping troubleshooting data collection - command name is null"
            );
            return;
        }
        
        // Skip data collection for excluded commands
        if (shouldExcludeCommand(commandName)) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Skipping troubleshooting data collection for excluded command: " + String.join(" ", commandName)
            );
            return;
        }

        // The catch keeps a collection failure from propagating out of cleanUp, and the user sees
        // the warning through the UI as well as the log.
        try {
            Scope.getCurrentScope().getLog(getClass()).info("Collecting troubleshooting diagnostic data...");
            
            TroubleshootingDataCollector.collectAndWriteData(commandScope);
            
        } catch (Exception e) {
            // Log and print warning if data collection fails, but don't break the flow
            Scope.getCurrentScope().getLog(getClass()).warning("Failed to collect troubleshooting data: " + e.getMessage(), e);
            Scope.getCurrentScope().getUI().sendMessage("WARNING: Failed to collect troubleshooting data: " + e.getMessage());
        }
    }
    
    /**
     * Checks if the given command should be excluded from troubleshooting data collection.
     * 
     * @param commandName The command name array
     * @return true if the command should be excluded
     */
    private boolean shouldExcludeCommand(String[] commandName) {
        // Null, empty or null-first names are treated as not excluded, so the caller's own null
        // check is the only thing that stops collection for them.
        if (commandName == null || commandName.length == 0 || commandName[0] == null) {
            return false;
        }
        
        // Check the first part of the command name (main command)
        String firstCommandPart = commandName[0].toLowerCase();
        
        for (String excluded : EXCLUDED_COMMANDS) {
            if (firstCommandPart.equals(excluded)) {
                return true;
            }
        }
        
        return false;
    }


    @Override
    public List<Class<?>> requiredDependencies() {
        // Declares no required or provided dependencies, here and in providedDependencies.
        return null;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return null;
    }

    @Override
    public boolean isInternal() {
        // Marked internal, so it runs alongside other commands rather than as a command a user
        // picks.
        return true;
    }
}
