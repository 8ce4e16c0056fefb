/*
 * Validates a flow file without running it: the file is loaded from a path, or taken as a ready
 * FlowFile object, and then every action in every stage and in the end stage is validated. run
 * loads the file in a child scope, then validates the stages in a second child scope that carries
 * the shell interpreter and temp-file settings. validateStage passes each stage's actions to
 * validateActions, which groups failures by stage name and by each action's text.
 * addNestedFilesToMap records other flow files named by nested "flow" actions.
 * outputValidationErrors turns the collected failures into one CommandValidationException. On
 * success the results hold a validated flag and the FlowFileLoad.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.resource.Resource;

public class FlowValidateCommandStep extends AbstractFlowCommand {
    public static final String[] COMMAND_NAME = { "flow", "validate" };

    public final static CommandArgumentDefinition<String> FLOW_FILE;
    public final static CommandArgumentDefinition<String> FLOW_INTEGRATION;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;
    /**
     * Defaults to true; run passes the negation of this value to the loader.
     */
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    /**
     * Hidden. run rejects it when flowFile is also given explicitly, but it may be combined with
     * flowFile's default value.
     */
    public static final CommandArgumentDefinition<FlowFile> FLOW_FILE_DTO;

    public static final String VALIDATED_KEY = "validated";
    public static final String FLOW_FILE_KEY = "flowFile";
    /**
     * Despite its name, this result key holds the whole FlowFileLoad object rather than a path
     * string.
     */
    public static final String FLOW_FILE_LOAD_KEY = "flowFilePath";
    /**
     * Serves two roles: the key under which end-stage errors are reported, and the stage name that
     * triggers a warning when a user defines it under 'stages:'.
     */
    public static final String END_STAGE = "endStage";

    /**
     * Scope key whose Map value is handed to the loader as variables inherited from the enclosing
     * scope.
     */
    public static final String FLOW_FILE_INHERITED_VARIABLES = "flowFileInheritedVariables";

    /**
     * outputValidationErrors appends this text once, after all the error lines.
     */
    public static final String VALIDATION_PLEASE_REVIEW_LINK = "Please review for errors. Learn more at https://docs.liquibase.com/commands/flow/flow.html";

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // The default file name lets run tell an explicit flowFile from an unset one through
        // wasDefaultValueUsed.
        FLOW_FILE = builder.argument(FLOW_FILE_KEY, String.class)
                .defaultValue("liquibase.flowfile.yaml")
                .description(
                        "The path to the configuration yaml file which contains one or more 'stages' of commands to be"
                                +
                                " executed in a liquibase flow operation. Defaults to yaml file named \""
                                + "liquibase.flowfile.yaml" + "\" in the current working directory.")
                .build();

        FLOW_INTEGRATION = builder.argument("flowIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is executing flow")
                .build();

        FLOW_FILE_STRICT_PARSING = builder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description(
                        "Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();

        FLOW_SHELL_INTERPRETER = builder.argument("flowShellInterpreter", String.class)
                .description("The default interpreter used to execute shell commands.")
                .build();

        FLOW_SHELL_KEEP_TEMP_FILES = builder.argument("flowShellKeepTempFiles", Boolean.class)
                .defaultValue(false)
                .description("Do not delete temporary files created by the shell command execution")
                .build();

        FLOW_FILE_DTO = builder.argument("flowFileDTO", FlowFile.class)
                .description("An already loaded FlowFile object")
                .hidden()
                .build();
    }

    /**
     * Validates each action in turn and never stops early, so a single run reports every failing
     * action. Failures are grouped under the action's toString text in stageValidationErrors.
     */
    private void validateActions(List<Action> actions, Map<String, List<Exception>> stageValidationErrors,
            String flowFileArg) {
        for (Action action : actions) {
            Logger liquibaseLogger = Logger.getLogger("liquibase");
            // Saved before each action because validating an action may change the "liquibase"
            // logger level. The finally block restores it, so one action's change cannot reach the
            // next.
            Level originalLogLevel = liquibaseLogger.getLevel();
            try {
                action.validate(flowFileArg);
            } catch (CommandExecutionException e) {
                // Actions with identical toString text share one list, so two equal actions in the
                // same stage give one entry holding two exceptions.
                if (stageValidationErrors.containsKey(action.toString())) {
                    stageValidationErrors.get(action.toString()).add(e);
                } else {
                    List<Exception> exceptions = new ArrayList<>();
                    exceptions.add(e);
                    stageValidationErrors.put(action.toString(), exceptions);
                }
            } finally {
                // ensure that the liquibase log level has been reset after each step validation
                liquibaseLogger.setLevel(originalLogLevel);
            }
        }
    }

    /**
     * A stage is stored in validationErrors only when at least one of its actions failed. Nested
     * flow files are recorded whether or not validation failed.
     */
    private void validateStage(Stage stage, String stageName,
            LinkedHashMap<String, Map<String, List<Exception>>> validationErrors, FlowFileLoad flowFileLoad,
            String flowFileArg, boolean userDefinedStageName) {
        // Skipped when null; this case arises for a flow file that has no end stage.
        if (stage == null) {
            return;
        }
        Map<String, List<Exception>> stageValidationErrors = new LinkedHashMap<>();
        // Warns only for a stage named "endStage" (any case) that the user wrote under 'stages:'.
        // The real end stage is passed with userDefinedStageName false and gets no warning.
        if (isEndStage(stageName, userDefinedStageName)) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: The stage named '" + stageName +
                    "' will not be guaranteed to execute by Liquibase Flow because it falls under the 'stages:' " +
                    "object in the flow file. To guarantee execution of this stage, " +
                    "it should be not be indented.");
        }
        validateActions(stage.getActions(), stageValidationErrors, flowFileArg);
        if (!stageValidationErrors.isEmpty()) {
            validationErrors.put(stageName, stageValidationErrors);
        }
        // Runs after validation, so a nested flow action is recorded even if it also failed to
        // validate.
        stage.getActions().forEach(action -> addNestedFilesToMap(stageName, flowFileLoad, flowFileArg, action));
    }

    /**
     * Handles only actions whose command is "flow". It reads their flow file argument and records
     * it against the stage name unless it resolves to the same resource as the current file.
     */
    private void addNestedFilesToMap(String stageName, FlowFileLoad flowFileLoad, String flowFileArg, Action action) {
        if (!isFlowCommand(action)) {
            return;
        }
        Map<String, Object> cmdArgs = ((LiquibaseCommandAction) action).getCmdArgs();
        // Hyphens are removed and the map ignores case, so "flow-file", "FLOWFILE" and "flowFile"
        // all find the value under FLOW_FILE_KEY. For example, "flow-file" becomes "flowfile",
        // which matches "flowFile".
        TreeMap<String, Object> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Object> entry : cmdArgs.entrySet()) {
            treeMap.put(entry.getKey().replace("-", ""), entry.getValue());
        }
        String flowFileName = (String) treeMap.get(FLOW_FILE_KEY);
        try {
            // get resource from relative flow file path and absolute flow file path to check if it's parent
            Resource resource = FlowFileHelper.determineResource(flowFileName);
            Resource parentResource = FlowFileHelper.determineResource(flowFileArg);
            // Comparing resolved URIs rather than raw strings means a relative and an absolute
            // path to the same file count as the parent and are not recorded.
            if (isNotParent(resource, parentResource)) {
                // Created on first use. LinkedHashMap keeps the files in the order they were first
                // met; a later stage naming the same file replaces the stage name but keeps the
                // file's position.
                if (flowFileLoad.nestedFlowFiles == null) {
                    flowFileLoad.nestedFlowFiles = new LinkedHashMap<>();
                }
                flowFileLoad.nestedFlowFiles.put(flowFileName, stageName);
            }
        } catch (IOException e) {
            // If either path cannot be resolved, that nested file is left out and validation goes
            // on.
            return;
        }
    }

    /**
     * Returns false when there is no parent resource or the two URIs are equal ignoring case;
     * otherwise returns true.
     */
    private boolean isNotParent(Resource resource, Resource parentResource) {
        if (parentResource == null || parentResource.getUri().toString()
                .equalsIgnoreCase(resource.getUri().toString())) {
            return false;
        }

        return true;
    }

    private boolean isFlowCommand(Action action) {
        String command = action.getCommand();
        if (command != null && command.equalsIgnoreCase("flow")) {
            return true;
        }
        return false;
    }

    private boolean isEndStage(String stageName, boolean userDefinedStageName) {
        if (userDefinedStageName && stageName.equalsIgnoreCase(END_STAGE)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the map is empty. Otherwise it writes one line per exception, "Invalid
     * command in stage: <stage>: <action>: <exception>", in stage order with endStage last, and
     * then throws.
     */
    private void outputValidationErrors(LinkedHashMap<String, Map<String, List<Exception>>> validationErrors,
            StringBuilder errorsString) throws CommandValidationException {
        if (!validationErrors.isEmpty()) {
            for (Map.Entry<String, Map<String, List<Exception>>> validationErrorEntry : validationErrors.entrySet()) {
                Map<String, List<Exception>> actionValidationErrors = validationErrorEntry.getValue();
                String stageName = validationErrorEntry.getKey();
                for (Map.Entry<String, List<Exception>> actionValidationError : actionValidationErrors.entrySet()) {
                    for (Exception value : actionValidationError.getValue()) {
                        String key = actionValidationError.getKey();
                        errorsString.append("Invalid command in stage: ");
                        errorsString.append(stageName);
                        errorsString.append(": ");
                        errorsString.append(key);
                        errorsString.append(": ");
                        errorsString.append(value);
                        errorsString.append(System.lineSeparator());
                    }
                }
            }
            // Skips the reference text when an exception message already contains it, so it
            // appears only once.
            if (!errorsString.toString().contains(VALIDATION_PLEASE_REVIEW_LINK)) {
                errorsString.append(System.lineSeparator());
                errorsString.append(VALIDATION_PLEASE_REVIEW_LINK);
            }
            throw new CommandValidationException(errorsString.toString());
        }
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        final ConfiguredValue<String> flowFileConfig = commandScope.getConfiguredValue(FLOW_FILE);
        final ConfiguredValue<FlowFile> passedInFlowFileObject = commandScope.getConfiguredValue(FLOW_FILE_DTO);

        // A non-default flowFile together with a FlowFile object is ambiguous, so it is refused.
        // The default value together with an object is allowed, and the object wins.
        if (passedInFlowFileObject.getValue() != null && flowFileConfig.getValue() != null &&
                !flowFileConfig.wasDefaultValueUsed()) {
            throw new IllegalArgumentException("You can only pass in 1 of 'flowFile' and 'flowFileDTO'");
        }

        FlowFile flowFile;
        FlowFileLoad flowFileLoad;
        String flowFileArg = null;
        // The lambdas below can only capture effectively final variables, so values they read or
        // set are held in AtomicReferences.
        AtomicReference<String> flowFileArgRef = new AtomicReference<String>(flowFileConfig.getValue());
        try {
            if (passedInFlowFileObject.getValue() != null) {
                flowFile = passedInFlowFileObject.getValue();
                flowFileLoad = new FlowFileLoad();
                flowFileLoad.flowFile = flowFile;
            } else {
                // Set only on the path branch; with a FlowFile object it stays null, which selects
                // the object wording in the messages below.
                flowFileArg = flowFileArgRef.get();
                final AtomicReference<FlowFileLoad> flowFileLoadRef = new AtomicReference<>();
                final AtomicReference<FlowFile> flowFileRef = new AtomicReference<>();
                Map<String, Object> scopedValues = new HashMap<>();
                scopedValues.put(FLOW_SHELL_INTERPRETER.getName(),
                        commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER));
                scopedValues.put(FLOW_SHELL_KEEP_TEMP_FILES.getName(),
                        commandScope.getArgumentValue(FLOW_SHELL_KEEP_TEMP_FILES));
                // Loading runs in a child scope that carries the shell settings, and it reads the
                // inherited-variables map from that scope.
                Scope.child(scopedValues, () -> {
                    Map<String, Object> sharedMap = Scope.getCurrentScope()
                            .get(FLOW_FILE_INHERITED_VARIABLES, Map.class);
                    // The second argument tells the loader whether the path was the default. The
                    // third is the negated strict-parsing flag.
                    flowFileLoadRef.set(loadFlowFileContents(flowFileArgRef.get(), flowFileConfig.wasDefaultValueUsed(),
                            !commandScope.getArgumentValue(FLOW_FILE_STRICT_PARSING), sharedMap));
                    flowFileRef.set(flowFileLoadRef.get() != null ? flowFileLoadRef.get().flowFile : null);
                });
                flowFile = flowFileRef.get();
                flowFileLoad = flowFileLoadRef.get();
            }

            // A failed load that returns no FlowFile is reported as validated=false instead of an
            // exception, and no FlowFileLoad is added.
            if (flowFile == null) {
                resultsBuilder.addResult(VALIDATED_KEY, Boolean.FALSE);
                return;
            }

            LinkedHashMap<String, Map<String, List<Exception>>> validationErrors = new LinkedHashMap<>();

            Map<String, Object> scopedValues = new HashMap<>();
            scopedValues.put(FLOW_SHELL_INTERPRETER.getName(), commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER));
            scopedValues.put(FLOW_SHELL_KEEP_TEMP_FILES.getName(),
                    commandScope.getArgumentValue(FLOW_SHELL_KEEP_TEMP_FILES));
            // The shell settings are put into scope again because the loading scope has ended by
            // now. Stages are validated in map order, then the end stage, so errors are reported
            // in that order.
            Scope.child(scopedValues, () -> {
                for (Map.Entry<String, Stage> stageEntry : flowFile.getStages().entrySet()) {
                    Stage stage = stageEntry.getValue();
                    String stageName = stageEntry.getKey();
                    validateStage(stage, stageName, validationErrors, flowFileLoad, flowFileArgRef.get(), true);
                }

                validateStage(flowFile.getEndStage(), END_STAGE, validationErrors, flowFileLoad, flowFileArgRef.get(),
                        false);
            });

            // The header names either a file or an object, depending on where the FlowFile came
            // from.
            StringBuilder errorsString = passedInFlowFileObject.getValue() == null
                    ? new StringBuilder(String.format("ERROR: Flow file failed validation checks.%n"))
                    : new StringBuilder(String.format("ERROR: Flow file object failed validation checks.%n"));

            // Throws when any errors were collected, so the success message and results below are
            // reached only for a valid flow file.
            outputValidationErrors(validationErrors, errorsString);

        } catch (IOException e) {
            // Wraps load I/O failures with the path argument in the message.
            throw new CommandValidationException(
                    String.format("Error opening file '%s': %s", flowFileArg, e.getMessage()), e);
        }

        if (flowFileArg != null) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("Flow file %s is valid.", flowFileArg));
        } else {
            Scope.getCurrentScope().getUI().sendMessage("Flow file object is valid.");
        }

        // Both keys are set only on success; the failure paths either throw or set only
        // validated=false.
        resultsBuilder.addResult(VALIDATED_KEY, Boolean.TRUE);
        resultsBuilder.addResult(FLOW_FILE_LOAD_KEY, flowFileLoad);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // Keeps the parent's adjustments and then replaces the short description with a marked
        // one.
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription(ProStringUtil.markWithPro(
                "Validate a series of commands contained in one or more stages, as configured in a liquibase flow-file."));
    }
}
