package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Generates a createPackage change for a DatabasePackage missing from the other database.
 */
public class MissingPackageChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if ((database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase) && DatabasePackage.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        CreatePackageChange change = new CreatePackageChange();
        change.setPackageText(((DatabasePackage) missingObject).getBody());
        change.setPackageName(missingObject.getName());
        if (control.getIncludeCatalog()) {
            change.setCatalogName(missingObject.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(missingObject.getSchema().getName());
        }
        return new Change[]{change};
    }
}
