package com.dradedex.liquibase.ext.license;

import liquibase.database.Database;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;

/**
 * A change generator that takes part only with a valid licence.
 */
public abstract class LicenseCheckingChangeGenerator extends AbstractChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return LicenseServiceUtils.isProLicenseValid() ? PRIORITY_DEFAULT : PRIORITY_NONE;
    }
}
