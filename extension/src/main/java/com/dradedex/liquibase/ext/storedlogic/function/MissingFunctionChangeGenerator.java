/*
 * Builds a CreateFunctionChange for a function that exists in the reference database but is absent
 * from the target. The change carries the function's stored body as it is, the resolved name and,
 * where diffOutputControl asks for them, the catalog and schema names, and is then passed to the
 * inherited quoting wrapper.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class MissingFunctionChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Function types get 101, which is the base that the external-file subclass raises to 201.
        if (Function.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(
            final DatabaseObject missingObject, final DiffOutputControl diffOutputControl,
            final Database referenceDatabase, final Database comparisonDatabase, final ChangeGeneratorChain chain) {

        CreateFunctionChange change = new CreateFunctionChange();
        if (diffOutputControl.getIncludeCatalog()) {
            change.setCatalogName(missingObject.getSchema().getCatalogName());
        }
        if (diffOutputControl.getIncludeSchema()) {
            change.setSchemaName(missingObject.getSchema().getName());
        }
        change.setFunctionName(Function.getFunctionName(missingObject));
        // The object is cast directly to Function, so any other type fails with
        // ClassCastException; unlike the changed-function path, the body gets no conversion.
        change.setFunctionBody(((Function) missingObject).getBody());

        // On SQL Server, replace-if-exists is set unless the upper-cased body contains "AS
        // EXTERNAL NAME", so a body written as "as external name" is also excluded. No other
        // platform sets the flag here.
        if (referenceDatabase instanceof MSSQLDatabase &&
                !change.getFunctionBody().toUpperCase().contains("AS EXTERNAL NAME")) {
            change.setReplaceIfExists(Boolean.TRUE);
        }
        return wrapWithQuotedIdentifier(missingObject, referenceDatabase, new Change[]{change});
    }

}
