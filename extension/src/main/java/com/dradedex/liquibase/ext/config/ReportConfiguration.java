/*
 * Declares reporting settings under the liquibase prefix, with keys that begin with reports., so
 * ENABLED resolves to liquibase.reports.enabled. Most definitions also register an alias spelled
 * with the singular report., so either form can be set. Every definition has a default, so a
 * lookup yields a value even when nothing is configured. The defaults are: reports enabled, HTML
 * format, the example report name, the current directory as path, opening enabled, quiet and both
 * suppressions off, and a drift detail cap of 10000. ConfigurationKeys keeps the key fragments and
 * rebuilds full names through getFullKey.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class ReportConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

    /**
     * The alias liquibase.report.enabled (singular) is given as a full key, not as a fragment
     * under BASE.
     */
    public static final ConfigurationDefinition<Boolean> ENABLED = builder.define(ConfigurationKeys.REPORT_ENABLED, Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Enable or disable reporting."))
            .addAliasKey("liquibase.report.enabled")
            .setDefaultValue(true).build();

    /**
     * Hidden from help output; defaults to ReportFormat.HTML and is typed as the ReportFormat
     * enum.
     */
    public static final ConfigurationDefinition<ReportFormat> FORMAT = builder.define(ConfigurationKeys.REPORT_FORMAT, ReportFormat.class)
            .setDescription(ProStringUtil.markWithPro("The format of the report. Currently, can only be set to \"html\"."))
            .addAliasKey("liquibase.report.format")
            .setDefaultValue(ReportFormat.HTML)
            .setHidden(true).build();

    public static final ConfigurationDefinition<String> NAME = builder.define(ConfigurationKeys.REPORT_NAME, String.class)
            .setDescription(ProStringUtil.markWithPro("The name of the reports."))
            .addAliasKey("liquibase.report.name")
            .setDefaultValue(ReportCommandArguments.REPORT_NAME_EXAMPLE).build();

    /**
     * The default "." is the working directory at run time, so reports go there unless a path is
     * set.
     */
    public static final ConfigurationDefinition<String> PATH = builder.define(ConfigurationKeys.REPORT_PATH, String.class)
            .setDescription(ProStringUtil.markWithPro("The path to the directory to generate the reports."))
            .addAliasKey("liquibase.report.path")
            .setDefaultValue(".").build();

    /**
     * Unlike the other settings here, this one registers no alias key, so only the plural form
     * liquibase.reports.open applies.
     */
    public static final ConfigurationDefinition<Boolean> OPEN = builder.define(ConfigurationKeys.REPORT_OPEN, Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Open the newly generated report in your default browser."))
            .setDefaultValue(true).build();

    public static final ConfigurationDefinition<Boolean> QUIET = builder.define(ConfigurationKeys.QUIET, Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Minimize the amount of logging when generating reports."))
            .addAliasKey("liquibase.report.quiet")
            .setDefaultValue(false)
            .setHidden(true).build();

    public static final ConfigurationDefinition<Boolean> SUPPRESS_SQL = builder.define(ConfigurationKeys.SUPPRESS_SQL, Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Global setting to prevent the display of changeset SQL in operation reports."))
            .addAliasKey("liquibase.report.suppressSql")
            .setDefaultValue(false).build();

    /**
     * Three aliases cover the plural and singular spellings of both the prefix and the suffix:
     * liquibase.reports.suppressExceptions, liquibase.report.suppressException and
     * liquibase.report.suppressExceptions.
     */
    public static final ConfigurationDefinition<Boolean> SUPPRESS_EXCEPTION = builder.define(ConfigurationKeys.SUPPRESS_EXCEPTION, Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Global setting to prevent the display of exceptions in operation reports."))
            .addAliasKey("liquibase.reports.suppressExceptions")
            .addAliasKey("liquibase.report.suppressException")
            .addAliasKey("liquibase.report.suppressExceptions")
            .setDefaultValue(false).build();

    /**
     * Typed as Integer with a default of 10000, which is the threshold the description refers to.
     * It has an alias with the singular report. prefix.
     */
    public static final ConfigurationDefinition<Integer> DRIFT_MAX_DETAILED_OBJECTS = builder.define(ConfigurationKeys.DRIFT_MAX_DETAILED_OBJECTS, Integer.class)
            .setDescription(ProStringUtil.markWithPro("Maximum number of diff objects for which detailed SQL and JSON will be included in drift reports. Above this threshold, only summary information is generated to prevent out-of-memory errors."))
            .addAliasKey("liquibase.report.drift.maxDetailedObjects")
            .setDefaultValue(10000).build();

    public static class ConfigurationKeys {

        public static final String BASE = "liquibase";
        public static final String REPORT_FORMAT = "reports.format";
        public static final String REPORT_NAME = "reports.name";
        public static final String REPORT_PATH = "reports.path";
        public static final String REPORT_ENABLED = "reports.enabled";
        public static final String REPORT_OPEN = "reports.open";
        public static final String QUIET = "reports.quiet";
        public static final String SUPPRESS_SQL = "reports.suppressSql";
        public static final String SUPPRESS_EXCEPTION = "reports.suppressException";
        public static final String DRIFT_MAX_DETAILED_OBJECTS = "reports.drift.maxDetailedObjects";

        /**
         * getFullKey(REPORT_PATH) returns "liquibase.reports.path", the plural form, never the
         * singular alias.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
