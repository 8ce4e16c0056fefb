/*
 * Extends the missing-function generator so that the created function's SQL is written to an
 * external file. It takes part only for Function types while the inline-SQL setting is off. It
 * rewrites the parent's change to reference a changelog-relative path in place of the inline body.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class MissingFunctionExternalFileChangeGenerator extends MissingFunctionChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // When inline SQL is enabled, or the object is not a Function, this generator opts out and
        // the parent's 101 applies.
        if (LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() || !Function.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }

        // For a Function this returns 101 + 100 = 201, which ranks it above the inline generator.
        return super.getPriority(objectType, database) + 100;
    }

    @Override
    public Change[] fixMissing(final DatabaseObject missingObject, final DiffOutputControl diffOutputControl,
                               final Database referenceDatabase, final Database comparisonDatabase,
                               final ChangeGeneratorChain chain) {

        Change[] changes = super.fixMissing(missingObject, diffOutputControl, referenceDatabase, comparisonDatabase, chain);

        // The create change is found by type in the parent's result, because the wrapper may add
        // other changes around it.
        CreateFunctionChange change = findChange(CreateFunctionChange.class, changes);

        //set new attributes for file-based function
        change.setRelativeToChangelogFile(Boolean.TRUE);
        // The path that writeObjectSql returns for the missing Function becomes the change's path.
        change.setPath(ObjectSqlFileUtil.writeObjectSql((Function) missingObject));
        // The body is cleared so that the change relies only on the file it points to.
        change.setFunctionBody(null);
        return changes;
    }

}
