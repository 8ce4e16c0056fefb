package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.license.LicenseServiceFactory;

public class ProConfigurationUtil {

    /**
     * The licensed distribution is the one that ships a licence service.
     */
    public static boolean isProDistribution() {
        return Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService() != null;
    }
}
