/*
 * Declares psql settings under liquibase.psql: the executable path, a timeout, temporary SQL file
 * handling, a directory for per-changeset log files and extra arguments. No definition here sets a
 * default or a value handler, so an unset setting yields null and the reading code chooses the
 * fallback. ConfigurationKeys holds the shared key strings, so getFullKey can produce the same
 * full names the builder registers.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration options for the PSQL tool.
 */
public class PsqlConfiguration implements AutoloadedConfigurations {
    /**
     * The prefix comes from ConfigurationKeys.BASE, so keys built here and keys built through
     * getFullKey stay identical.
     */
    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);
    public static final ConfigurationDefinition<String> PATH = builder.define("path", String.class)
        .setDescription("Path to psql executable")
        .build();
    public static final ConfigurationDefinition<Integer> TIMEOUT = builder.define("timeout", Integer.class)
        .setDescription("Seconds to wait for psql timeout")
        .build();
    /**
     * The three temporary-file keys nest under keep.temp, giving liquibase.psql.keep.temp,
     * liquibase.psql.keep.temp.name and liquibase.psql.keep.temp.path.
     */
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP = builder.define(ConfigurationKeys.KEEP_TEMP_BASE, Boolean.class)
        .setDescription("Retain generated sql files")
        .build();
    public static final ConfigurationDefinition<String> TEMP_NAME = builder.define(ConfigurationKeys.KEEP_TEMP_NAME, String.class)
        .setDescription("Optionally, specify a custom filename")
        .build();
    public static final ConfigurationDefinition<String> TEMP_PATH = builder.define(ConfigurationKeys.KEEP_TEMP_PATH, String.class)
        .setDescription("Optionally, specify the path in which to store the temporary files. If not specified, the files will be stored in the system's temp directory")
        .build();
    /**
     * The key logFile resolves to liquibase.psql.logFile, even though the value is described as a
     * directory.
     */
    public static final ConfigurationDefinition<String> LOG_FILE = builder.define(ConfigurationKeys.LOG_FILE, String.class)
        .setDescription("Directory for per-changeset psql output log files. Each changeset produces a separate log file named with the changeset ID and author for traceability.")
        .build();
    /**
     * The whole set of extra arguments is stored as one String value, not as a list.
     */
    public static final ConfigurationDefinition<String> ARGS = builder.define("args", String.class)
        .setDescription("Extra arguments which will be passed to the psql executable")
        .build();

    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.psql";
        public static final String KEEP_TEMP_BASE = "keep.temp";
        public static final String KEEP_TEMP_NAME = "keep.temp.name";
        public static final String KEEP_TEMP_PATH = "keep.temp.path";
        public static final String LOG_FILE = "logFile";
        /**
         * For example, getFullKey(KEEP_TEMP_PATH) returns "liquibase.psql.keep.temp.path".
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
