package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class LiquibaseFlowConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.flow");

    public static final ConfigurationDefinition<Boolean> FLOW_VERBOSE_TO_STRING = builder.define("verboseToString", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Describe flow file actions in full when they are printed."))
            .setDefaultValue(false)
            .setHidden(true)
            .build();
}
