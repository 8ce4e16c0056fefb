package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * An {@link Action} that runs a shell command ({@code type: shell}) through {@link FlowShellCommandChange}: the
 * command is written to a temporary file that the interpreter ({@code flowShellInterpreter}, default {@code sh})
 * runs; the file is deleted unless {@code flowShellKeepTempFiles} is set.
 */
public class ShellCommandAction extends Action {

    private String command;

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public String getType() {
        return "shell";
    }

    @Override
    public Action fromAction(Map<String, Object> action, Map<String, Object> flowFileVariables) {
        ShellCommandAction shellAction = new ShellCommandAction();
        Map<String, Object> expanded = FlowVariableExpander.expandVariables(action, flowFileVariables);
        shellAction.command = (String) expanded.get("command");
        addUserMetadata((Map<String, Object>) expanded.get("userMetadata"), shellAction);
        return shellAction;
    }

    @Override
    public void validate(String fileName) throws CommandExecutionException {
        if (StringUtil.isEmpty(StringUtil.trimToNull(command))) {
            throw new CommandExecutionException("No shell command given in flow file " + fileName);
        }
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        String interpreter = StringUtil.trimToNull(Scope.getCurrentScope().get("flowShellInterpreter", String.class));
        Path script = null;
        try {
            script = Files.createTempFile("liquibase-flow-", ".sh");
            Files.write(script, command.getBytes(StandardCharsets.UTF_8));
            FlowShellCommandChange change = new FlowShellCommandChange();
            String[] executable = (interpreter == null ? "sh" : interpreter).split("\\s+");
            change.setExecutable(executable[0]);
            for (int i = 1; i < executable.length; i++) {
                change.addArg(executable[i]);
            }
            change.addArg(script.toString());
            change.createShellCommandArray();
            change.executeShellCommand();
        } catch (Exception e) {
            throw new CommandExecutionException(e.getMessage(), e);
        } finally {
            if (script != null && !Boolean.TRUE.equals(Scope.getCurrentScope().get("flowShellKeepTempFiles", Boolean.class))) {
                script.toFile().delete();
            }
        }
    }

    @Override
    public String toString() {
        if (Boolean.TRUE.equals(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue())) {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        }
        return String.format("'%s' %s", getType(), getCommand());
    }
}
