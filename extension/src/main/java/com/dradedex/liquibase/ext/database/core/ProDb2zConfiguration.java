package com.dradedex.liquibase.ext.database.core;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import org.apache.commons.lang3.StringUtils;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.CommandValidationException;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;

public class ProDb2zConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.db2z");

    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_DATABASE = builder.define("changelogTablesDatabase", String.class)
            .setDescription(ProStringUtil.markWithPro("DB2 for z/OS database in which the DATABASECHANGELOG and DATABASECHANGELOGLOCK tables are created."))
            .build();

    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_TABLESPACE = builder.define("changelogTablesTablespace", String.class)
            .setDescription(ProStringUtil.markWithPro("DB2 for z/OS tablespace in which the DATABASECHANGELOG and DATABASECHANGELOGLOCK tables are created."))
            .build();

    public static final ConfigurationDefinition<String> DATABASECHANGELOG_INDEX = builder.define("databasechangelogIndex", String.class)
            .setDescription(ProStringUtil.markWithPro("Name of the unique index of the DATABASECHANGELOG table when a database and tablespace are set."))
            .build();

    public static final ConfigurationDefinition<String> DATABASECHANGELOGLOCK_INDEX = builder.define("databasechangeloglockIndex", String.class)
            .setDescription(ProStringUtil.markWithPro("Name of the unique index of the DATABASECHANGELOGLOCK table when a database and tablespace are set."))
            .build();

    public static void checkProLicenseForDb2zFeatures() throws CommandValidationException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new CommandValidationException("The DB2 for z/OS tracking table settings require a valid license key.");
        }
    }

    /**
     * Returns the value of a licensed setting, or null when it is set without a valid licence.
     */
    public static String validateLicenseForProperty(String value, String key) {
        if (StringUtils.isNotEmpty(value) && !LicenseServiceUtils.isProLicenseValid()) {
            liquibase.Scope.getCurrentScope().getLog(ProDb2zConfiguration.class)
                    .warning("Setting '" + key + "' requires a valid license key and is ignored.");
            return null;
        }
        return value;
    }

    /**
     * An index name only applies to tables placed in both a database and a tablespace.
     */
    public static ValidationErrors validateTrackingTablesLocationConsistency() {
        ValidationErrors errors = new ValidationErrors();
        boolean located = StringUtils.isNotEmpty(CHANGELOG_TABLES_DATABASE.getCurrentValue())
                && StringUtils.isNotEmpty(CHANGELOG_TABLES_TABLESPACE.getCurrentValue());
        for (ConfigurationDefinition<String> index : new ConfigurationDefinition[]{DATABASECHANGELOG_INDEX, DATABASECHANGELOGLOCK_INDEX}) {
            if (!located && StringUtils.isNotEmpty(index.getCurrentValue())) {
                errors.addError("'" + index.getKey() + "' requires both '" + CHANGELOG_TABLES_DATABASE.getKey()
                        + "' and '" + CHANGELOG_TABLES_TABLESPACE.getKey() + "' to be set");
            }
        }
        return errors;
    }
}
