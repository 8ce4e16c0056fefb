/*
 * Declares the hidden string setting liquibase.native.executor, plus a key holder whose getFullKey
 * rebuilds full names from the same base.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class NativeExecutorConfiguration implements AutoloadedConfigurations {
    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);
    public static final ConfigurationDefinition<String> EXECUTOR = builder.define(ConfigurationKeys.EXECUTOR, String.class)
        .setDescription("Custom executor that can specified")
        .setHidden(true)
        .build();
    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.native";
        public static final String EXECUTOR = "executor";
        /**
         * Joins BASE and the name with a dot; for example, getFullKey("executor") gives
         * "liquibase.native.executor", the same key the builder registers.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
