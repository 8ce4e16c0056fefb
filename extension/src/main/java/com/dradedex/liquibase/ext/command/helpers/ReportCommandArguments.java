package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractHelperCommandStep;
import liquibase.configuration.ConfigurationDefinition;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the report arguments of the commands that write a report, merges them with the
 * {@link ReportConfiguration} settings and provides the resulting {@link ReportArguments}
 * under this class as the dependency key.
 */
public class ReportCommandArguments extends AbstractHelperCommandStep {

    public static final String[] COMMAND_NAME = {"reportCommandArguments"};

    /** Placeholder of the report date in a report name; the report generators replace it with the time of the run. */
    public static final String REPORT_DATE_PATTERN = "dd-MMM-yyyy-HHmmss";
    public static final String REPORT_NAME_EXAMPLE = "<command>-report-" + REPORT_DATE_PATTERN;

    public static final CommandArgumentDefinition<Boolean> REPORT_ENABLED;
    public static final CommandArgumentDefinition<String> REPORT_NAME;
    public static final CommandArgumentDefinition<String> REPORT_PATH;
    public static final CommandArgumentDefinition<ReportFormat> REPORT_FORMAT;
    public static final CommandArgumentDefinition<Boolean> REPORT_SUPPRESS_SQL;
    public static final CommandArgumentDefinition<Boolean> REPORT_SUPPRESS_EXCEPTION;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        REPORT_ENABLED = builder.argument("reportEnabled", Boolean.class)
                .description(ProStringUtil.markWithPro("Enable or disable the report.")).build();
        REPORT_NAME = builder.argument("reportName", String.class)
                .description(ProStringUtil.markWithPro("The name of the report, e.g. " + REPORT_NAME_EXAMPLE)).build();
        REPORT_PATH = builder.argument("reportPath", String.class)
                .description(ProStringUtil.markWithPro("The path to the directory to generate the report.")).build();
        REPORT_FORMAT = builder.argument("reportFormat", ReportFormat.class)
                .description(ProStringUtil.markWithPro("The format of the report. Currently, can only be set to \"html\"."))
                .hidden().build();
        REPORT_SUPPRESS_SQL = builder.argument("reportSuppressSql", Boolean.class)
                .description(ProStringUtil.markWithPro("Prevent the display of changeset SQL in the report.")).build();
        REPORT_SUPPRESS_EXCEPTION = builder.argument("reportSuppressException", Boolean.class)
                .description(ProStringUtil.markWithPro("Prevent the display of exceptions in the report.")).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(ReportCommandArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        commandScope.provideDependency(ReportCommandArguments.class, getReportArguments(commandScope));
    }

    /** The command's report arguments, each taken from the command or else from the liquibase.reports.* settings. */
    public static ReportArguments getReportArguments(CommandScope commandScope) {
        boolean nameSetGlobally = isSetGlobally(ReportConfiguration.NAME);
        String name = commandScope.getArgumentValue(REPORT_NAME);
        if (name == null) {
            name = nameSetGlobally ? ReportConfiguration.NAME.getCurrentValue()
                    : getDefaultReportName(commandScope.getCommand().getName());
        }
        return new ReportArguments(
                valueOrGlobal(commandScope.getArgumentValue(REPORT_ENABLED), ReportConfiguration.ENABLED),
                name,
                valueOrGlobal(commandScope.getArgumentValue(REPORT_PATH), ReportConfiguration.PATH),
                valueOrGlobal(commandScope.getArgumentValue(REPORT_FORMAT), ReportConfiguration.FORMAT),
                nameSetGlobally,
                isSetGlobally(ReportConfiguration.PATH),
                isSetGlobally(ReportConfiguration.FORMAT),
                valueOrGlobal(commandScope.getArgumentValue(REPORT_SUPPRESS_SQL), ReportConfiguration.SUPPRESS_SQL),
                valueOrGlobal(commandScope.getArgumentValue(REPORT_SUPPRESS_EXCEPTION), ReportConfiguration.SUPPRESS_EXCEPTION));
    }

    /** The default name of a command's report, e.g. "Update-testing-rollback-report-dd-MMM-yyyy-HHmmss". */
    public static String getDefaultReportName(String[] commandName) {
        String words = StringUtils.join(commandName, " ");
        String title = StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(words.replace(" ", "-")), "-")
                .replace("---", "-").toLowerCase();
        return String.format("%s-report-%s", StringUtils.capitalize(title), REPORT_DATE_PATTERN);
    }

    private static boolean isSetGlobally(ConfigurationDefinition<?> definition) {
        return !definition.getCurrentConfiguredValue().wasDefaultValueUsed();
    }

    private static <T> T valueOrGlobal(T value, ConfigurationDefinition<T> global) {
        return value != null ? value : global.getCurrentValue();
    }
}
