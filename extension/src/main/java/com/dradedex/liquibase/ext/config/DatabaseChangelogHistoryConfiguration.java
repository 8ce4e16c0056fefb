package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;

public class DatabaseChangelogHistoryConfiguration implements AutoloadedConfigurations {

    private static final String TABLE_NAME = "DATABASECHANGELOGHISTORY";

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.dbclhistory");

    public static final ConfigurationDefinition<Boolean> ENABLED = builder.define("enabled", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Record every changeset run, rolled back, failed or marked ran in the " + TABLE_NAME + " table."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<Boolean> CAPTURE_SQL = builder.define("captureSql", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Record the SQL of each changeset in the history table."))
            .setDefaultValue(true)
            .build();

    public static final ConfigurationDefinition<Boolean> CAPTURE_EXTENSIONS = builder.define("captureExtensions", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Record the loaded extensions in the history table."))
            .setDefaultValue(true)
            .build();

    public static final ConfigurationDefinition<Integer> SEVERITY = builder.define("severity", Integer.class)
            .setDescription(ProStringUtil.markWithPro("Exit code when a history row cannot be written; 0 only logs the error."))
            .setDefaultValue(0)
            .build();

    public static boolean isHistoryEnabled() {
        return LicenseServiceUtils.isProLicenseValid() && Boolean.TRUE.equals(ENABLED.getCurrentValue());
    }

    public static String getTableName(Database database) {
        return database.correctObjectName(TABLE_NAME, liquibase.structure.core.Table.class);
    }
}
