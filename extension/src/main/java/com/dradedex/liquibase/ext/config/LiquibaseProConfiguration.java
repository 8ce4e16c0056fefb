package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;

public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

    public static final ConfigurationDefinition<Boolean> INLINE_SQL_KEY = builder.define("inlineSql", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Write the body of stored logic (functions, procedures, packages, triggers, check constraints) inline in generated changelogs. When false, the body goes to an external SQL file."))
            .setDefaultValue(true)
            .build();

    public static final ConfigurationDefinition<Boolean> MARK_UNUSED_NOT_DROP = builder.define("markUnusedNotDrop", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Generate markUnused instead of dropColumn changes for unexpected columns (Oracle)."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<String> GLOBAL_END_DELIMITER = builder.define("proGlobalEndDelimiter", String.class)
            .setDescription(ProStringUtil.markWithPro("End delimiter applied to SQL changesets that do not set their own."))
            .build();

    public static final ConfigurationDefinition<Boolean> GLOBAL_END_DELIMITER_PRIORITIZED = builder.define("proGlobalEndDelimiterPrioritization", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("When true, the global end delimiter replaces the end delimiter that a changeset sets."))
            .setDefaultValue(false)
            .build();

    public static final ConfigurationDefinition<Boolean> GLOBAL_STRIP_COMMENTS = builder.define("proGlobalStripComments", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Strip comments of SQL changesets that do not set it themselves."))
            .build();

    public static final ConfigurationDefinition<Boolean> GLOBAL_STRIP_COMMENTS_PRIORITIZED = builder.define("stripCommentsPrioritized", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("When true, the global strip comments setting replaces the one that a changeset sets."))
            .setDefaultValue(false)
            .build();

    /**
     * Refuses a licensed option when no valid licence is installed.
     */
    public static void checkLicense(String option) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new UnexpectedLiquibaseException("The option '" + option + "' requires a valid license key.");
        }
    }
}
