/*
 * Declares sqlplus settings under liquibase.sqlplus. They cover the executable path, a timeout,
 * temporary file handling, extra arguments, the WHENEVER clause value, spool creation, an
 * alternate username and password, failure options and slash terminator validation. Most settings
 * have no default and read as null when unset, but FAIL_OPTIONS defaults to NONE and
 * SLASH_TERMINATOR_VALIDATION to FIX. FAIL_OPTIONS is the only setting with a value handler, which
 * maps loose text to a SqlplusFailOptions constant. The two nested enums type those last two
 * settings, and ConfigurationKeys keeps key fragments for getFullKey.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

public class SqlplusConfiguration implements AutoloadedConfigurations {
    /**
     * Prefix shared by every define below, so createSpool resolves to
     * liquibase.sqlplus.createSpool.
     */
    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);
    public static final ConfigurationDefinition<String> PATH = builder.define("path", String.class)
            .setDescription("Path to sqlplus executable")
            .build();
    public static final ConfigurationDefinition<Integer> TIMEOUT = builder.define("timeout", Integer.class)
            .setDescription("Seconds to wait for sqlplus timeout")
            .build();
    /**
     * Hidden from help output, unlike the other temporary-file options.
     */
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP = builder.define(ConfigurationKeys.KEEP_TEMP_BASE, Boolean.class)
            .setDescription("If true, do not delete temporary sql files generated")
            .setHidden(true)
            .build();

    public static final ConfigurationDefinition<String> TEMP_NAME = builder.define(ConfigurationKeys.KEEP_TEMP_NAME, String.class)
            .setDescription("Optionally, specify a custom filename")
            .build();
    public static final ConfigurationDefinition<String> TEMP_PATH = builder.define(ConfigurationKeys.KEEP_TEMP_PATH, String.class)
            .setDescription("Optionally, specify the path in which to store the temporary files. If not specified, the files will be stored in the system's temp directory.")
            .build();

    public static final ConfigurationDefinition<Boolean> TEMP_OVERWRITE = builder.define(ConfigurationKeys.KEEP_TEMP_OVERWRITE, Boolean.class)
            .setDescription("If true, overwrite any files in the specified directory with the same name")
            .build();
    public static final ConfigurationDefinition<String> ARGS = builder.define("args", String.class)
            .setDescription("Extra arguments which will be passed to the sqlplus executable")
            .build();
    public static final ConfigurationDefinition<String> SQLERROR = builder.define(ConfigurationKeys.SQLERROR, String.class)
            .setDescription("Value to be used for the WHENEVER clause when sqlplus executes")
            .build();
    /**
     * Its key is written as a literal here, not as a ConfigurationKeys constant, so a getFullKey
     * caller must pass "createSpool" itself.
     */
    public static final ConfigurationDefinition<Boolean> CREATE_SPOOL = builder.define("createSpool", Boolean.class)
            .setDescription("If true, create an Oracle spool file")
            .build();
    public static final ConfigurationDefinition<String> USERNAME = builder.define(ConfigurationKeys.USERNAME, String.class)
            .setDescription("Optionally, specify the username to use when executing. If not specified, the regular username will be used.")
            .build();
    public static final ConfigurationDefinition<String> PASSWORD = builder.define(ConfigurationKeys.PASSWORD, String.class)
            .setDescription("Optionally, specify the pasword to use when executing. If not specified, the regular password will be used.")
            .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
            .build();

    public static final ConfigurationDefinition<SqlplusFailOptions> FAIL_OPTIONS = builder.define(ConfigurationKeys.FAIL_OPTIONS, SqlplusFailOptions.class)
            .setDescription("Control whether compiler warnings and errors fail deployed scripts. Values: ALL, WARNINGS, ERRORS, NONE")
            .setDefaultValue(SqlplusFailOptions.NONE)
            .setValueHandler(value -> {
                // A null raw value maps to NONE, which matches the declared default.
                if (value == null) {
                    return SqlplusFailOptions.NONE;
                }
                
                // A value that is already of the enum type passes through unchanged.
                if (value instanceof SqlplusFailOptions) {
                    return (SqlplusFailOptions) value;
                }
                
                // Text is lowercased before matching, so "Warning", "WARNINGS" and "warnings" all
                // map to WARNINGS; both singular and plural are accepted for warnings and errors.
                switch (value.toString().toLowerCase()) {
                case "warnings":
                case "warning":
                    return SqlplusFailOptions.WARNINGS;
                case "errors":
                case "error":
                    return SqlplusFailOptions.ERRORS;
                case "all":
                    return SqlplusFailOptions.ALL;
                // Any other text, including "none" or a misspelling such as "erors", yields NONE
                // rather than an error.
                default:
                    return SqlplusFailOptions.NONE;
                }
            }).build();

    /**
     * No value handler is set here, so the lenient text matching used for FAIL_OPTIONS does not
     * apply to this setting.
     */
    public static final ConfigurationDefinition<SlashTerminatorValidationMode> SLASH_TERMINATOR_VALIDATION = builder
            .define("slashTerminatorValidation", SlashTerminatorValidationMode.class)
            .setDescription("Controls slash terminator validation behavior: HALT (throw exception), LOG (warn and continue), FIX (auto-correct and continue, default). Validation prevents SqlPlus hangs and double execution issues.")
            .setDefaultValue(SlashTerminatorValidationMode.FIX)
            .build();

    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.sqlplus";
        public static final String KEEP_TEMP_BASE = "keep.temp";
        public static final String KEEP_TEMP_NAME = "keep.temp.name";
        public static final String KEEP_TEMP_PATH = "keep.temp.path";
        public static final String KEEP_TEMP_OVERWRITE = "keep.temp.overwrite";
        public static final String SQLERROR = "sqlerror";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String FAIL_OPTIONS = "failOptions";

        
        /**
         * For example, getFullKey(FAIL_OPTIONS) returns "liquibase.sqlplus.failOptions".
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }

    /**
     * The values the FAIL_OPTIONS handler produces; NONE serves as both the default and the
     * fallback for unrecognized text.
     */
    public enum SqlplusFailOptions {
        NONE, WARNINGS, ERRORS, ALL
    }

    /**
     * The modes for SLASH_TERMINATOR_VALIDATION, with FIX as its declared default.
     */
    public enum SlashTerminatorValidationMode {
        HALT, LOG, FIX
    }
}
