/*
 * Declares four Snowflake authentication settings under the liquibase.snowflake prefix, which
 * Liquibase picks up through the AutoloadedConfigurations interface. All four follow the same
 * pattern. Each value handler returns null when nothing is set. Otherwise it calls
 * LiquibaseProConfiguration.checkLicense with a key specific to that setting, then turns the raw
 * value into a string. The license check therefore runs only when a value is actually supplied,
 * each time the handler processes one.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class LiquibaseSnowflakeConfiguration implements AutoloadedConfigurations {
    /**
     * Each define call below appends its key to this prefix with a dot, so auth.type resolves to
     * liquibase.snowflake.auth.type.
     */
    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.snowflake");
    
    public static final ConfigurationDefinition<String> AUTHENTICATION_TYPE = builder.define("auth.type", String.class)
            .setDescription(ProStringUtil.markWithPro("The type or mechanism of Snowflake database authentication"))
            .setValueHandler(value -> {
                // An unset setting returns null before the license check, so a configuration that
                // leaves Snowflake authentication alone never reaches checkLicense for this key.
                if (value == null) {
                    return null;
                }
                LiquibaseProConfiguration.checkLicense("auth-type");
                // String.valueOf turns raw values that are not strings into text; for example, an
                // Integer 5 becomes "5".
                return String.valueOf(value);
            }).build();

    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PATH = builder.define("auth.privateKeyPath", String.class)
            .setDescription(ProStringUtil.markWithPro("Path to private key used for PKI Authentication type. Usually requires 'snowflake-auth-type' property configured."))
            .setValueHandler(value -> {
                if (value == null) {
                    return null;
                }
                LiquibaseProConfiguration.checkLicense("auth-private-key-path");
                return String.valueOf(value);
            }).build();

    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PASSPHRASE = builder.define("auth.privateKeyPassphrase", String.class)
            .setDescription(ProStringUtil.markWithPro("Path to private key used for PKI Authentication type. Usually requires 'snowflake-auth-type' property configured."))
            .setValueHandler(value -> {
                if (value == null) {
                    return null;
                }
                LiquibaseProConfiguration.checkLicense("auth-private-key-passphrase");
                return String.valueOf(value);
            }).build();

    public static final ConfigurationDefinition<String> AUTHENTICATION_TOKEN = builder.define("auth.token", String.class)
            .setDescription(ProStringUtil.markWithPro("Value of the token used for specified Authentication type. Usually requires 'snowflake-auth-type' property configured."))
            .setValueHandler(value -> {
                if (value == null) {
                    return null;
                }
                LiquibaseProConfiguration.checkLicense("auth-token");
                return String.valueOf(value);
            }).build();

}
