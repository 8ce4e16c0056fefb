/*
 * Extends the core analytics listener with priority 11 and an isEnabled check that stops at the
 * first failing condition: dev analytics disabled, the user explicitly disabling analytics, or the
 * remote configuration from AnalyticsConfigurationFactory turning it off.
 */
package com.dradedex.liquibase.ext.analytics;

import java.util.logging.Level;

import liquibase.Scope;
import liquibase.analytics.LiquibaseAnalyticsListener;
import liquibase.analytics.configuration.AnalyticsArgs;
import liquibase.analytics.configuration.AnalyticsConfigurationFactory;
import liquibase.logging.Logger;

public class ProAnalyticsListener extends LiquibaseAnalyticsListener {

    @Override
    public int getPriority() {
        return 11;
    }

    @Override
    public boolean isEnabled() {
        Logger log = Scope.getCurrentScope().getLog(AnalyticsArgs.class);
        if (!isDevAnalyticsEnabled(log)) {
            return false;
        }

        Boolean userSuppliedEnabled = AnalyticsArgs.ENABLED.getCurrentValue();
        Level logLevel = AnalyticsArgs.LOG_LEVEL.getCurrentValue();
        // Only an explicit false disables here; an unset (null) value falls through to the remote
        // check.
        if (Boolean.FALSE.equals(userSuppliedEnabled)) {
            log.log(logLevel, "User has disabled analytics.", null);
            return false;
        }

        AnalyticsConfigurationFactory analyticsConfigurationFactory = Scope.getCurrentScope().getSingleton(AnalyticsConfigurationFactory.class);
        if (!isProRemoteAnalyticsEnabled(analyticsConfigurationFactory)) {
            log.log(logLevel, "Analytics is disabled because it was turned off by Liquibase.", null);
            return false;
        }

        // Reached only when all three checks pass.
        log.log(logLevel, "Analytics enabled by default.", null);
        return true;
    }
}
