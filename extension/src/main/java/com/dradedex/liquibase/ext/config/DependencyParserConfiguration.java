package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class DependencyParserConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.dependencyParser");

    public static final ConfigurationDefinition<Boolean> FAIL_ON_INCOMPLETE_DEPENDENCIES = builder.define("failOnIncompleteDependencies", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Fail when the dependencies between database objects cannot all be read, instead of logging it."))
            .setDefaultValue(false)
            .build();
}
