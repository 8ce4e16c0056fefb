/*
 * Publishes the data sections of a custom log data file as a "userMetadata" MDC value while a
 * command runs. validate must run before run, because it sets the file resource that run reads.
 * run loads the file, and logMdcData keeps the sections whose names match the executing command.
 * It writes one log line with their merged data in the MDC and keeps the data marked for repeating
 * open in the MDC. cleanUp closes those repeated values and re-adds the merged data as one final
 * MDC value. The execution counter and the list of open MDC values are static, so every instance
 * in the process shares them.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcObject;
import liquibase.resource.Resource;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

@SuppressWarnings("java:S1192")
public class UserMetadataMdcCommandStep implements CleanUpCommandStep, CommandStep {

    public static String[] COMMAND_NAME =
            new String[]{"userMetadataMdc"};
    /**
     * Shared by all instances and never reset by this class. With RUN_ONCE true, shouldRun refuses
     * once it is above zero, so a second run in the same process yields false.
     */
    private static final AtomicInteger EXECUTION_COUNT = new AtomicInteger(0);
    /**
     * MDC values for repeated data, opened in logMdcData and left open until cleanUp closes and
     * clears them.
     */
    private static final List<MdcObject> ADDED_MDC_OBJECTS = new ArrayList<>();
    /**
     * Assigned only by validate, and only when shouldRun holds; run dereferences it without a null
     * check.
     */
    private Resource customLogDataResource;
    public static final CommandArgumentDefinition<Boolean> RUN_ONCE = new CommandBuilder(
        COMMAND_NAME)
        .argument("runOnce", Boolean.class)
        .defaultValue(true)
        .hidden()
        .description("If true, the user metadata will only be inserted one time. " +
            "This is the default behavior. There are some commands, like rollback-one-update which trigger multiple " +
            "executions of this command step. To output user metadata (potentially) multiple times, " +
            "set this to false.")
        .build();

    /**
     * Merged metadata from the latest run that produced any; cleanUp turns it into finalMdcObject
     * and then empties it.
     */
    private Map<String, Object> finalLogUserMetadata = new HashMap<>();

    /**
     * The only MDC value left open after cleanUp; the next cleanUp closes it before publishing a
     * new one.
     */
    private MdcObject finalMdcObject;

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{
                COMMAND_NAME
        };
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        return 1;
    }

    /**
     * True only when the run-once limit is not reached, the custom log data file setting was
     * found, and the license check passes.
     */
    private boolean shouldRun(CommandScope commandScope) {
        ConfiguredValue<String> currentConfiguredValue = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();

        boolean exceededExecutionCountLimit = false;
        // command doesn't exist for some commands
        if (commandScope != null && commandScope.getArgumentValue(RUN_ONCE)) {
            exceededExecutionCountLimit = EXECUTION_COUNT.get() > 0;
        }

        return (!exceededExecutionCountLimit && currentConfiguredValue.found() && LicenseServiceUtils.isProLicenseValid());
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        //no adjustments needed
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        if (shouldRun(commandScope)) {
            try {
                // Validation exceptions pass through as they are; any other failure while
                // resolving the file is wrapped, so validate only ever throws
                // CommandValidationException.
                customLogDataResource = CustomLogDataFile.getResource();
            } catch (CommandValidationException e) {
                throw e;
            } catch (Exception e) {
                    throw new CommandValidationException(e);
            }
        }
    }

    /**
     * Case insensitive and command delimiter agnostic for command name
     */
    private boolean commandNameMatches(String commandName, CommandDefinition currentlyExecutingCommand) {
        // Three spellings of the running command, so that name parts ["tag", "exists"] give "tag
        // exists", "tag-exists" and "tagexists" to compare against.
        String executingCommandNameSpace = getCommandName(currentlyExecutingCommand, " ");
        String executingCommandNameDash = getCommandName(currentlyExecutingCommand, "-");
        String executingCommandName = getCommandName(currentlyExecutingCommand, "");

        // Section names are lowercased and lose a "liquibase.command." prefix before being mapped
        // to a command name.
        commandName = commandName.toLowerCase().replace("liquibase.command.","");

        // some commands have spaces, some have dashes
        // e.g. internalFormattedSql and tag-exists
        // need to account for this decision when business rules can span commands with different naming delimiters
        try {
            // A name that LiquibaseCommandAction cannot map keeps its lowercased form, and the
            // comparison is still attempted with it.
            commandName = LiquibaseCommandAction.getActualCommandName(commandName)[0];
        } catch (Exception ignored) {
            // could be unknown - ignore
        }

        // e.g. update-sql => updateSql, internalTagExists => internal tag exists, internal-tag-exists
        return commandName.equalsIgnoreCase(executingCommandNameSpace) || commandName.equalsIgnoreCase(executingCommandNameDash) || commandName.equalsIgnoreCase(executingCommandName);
    }

    private String getCommandName(CommandDefinition currentlyExecutingCommand, String delimiter) {
        return StringUtil.join(currentlyExecutingCommand.getName(), delimiter);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        if (shouldRun(commandScope)) {
            // The counter rises before the file and its contents are checked, so a run that finds
            // no file or no data still uses up the single run-once execution.
            EXECUTION_COUNT.getAndIncrement();
            // Cleared so that a run which returns early leaves nothing for cleanUp to publish.
            finalLogUserMetadata = new HashMap<>();
            if (!customLogDataResource.exists()) {
                return;
            }
            try {
                Map<String, Object> customMdcData = CustomLogDataFile.getFileContents();
                if (customMdcData == null) {
                    return;
                }

                logMdcData(resultsBuilder, customMdcData);
            } catch (Exception e) {
                // Any failure while reading or applying the data, including bad casts or frequency
                // values, is reported as a malformed file: it is logged as severe and rethrown.
                final String message = String.format("ERROR: Invalid or malformed YAML file detected in%n '%s' specified in " +
                        "custom-log-data-file property.%nLearn more about customizing structured logging " +
                        "output at https://docs.liquibase.com/structured-logging", ProStringUtil.stripUriPrefix(CustomLogDataFile.getResource().getUri()));
                Scope.getCurrentScope().getLog(UserMetadataMdcCommandStep.class).severe(message);
                throw new CommandExecutionException(message, e);
            }
        }
    }

    private void logMdcData(CommandResultsBuilder resultsBuilder, Map<String, Object> customMdcData) {
        String dataKey;

        ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency globalCustomLogDataFrequency =
                ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FREQUENCY.getCurrentValue();

        final Level currentLogLevel = LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentValue();
        Map<String, Object> repeatedUserMetadata = new HashMap<>();
        Map<String, Object> finalUserMetadata = new HashMap<>();

        // determine if the command or context matches
        for (Map.Entry<String, Object> commandMetadataContext : customMdcData.entrySet()) {
            String sectionName = commandMetadataContext.getKey();
            // Each top-level value must be a list of maps; any other shape fails this cast and
            // surfaces as the malformed-file error in run.
            List<LinkedHashMap<String, Object>> parentCommandContextsList = (List<LinkedHashMap<String, Object>>) commandMetadataContext.getValue();

            final boolean logAlways = sectionName.equalsIgnoreCase("liquibase.usermetadata"); // special case for legacy code that outputs everything
            if (logAlways || commandNameMatches(sectionName, resultsBuilder.getCommandScope().getCommand())) {
                for (LinkedHashMap<String, Object> parentContext : parentCommandContextsList) {
                    // The "data" key is looked up case-insensitively; a missing key yields null,
                    // which fails the instanceof check and produces the warning below.
                    dataKey = CollectionUtil.findKeyInMapIgnoreCase("data", parentContext);
                    Object dataObject = parentContext.get(dataKey);
                    if (dataObject instanceof Map) {
                        // Within each map a later section overwrites earlier values for the same
                        // key, so the result depends on the iteration order of customMdcData.
                        if (shouldDisplayOnce(parentContext, globalCustomLogDataFrequency)) {
                            finalUserMetadata.putAll((Map) dataObject);
                        } else {
                            repeatedUserMetadata.putAll((Map) dataObject);
                        }
                    } else {
                        Scope.getCurrentScope().getLog(this.getClass()).warning("The supplied 'data' for '" + sectionName + "' is not valid.");
                    }
                }
            }
        }

        // Repeated data goes in first and once data last. Repeated {env: a} plus once {env: b}
        // gives {env: b}.
        Map<String, Object> mergedMdcData = new HashMap<>();
        mergedMdcData.putAll(repeatedUserMetadata);
        mergedMdcData.putAll(finalUserMetadata);

        // At this point, finalUserMetadata, if it exists, is the winner
        try (MdcObject userMetadataMdc = Scope.getCurrentScope().addMdcValue("userMetadata", mergedMdcData, false)) {
            Scope.getCurrentScope().getLog(this.getClass()).log(currentLogLevel, "MDC: " + customLogDataResource.getPath(), null);
        }

        if (!repeatedUserMetadata.isEmpty()) {
            // reset if necessary
            ADDED_MDC_OBJECTS.add(Scope.getCurrentScope().addMdcValue("userMetadata", repeatedUserMetadata, false));
        }

        // Kept only when non-empty, so a run whose sections all fail to match leaves nothing for
        // cleanUp to publish.
        if (!mergedMdcData.isEmpty()) {
            finalLogUserMetadata = new HashMap<>(mergedMdcData);
        }
    }

    /**
     * A per-section customLogDataFrequency overrides the global setting. Its value is upper-cased
     * and resolved with valueOf, so "once" maps to ONCE, and an unknown value throws
     * IllegalArgumentException.
     */
    private boolean shouldDisplayOnce(LinkedHashMap<String, Object> parentContext, ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency globalCustomLogDataFrequency) {
        String customLogDataFrequencyKey = CollectionUtil.findKeyInMapIgnoreCase("customLogDataFrequency", parentContext);
        if (customLogDataFrequencyKey == null) {
            return globalCustomLogDataFrequency.equals(ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency.ONCE);
        } else {
            return ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency.valueOf(String.valueOf(parentContext.get(customLogDataFrequencyKey)).toUpperCase()).equals(ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency.ONCE);
        }
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return null;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return null;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    /**
     * Cleans up MdcObjects in the final phase of the command.
     * Close the MdcObjects added in the case of loop iteration. (e.g. internalTagExists or rollback-one-update)
     * If successful, insert the finalMdcObject
     */
    @Override
    public void cleanUp(CommandResultsBuilder resultsBuilder) {
        // The order matters: the repeated values close first, then the previous final value, and
        // only then is the latest merged data added, so at most one userMetadata value from this
        // step stays open.
        for (MdcObject mdcObject : ADDED_MDC_OBJECTS) {
            mdcObject.close();
        }
        ADDED_MDC_OBJECTS.clear();

        // setup final metadata value
        if (finalMdcObject != null) {
            finalMdcObject.close();
            finalMdcObject = null;
        }

        if (!finalLogUserMetadata.isEmpty()) {
            // This value outlives the command and is closed only by the next cleanUp.
            finalMdcObject = Scope.getCurrentScope().addMdcValue("userMetadata", finalLogUserMetadata, false);
            finalLogUserMetadata = new HashMap<>();
        }
    }

}
