/*
 * For Oracle and EnterpriseDB, turns a detected difference in a package body into one
 * CreatePackageBodyChange. That change holds the object's body, rewritten by convertToReplace for
 * the comparison database. A difference in any field other than "body" yields no change. Catalog
 * and schema are copied only when the diff output control asks for them.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Generates a change replacing an existing DatabasePackageBody if its body differs
 *
 */
public class ChangedPackageBodyChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Subclasses add to this 101, so it is the base they are ranked against.
        if ((database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase) && DatabasePackageBody.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

	@Override
	public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
			DiffOutputControl control, Database referenceDatabase, Database comparisionDatabase,
			ChangeGeneratorChain chain) {
		// A null return, not an empty array, signals no change; the external-file subclass tests
		// for exactly that.
		if (differences.isDifferent("body")) {
            CreatePackageBodyChange change = new CreatePackageBodyChange();
            // The body comes from the changed object and is adapted for the comparison database,
            // not the reference one.
            change.setPackageBodyText(convertToReplace(((StoredDatabaseLogic) changedObject).getBody(), comparisionDatabase));
            change.setPackageBodyName(changedObject.getName());
            if (control.getIncludeCatalog()) {
                change.setCatalogName(changedObject.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                change.setSchemaName(changedObject.getSchema().getName());
            }
            // Always exactly one change, at index 0.
            return new Change[]{change};
        }
        return null;
	}
}
