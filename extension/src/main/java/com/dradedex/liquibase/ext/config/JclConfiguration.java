package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class JclConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.jcl");

    public static final ConfigurationDefinition<Boolean> CREATE_LOG_FILE = builder.define("createLogFile", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Write the output of submitted JCL jobs to a log file."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<String> LOG_FILE_PATH = builder.define("logFilePath", String.class)
            .setDescription(ProStringUtil.markWithPro("Path of the JCL job log file."))
            .build();

    public static final ConfigurationDefinition<Boolean> OVERWRITE_LOG_FILE = builder.define("overwriteLogFile", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Overwrite the JCL job log file instead of appending to it."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<Integer> MINIMUM_ERROR_RETURN_CODE = builder.define("minimumErrorReturnCode", Integer.class)
            .setDescription(ProStringUtil.markWithPro("A job return code above this value is an error; a lower non-zero one is a warning."))
            .setDefaultValue(4)
            .build();
}
