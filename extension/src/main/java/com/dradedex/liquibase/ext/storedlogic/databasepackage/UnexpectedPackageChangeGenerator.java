/*
 * Produces the change that drops a package present in the comparison database but absent from the
 * reference. It claims package types at a fixed priority and builds a DropPackageChange with an
 * optional catalog and schema. It also marks the matching package body as already handled in the
 * diff control.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class UnexpectedPackageChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!DatabasePackage.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }
        // A fixed 101, independent of the database.
        return 101;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject,
                                  DiffOutputControl control,
                                  Database referenceDatabase,
                                  Database comparisonDatabase,
                                  ChangeGeneratorChain chain) {
        DropPackageChange change = new DropPackageChange();

        // Catalog and schema are set only when the diff output control asks for them.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(unexpectedObject.getSchema().getCatalogName());
        }

        if (control.getIncludeSchema()) {
            change.setSchemaName(unexpectedObject.getSchema().getName());
        }

        change.setPackageName(unexpectedObject.getName());
        // Dropping the package also drops its body, so the body needs no separate change
        DatabasePackageBody packageBody = new DatabasePackageBody();
        packageBody.setSchema(unexpectedObject.getSchema());
        packageBody.setName(unexpectedObject.getName());
        // Registers a body with the package's schema and name as already handled in the control.
        control.setAlreadyHandledUnexpected(packageBody);
        return new Change[] {change};
    }
}
