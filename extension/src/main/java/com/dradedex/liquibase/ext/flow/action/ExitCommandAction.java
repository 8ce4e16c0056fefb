package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.util.CollectionUtil;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * An {@link Action} that represents the <code>exit</code> control command.
 * <p>
 * This action allows a flow file to terminate execution explicitly, optionally
 * setting an exit code and an exit message. Unlike normal actions, the exit
 * command does not correspond to a Liquibase CLI command.
 * </p>
 *
 * <h3>Supported YAML Properties</h3>
 * <ul>
 *   <li><code>cmdArgs</code> – arguments for the exit command:
 *     <ul>
 *       <li><code>exitCode</code> – integer exit status (defaults to {@code 0})</li>
 *       <li><code>exitMessage</code> – human-readable message describing the reason for exiting</li>
 *     </ul>
 *   </li>
 * </ul>
 *
 * <h3>Validation Rules</h3>
 * <ul>
 *   <li>{@code exitCode} must be an integer if provided.</li>
 *   <li>The property {@code continueOnError} must not be set to {@code true} when using the exit command.</li>
 * </ul>
 */
public class ExitCommandAction extends Action {
    
    private Map<String, Object> cmdArgs = new HashMap<>();
    
    private static final String CMD_ARGS = "cmdArgs";
    
    /**
     * Returns the command arguments, including optional {@code exitCode} and {@code exitMessage}.
     *
     * @return map of exit command arguments
     */
    public Map<String, Object> getCmdArgs() {
        return cmdArgs;
    }
    
    /**
     * Generates a string representation of the exit action. When verbose mode
     * is enabled, performs a full reflection-based string representation;
     * otherwise, returns a concise summary.
     *
     * @return string representation of this action
     */
    @Override
    public String toString() {
        if (Boolean.TRUE.equals(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue())) {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        }
        return String.format("'%s' %s", getType(), getCommand());
    }

    /**
     * Sets the command arguments for this exit action.
     *
     * @param cmdArgs arguments map (may include {@code exitCode} and {@code exitMessage})
     */
    public void setCmdArgs(Map<String, Object> cmdArgs) {
        this.cmdArgs = cmdArgs;
    }
    
    /**
     * Returns the command name for this action ({@code "exit"}).
     *
     * @return command name
     */
    @Override
    public String getCommand() {
        return "exit";
    }
    
    
    /**
     * Returns the type of this action ({@code "control"}).
     *
     * @return type string
     */
    @Override
    public String getType() {
        return "control";
    }
    
    /**
     * Builds an {@link ExitCommandAction} from a YAML action definition.
     * <p>
     * Variable expansion is applied to the {@code cmdArgs} property.
     * </p>
     *
     * @param action            YAML action definition
     * @param flowFileVariables variables available in the flow file
     * @return configured {@link ExitCommandAction}
     */
    @Override
    public Action fromAction(Map<String, Object> action, Map<String, Object> flowFileVariables) {
        ExitCommandAction exitCommandAction = new ExitCommandAction();
        exitCommandAction.setCmdArgs(FlowVariableExpander.expandVariables((Map) action.get(CMD_ARGS), flowFileVariables));
        return exitCommandAction;
    }
    
    /**
     * Performs validation of the exit action configuration.
     *
     * @param fileName name of the flow file being validated
     * @throws CommandExecutionException if validation fails
     */
    @Override
    public void validate(String fileName) throws CommandExecutionException {
        // Return early if no cmdArgs are specified
        if (cmdArgs == null || cmdArgs.isEmpty()) {
            return;
        }
        
        String exitStatusKey = CollectionUtil.findKeyInMapIgnoreCase(EXIT_CODE, this.cmdArgs);
        
        Boolean continueOnError = this.getContinueOnError();
        if (Boolean.TRUE.equals(continueOnError)) {
            throw new CommandValidationException("Cannot set 'continueOnError' to true when using the exit command.");
        }
        
        this.validateExitStatus(exitStatusKey);
        
    }
    
    private int validateExitStatus(String exitStatusKey) throws CommandExecutionException {
        int exitStatusValue = 0;
        String actualValue = null;
        try {
            if (exitStatusKey != null) {
                actualValue = (String) this.cmdArgs.get(exitStatusKey);
                exitStatusValue = Integer.parseInt(actualValue);
            }
        } catch (NumberFormatException nfe) {
            throw new CommandExecutionException("Invalid integer for 'exitCode': " + actualValue, nfe);
        }
        
        return exitStatusValue;
    }
    
    /**
     * Executes the exit action. This adds result metadata including
     * {@code exitCode} and optionally {@code exitMessage}.
     *
     * @param resultsBuilder collector for exit results
     * @throws CommandExecutionException if execution fails
     */
    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        Scope.getCurrentScope().getLog(ExitCommandAction.class).info("Executing exit command");

        if (cmdArgs == null || cmdArgs.isEmpty()) {
            resultsBuilder.addResult(EXIT_CODE, 0);
            return;
        }

        String exitStatusKey = CollectionUtil.findKeyInMapIgnoreCase(EXIT_CODE, this.cmdArgs);

        String messageKey = CollectionUtil.findKeyInMapIgnoreCase(EXIT_MESSAGE, this.cmdArgs);

        if (exitStatusKey != null) {
            int exitStatusValue = this.validateExitStatus(exitStatusKey);
            resultsBuilder.addResult(EXIT_CODE, exitStatusValue);
        } else {
            resultsBuilder.addResult(EXIT_CODE, 0);
        }


        if (messageKey != null) {
                String message = (String) this.cmdArgs.get(messageKey);
                resultsBuilder.addResult(EXIT_MESSAGE, message);
        }
    }

}
