package com.dradedex.liquibase.ext.storedlogic;

import liquibase.database.Database;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.UnexpectedObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Changelog generator dropping {@link liquibase.structure.core.StoredDatabaseLogic} objects that only the
 * compared database has; they go before the tables, views and columns that they may use.
 */
public abstract class AbstractUnexpectedStoredLogicChangeGenerator extends AbstractChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return new Class[] {
                Table.class, View.class, Column.class
        };
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        } else {
            return 1;
        }
    }
}
