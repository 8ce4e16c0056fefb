/*
 * Writes a missing trigger's body to its own SQL file and points the create change at that file
 * instead of embedding the SQL. Priority follows the changed-trigger external variant: 201 for
 * triggers when inline SQL is off and a Pro license is valid, and none otherwise. fixMissing
 * builds the parent's changes, then edits the CreateTriggerChange found among them.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.license.LicenseServiceUtils;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class MissingTriggerExternalFileChangeGenerator extends MissingTriggerChangeGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database
            referenceDatabase) {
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
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl
            control, Database referenceDatabase, Database comparisionDatabase, ChangeGeneratorChain chain) {

        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisionDatabase, chain);

        CreateTriggerChange changeDelegate = findChange(CreateTriggerChange.class, changes);
        changeDelegate.setRelativeToChangelogFile(true);
        // The file path is built from table and trigger name: table orders and trigger trg_audit
        // give trigger/orders_trg_audit.sql; with no table name, null is passed on to
        // writeObjectSql.
        String relativePath = ((Trigger) missingObject).getTableName();
        if (relativePath != null) {
            relativePath = "trigger/" + relativePath + "_" + ((Trigger) missingObject).getName() + ".sql";
        }
        // The change records the path returned by writeObjectSql, not the computed one, and that
        // path is read relative to the changelog file.
        changeDelegate.setPath(ObjectSqlFileUtil.writeObjectSql((Trigger) missingObject, ((Trigger) missingObject).getBody(), relativePath));
        changeDelegate.setTriggerBody(null);

        return changes;
    }
}
