package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class ExtendedLiquibaseCommandLineConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

    public enum CustomLogDataFrequency {
        ONCE,
        REPEATED
    }

    public static final ConfigurationDefinition<Boolean> PRO_STRICT = builder.define("proStrict", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Fail when a file that a flow file or a native tool names does not exist, instead of logging it."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<String> CUSTOM_LOG_DATA_FILE = builder.define("customLogDataFile", String.class)
            .setDescription(ProStringUtil.markWithPro("Path to a YAML file whose values are added to the log context of each command."))
            .build();

    public static final ConfigurationDefinition<CustomLogDataFrequency> CUSTOM_LOG_DATA_FREQUENCY = builder.define("customLogDataFrequency", CustomLogDataFrequency.class)
            .setDescription(ProStringUtil.markWithPro("How often the custom log data is added: ONCE or REPEATED."))
            .setDefaultValue(CustomLogDataFrequency.ONCE)
            .build();
}
