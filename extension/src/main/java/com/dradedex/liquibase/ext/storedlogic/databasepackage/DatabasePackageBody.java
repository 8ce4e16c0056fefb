package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A package body in the database.
 *
 */
public class DatabasePackageBody extends StoredDatabaseLogic<DatabasePackageBody> {

    public String getReportTypeName() {
        return "package body";
    }

}
