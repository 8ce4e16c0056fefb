package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class TroubleshootingConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.troubleshooting");

    public static final ConfigurationDefinition<Boolean> TROUBLESHOOTING_MODE_ENABLED = builder.define("enabled", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Write a troubleshooting bundle at the end of every command."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<String> TROUBLESHOOTING_OUTPUT_FILE = builder.define("outputFile", String.class)
            .setDescription(ProStringUtil.markWithPro("Path of the troubleshooting bundle to write."))
            .build();

    public static final ConfigurationDefinition<Long> MAX_FILE_SIZE_MB = builder.define("maxFileSizeMb", Long.class)
            .setDescription(ProStringUtil.markWithPro("Largest size in MB of one file put into the troubleshooting bundle."))
            .setDefaultValue(10L)
            .build();

    public static final ConfigurationDefinition<Long> MAX_BUNDLE_SIZE_MB = builder.define("maxBundleSizeMb", Long.class)
            .setDescription(ProStringUtil.markWithPro("Largest size in MB of the troubleshooting bundle."))
            .setDefaultValue(100L)
            .build();

    public static final ConfigurationDefinition<Boolean> INCLUDE_LOG_FILE = builder.define("includeLogFile", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Put the log file into the troubleshooting bundle."))
            .setDefaultValue(true)
            .build();

    public static final ConfigurationDefinition<Boolean> INCLUDE_SYSTEM_PROPERTIES = builder.define("includeSystemProperties", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Put the system properties into the troubleshooting bundle."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<Boolean> INCLUDE_ENVIRONMENT_VARIABLES = builder.define("includeEnvironmentVariables", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Put the environment variables into the troubleshooting bundle."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<String> ADDITIONAL_FILES_DIRECTORY = builder.define("additionalFilesDirectory", String.class)
            .setDescription(ProStringUtil.markWithPro("Directory whose files are put into the troubleshooting bundle too."))
            .build();

    public static final ConfigurationDefinition<String> SENSITIVE_PROPERTY_PATTERNS = builder.define("sensitivePropertyPatterns", String.class)
            .setDescription(ProStringUtil.markWithPro("Comma-separated wildcard patterns of setting names whose values are masked in the troubleshooting bundle; when empty, built-in patterns (password, secret, key, token, ...) are used."))
            .build();
}
