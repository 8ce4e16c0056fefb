/*
 * Declares sqlcmd settings under liquibase.sqlcmd. They cover the executable path, a timeout,
 * temporary SQL file retention with name, directory and overwrite options, an output log file,
 * extra arguments and a catalog name. No definition sets a default or a value handler, so any
 * unset setting comes back null and the reading code must supply its own fallback.
 * ConfigurationKeys collects the key fragments so getFullKey reproduces the full names the builder
 * registers.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration options for the Sqlcmd tool.
 */
public class SqlcmdConfiguration implements AutoloadedConfigurations {
    /**
     * Every define below shares this prefix; for example, path resolves to liquibase.sqlcmd.path.
     */
    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);
    public static final ConfigurationDefinition<String> PATH = builder.define("path", String.class)
        .setDescription("Path to sqlcmd executable")
        .build();
    /**
     * Typed as Integer, so the value is read as a whole number of seconds rather than as text.
     */
    public static final ConfigurationDefinition<Integer> TIMEOUT = builder.define("timeout", Integer.class)
        .setDescription("Seconds to wait for sqlcmd timeout")
        .build();
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP = builder.define(ConfigurationKeys.KEEP_TEMP_BASE, Boolean.class)
        .setDescription("If true, do not delete temporary sql files generated")
        .build();
    public static final ConfigurationDefinition<String> TEMP_NAME = builder.define(ConfigurationKeys.KEEP_TEMP_NAME, String.class)
        .setDescription("Optionally, specify a custom filename")
        .build();
    public static final ConfigurationDefinition<String> TEMP_PATH = builder.define(ConfigurationKeys.KEEP_TEMP_PATH, String.class)
        .setDescription("Optionally, specify the path in which to store the temporary files. If not specified, the files will be stored in the system's temp directory.")
        .build();
    /**
     * Overwrite sits in the keep.temp family as liquibase.sqlcmd.keep.temp.overwrite, next to the
     * name and path options.
     */
    public static final ConfigurationDefinition<Boolean> TEMP_OVERWRITE = builder.define(ConfigurationKeys.KEEP_TEMP_OVERWRITE, Boolean.class)
        .setDescription("If true, overwrite any files in the specified directory with the same name")
        .build();
    public static final ConfigurationDefinition<String> LOG_FILE = builder.define(ConfigurationKeys.LOG_FILE, String.class)
        .setDescription("Log file for SQLCMD output")
        .build();
    /**
     * The whole set of extra arguments is kept as one String value.
     */
    public static final ConfigurationDefinition<String> ARGS = builder.define("args", String.class)
        .setDescription("Extra arguments which will be passed to the sqlcmd executable")
        .build();
    /**
     * The key catalogName resolves to liquibase.sqlcmd.catalogName.
     */
    public static final ConfigurationDefinition<String> CATALOG_NAME = builder.define(ConfigurationKeys.CATALOG_NAME, String.class)
        .setDescription("Database to use when running SQLCMD")
        .build();

    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.sqlcmd";
        public static final String KEEP_TEMP_BASE = "keep.temp";
        public static final String KEEP_TEMP_NAME = "keep.temp.name";
        public static final String KEEP_TEMP_PATH = "keep.temp.path";
        public static final String KEEP_TEMP_OVERWRITE = "keep.temp.overwrite";
        public static final String LOG_FILE = "logFile";
        public static final String CATALOG_NAME = "catalogName";
        /**
         * Joins BASE and keyName with a dot; for example, getFullKey(LOG_FILE) returns
         * "liquibase.sqlcmd.logFile".
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
