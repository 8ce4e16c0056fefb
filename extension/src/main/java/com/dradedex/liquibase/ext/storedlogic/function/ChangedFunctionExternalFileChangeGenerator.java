/*
 * Produces the same changed-function change as its parent but stores the function's SQL in an
 * external file instead of inline. It applies only to Function types and only while the inline-SQL
 * setting is off. It then reuses the parent's change and swaps the inline body for a path that is
 * relative to the changelog.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class ChangedFunctionExternalFileChangeGenerator extends ChangedFunctionChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // When inline SQL is configured, or the object is not a Function, this generator opts out,
        // and the parent's priority of 101 decides instead.
        if (LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() || !Function.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }

        // For a Function this gives 101 + 100 = 201, so it is chosen over the inline generator.
        return super.getPriority(objectType, database) + 100;
    }

    @Override
    public Change[] fixChanged(final DatabaseObject changedObject, final ObjectDifferences objectDifferences,
                               final DiffOutputControl diffOutputControl, final Database referenceDatabase,
                               final Database comparisonDatabase, final ChangeGeneratorChain chain) {

        Change[] changes = super.fixChanged(changedObject, objectDifferences, diffOutputControl, referenceDatabase,
                comparisonDatabase, chain);
        // A null from the parent means the body did not differ, so there is nothing to move into a
        // file.
        if (changes == null) {
            return null;
        }

        // The change is located by type in the array the parent returned, because the wrapping
        // helper may have returned an array with more than one element.
        CreateFunctionChange change = AbstractMissingStoredLogicChangeGenerator.findChange(CreateFunctionChange.class,
                changes);

        //set new attributes for file-based function
        change.setRelativeToChangelogFile(Boolean.TRUE);
        // writeObjectSql receives the changed Function, and the path it returns is recorded on the
        // change.
        change.setPath(ObjectSqlFileUtil.writeObjectSql((Function) changedObject));
        // The inline body is cleared so that the change refers only to the external file.
        change.setFunctionBody(null);
        return changes;
    }

}
