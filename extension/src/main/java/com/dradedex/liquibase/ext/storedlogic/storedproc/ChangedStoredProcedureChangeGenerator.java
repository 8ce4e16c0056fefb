package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

/**
 * Generates the changeset to alter a stored logic object to match the other database.
 * This will handle various comparisons and generate the appropriate statements.
 */
public class ChangedStoredProcedureChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    /**
     * Claims stored procedures at 101. Every other object type gets PRIORITY_NONE, so the chain
     * hands those types to other generators.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (StoredProcedure.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // Only a body difference produces a change. Any other difference falls through to return
        // null, and this generator then emits nothing for the object.
        if (differences.isDifferent("body")) {
            CreateProcedureChange replacedProcedure = new CreateProcedureChange();
            // The body goes through convertToReplace for the comparison database, so the emitted
            // text is aimed at the database being brought in line.
            replacedProcedure.setProcedureText(convertToReplace(((StoredDatabaseLogic<?>) changedObject).getBody(), comparisonDatabase));

            replacedProcedure.setProcedureName(changedObject.getAttribute("procedureName", changedObject.getName()));
            if (control.getIncludeCatalog()) {
                replacedProcedure.setCatalogName(changedObject.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                replacedProcedure.setSchemaName(changedObject.getSchema().getName());
            }
            // On SQL Server and MySQL/MariaDB the change is flagged replace-if-exists because the procedure
            // already exists in the compared database (PostgreSQL bodies already read CREATE OR REPLACE).
            if (referenceDatabase instanceof MSSQLDatabase || referenceDatabase instanceof MySQLDatabase) {
                replacedProcedure.setReplaceIfExists(true);
            }
            return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(changedObject, referenceDatabase, new Change[]{replacedProcedure});
        }

        return null;
    }
}
