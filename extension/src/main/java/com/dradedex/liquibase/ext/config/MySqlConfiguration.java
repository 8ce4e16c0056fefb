/*
 * Declares one MySQL setting, liquibase.mysql.enableDbclPrimaryKey. It is a Boolean that defaults
 * to false, and its value handler runs a license check on any non-null value before parsing it.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class MySqlConfiguration implements AutoloadedConfigurations {
    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.mysql");
    public static final ConfigurationDefinition<Boolean> ENABLE_PRIMARY_KEY = builder.define("enableDbclPrimaryKey", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Flag to enable composite primary key for newly added DBCL tables. Disabled by default"))
            .setDefaultValue(false)
            .setValueHandler(value -> {
                if (value == null) {
                    return null;
                }
                LiquibaseProConfiguration.checkLicense("mysql-enable-dbcl-primary-key");
                // Parsing through toString and Boolean.valueOf treats only "true", in any letter
                // case, as true; values such as "yes" or "1" become false.
                return Boolean.valueOf(value.toString());
            }).build();
}
