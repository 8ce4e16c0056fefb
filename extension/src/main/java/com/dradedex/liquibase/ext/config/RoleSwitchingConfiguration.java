package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.license.LicenseServiceUtils;

public class RoleSwitchingConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.roleSwitching");

    public static final ConfigurationDefinition<Boolean> ENABLED = builder.define("enabled", Boolean.class)
            .setDescription(ProStringUtil.markWithPro("Enable role switching for changesets. When enabled, changesets with a 'runAsRole' attribute will execute under the specified database role, with the original role restored after execution."))
            .setDefaultValue(true)
            .build();

    public static final ConfigurationDefinition<String> ON_FAILURE = builder.define("onFailure", String.class)
            .setDescription(ProStringUtil.markWithPro("Behavior when role switch fails. Options: HALT (stop execution), WARN (log warning and continue), CONTINUE (silently continue)."))
            .setDefaultValue("HALT")
            .build();

    /**
     * Check if role switching is enabled and Pro license is valid.
     * Role switching requires a Pro license.
     *
     * @return true if role switching is enabled AND Pro license is valid
     */
    public static boolean isRoleSwitchingEnabled() {
        // First check if Pro license is valid - role switching is a Pro feature
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        // Then check if role switching is enabled in configuration
        return Boolean.TRUE.equals(ENABLED.getCurrentValue());
    }

    public static String getOnFailureMode() {
        String mode = ON_FAILURE.getCurrentValue();
        return mode != null ? mode.toUpperCase() : "HALT";
    }

    public static boolean shouldHaltOnFailure() {
        return "HALT".equals(getOnFailureMode());
    }
}
