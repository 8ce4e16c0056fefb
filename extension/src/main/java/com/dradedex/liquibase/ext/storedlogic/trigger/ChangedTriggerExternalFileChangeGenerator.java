/*
 * Variant of the changed-trigger generator that moves a replaced trigger's body out of the
 * changelog into a separate SQL file. It takes over only when inline SQL is switched off, the
 * object is a trigger and a Pro license is valid. It then reuses the parent's fixChanged output
 * and rewrites each CreateTriggerChange to point at the written file.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.license.LicenseServiceUtils;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class ChangedTriggerExternalFileChangeGenerator extends ChangedTriggerChangeGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database
            referenceDatabase) {
        // With inline SQL on, this generator opts out and the parent's priority of 101 stays in
        // effect; otherwise triggers get 101 + 100 = 201.
        if (LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue()) {
            return PRIORITY_NONE;
        }
        if (Trigger.class.isAssignableFrom(objectType)) {
            if (LicenseServiceUtils.isProLicenseValid()) {
                return super.getPriority(objectType, referenceDatabase) + 100;
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences
            differences, DiffOutputControl control, Database referenceDatabase, Database
                                       comparisionDatabase, ChangeGeneratorChain chain) {

        Change[] changes = super.fixChanged(changedObject, differences, control, referenceDatabase, comparisionDatabase, chain);
        // An empty result is turned into null rather than an empty array.
        if (changes == null || changes.length == 0) {
            return null;
        }

        // Only create changes carry a body; enable and disable changes are returned untouched.
        for (Change change : changes) {
            if (change instanceof CreateTriggerChange) {
                CreateTriggerChange triggerChange = ((CreateTriggerChange) change);
                triggerChange.setRelativeToChangelogFile(true);
                triggerChange.setPath(ObjectSqlFileUtil.writeObjectSql((Trigger) changedObject));
                // The body is cleared after the path is set, so the change refers to the file
                // instead of holding inline text.
                triggerChange.setTriggerBody(null);
            }
        }

        return changes;
    }
}
