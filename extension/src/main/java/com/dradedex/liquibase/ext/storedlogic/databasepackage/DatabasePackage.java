package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A package header in the database.
 *
 */
public class DatabasePackage extends StoredDatabaseLogic<DatabasePackage> {
    public String getReportTypeName() {
        return "package";
    }
}
