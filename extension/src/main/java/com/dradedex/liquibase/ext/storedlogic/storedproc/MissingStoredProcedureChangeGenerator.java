package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;

/**
 * Generates the changeset needed to cause the other database to also create a stored logic object.
 * This will ensure whatever DBMS specific rules apply and DBMS specific statements are added as needed.
 */
public class MissingStoredProcedureChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    /**
     * Claims stored procedures at 101, the same level as the changed-procedure generator. All
     * other types get PRIORITY_NONE.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (StoredProcedure.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // The cast relies on getPriority only accepting StoredProcedure types.
        StoredProcedure storedProcedure = (StoredProcedure) missingObject;
        CreateProcedureChange createProcedure = new CreateProcedureChange();
        createProcedure.setProcedureText(storedProcedure.getBody());
        createProcedure.setProcedureName(missingObject.getAttribute("procedureName", missingObject.getName()));
        if (control.getIncludeCatalog()) {
            createProcedure.setCatalogName(storedProcedure.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            createProcedure.setSchemaName(storedProcedure.getSchema().getName());
        }
        // Replace-if-exists is set only for SQL Server, and only when the body lacks "AS EXTERNAL
        // NAME" in any letter case. A null body throws NullPointerException at toUpperCase.
        if (referenceDatabase instanceof MSSQLDatabase && !storedProcedure.getBody().toUpperCase().contains("AS EXTERNAL NAME")) { //TODO: maybe also check against the comparison database too
            createProcedure.setReplaceIfExists(true);
        }
        // The create change is returned inside whatever wrapping wrapWithQuotedIdentifier applies
        // for this object and database.
        return wrapWithQuotedIdentifier(missingObject, referenceDatabase, new Change[]{createProcedure});
    }
}
