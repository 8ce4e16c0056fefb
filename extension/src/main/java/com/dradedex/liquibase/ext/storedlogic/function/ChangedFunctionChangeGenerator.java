/*
 * Builds a CreateFunctionChange when a diff finds that a function's body differs between two
 * databases. The diff framework asks getPriority whether this generator handles the object type,
 * then calls fixChanged with the object from the comparison database. Only a body difference
 * produces a change. That change carries the converted body, the resolved function name and, where
 * diffOutputControl asks for them, the catalog and schema names.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;

public class ChangedFunctionChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Function and its subclasses get 101. The external-file subclass adds 100 to this value,
		// so when it applies it bids 201 and outranks this generator.
		if (Function.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

	@Override
	public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences objectDifferences, DiffOutputControl
			diffOutputControl, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain
			chain) {
        // Only the "body" attribute triggers a change; a difference in any other attribute falls
        // through to the null return.
        if (objectDifferences.isDifferent("body")) {
            CreateFunctionChange change = new CreateFunctionChange();
            // The body comes from the changed object and is passed through convertToReplace
            // together with the comparison database before it is stored on the change.
            change.setFunctionBody(convertToReplace(((StoredDatabaseLogic) changedObject).getBody(),
                    comparisonDatabase));
            // The name comes from the functionName attribute when it is non-empty and from getName
            // otherwise; a non-Function object makes this throw IllegalArgumentException.
            change.setFunctionName(Function.getFunctionName(changedObject));

            if (diffOutputControl.getIncludeCatalog()) {
                change.setCatalogName(changedObject.getSchema().getCatalogName());
            }

            if (diffOutputControl.getIncludeSchema()) {
                change.setSchemaName(changedObject.getSchema().getName());
            }

            // Replace-if-exists is set only when the reference database is SQL Server or MySQL;
            // every other platform leaves the flag unset.
            if (referenceDatabase instanceof MSSQLDatabase || referenceDatabase instanceof MySQLDatabase) {
                change.setReplaceIfExists(Boolean.TRUE);
            }
            // The single-element change array goes to the shared wrapWithQuotedIdentifier helper
            // together with the object and the reference database, and its result is returned.
            return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(changedObject, referenceDatabase,
                    new Change[]{change});
        }
        return null;
    }

}
