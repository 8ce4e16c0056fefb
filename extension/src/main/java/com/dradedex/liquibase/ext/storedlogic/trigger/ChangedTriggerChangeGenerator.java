/*
 * Builds the changelog changes that bring an existing trigger in line with the reference database
 * after a diff reports it as changed. It resolves the catalog, the schema and, on SQL Server, a
 * CATALOG scope once. It then emits a replacing CreateTriggerChange when the body differs, and an
 * enable or disable change when the disabled flag differs. Both kinds of change share those
 * resolved names, and the finished array is passed through wrapWithQuotedIdentifier.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DisableTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.EnableTriggerChange;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;

public class ChangedTriggerChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Claims trigger types and their subclasses with priority 101; the external-file subclass
        // adds 100 to this value, so it outranks this generator when its own conditions hold.
        if (Trigger.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisionDatabase, ChangeGeneratorChain chain) {
        List<Change> changes = new ArrayList<>();
        String schemaName = null;

        if (changedObject.getSchema() != null) {
            schemaName = changedObject.getSchema().getName();
        }

        // The trigger's own catalog wins; otherwise the schema's catalog name is used, and with no
        // schema the catalog stays null.
        String catalogName = null;
        String scope = null;
        if (((Trigger) changedObject).getCatalog() == null) {
            if (changedObject.getSchema() == null) {
                catalogName = null;
            } else {
                catalogName = changedObject.getSchema().getCatalogName();

            }
        } else {
            catalogName = ((Trigger) changedObject).getCatalog().getName();
            // The CATALOG scope is set only when the trigger carries its own catalog and the
            // comparison database is SQL Server; in every other case scope stays null and the
            // enable/disable changes receive a null scope.
            if (comparisionDatabase instanceof MSSQLDatabase) {
                scope = "CATALOG";
            }
        }

        // This runs before the disabled check, so in the returned array the body replacement
        // precedes any enable or disable step.
        if (differences.isDifferent("body")) {
            CreateTriggerChange replaceTriggerChange = new CreateTriggerChange();
            // The body goes through convertToReplace for the comparison database before it is
            // stored on the change.
            replaceTriggerChange.setTriggerBody(convertToReplace(((StoredDatabaseLogic) changedObject).getBody(), comparisionDatabase));
            replaceTriggerChange.setTriggerName(changedObject.getName());
            // Catalog and schema are set only when the output control asks for them; otherwise
            // they stay unset on the change.
            if (control.getIncludeCatalog()) {
                replaceTriggerChange.setCatalogName(catalogName);
            }

            if (control.getIncludeSchema()) {
                replaceTriggerChange.setSchemaName(schemaName);
            }

            replaceTriggerChange.setTableName(((Trigger) changedObject).getTableName());
            // Only these three reference database types get replaceIfExists; for any other type
            // the create change keeps its default.
            if (referenceDatabase instanceof MSSQLDatabase || referenceDatabase instanceof PostgresDatabase || referenceDatabase instanceof MySQLDatabase) {
                replaceTriggerChange.setReplaceIfExists(true);
            }
            changes.add(replaceTriggerChange);
        }
        if (differences.isDifferent("disabled")) {
            // The trigger's current flag picks the change: true yields a disable change, false an
            // enable change.
            if (((Trigger) changedObject).isDisabled()) {
                DisableTriggerChange disableTriggerChange = new DisableTriggerChange();
                disableTriggerChange.setTriggerName(changedObject.getName());
                disableTriggerChange.setTableName(((Trigger) changedObject).getTableName());
                disableTriggerChange.setScope(scope);

                if (control.getIncludeCatalog()) {
                    disableTriggerChange.setCatalogName(catalogName);
                }
                if (control.getIncludeSchema()) {
                    disableTriggerChange.setSchemaName(schemaName);
                }
                changes.add(disableTriggerChange);
            } else {
                EnableTriggerChange enableTriggerChange = new EnableTriggerChange();
                enableTriggerChange.setTriggerName(changedObject.getName());
                enableTriggerChange.setTableName(((Trigger) changedObject).getTableName());
                enableTriggerChange.setScope(scope);

                if (control.getIncludeCatalog()) {
                    enableTriggerChange.setCatalogName(catalogName);
                }
                if (control.getIncludeSchema()) {
                    enableTriggerChange.setSchemaName(schemaName);
                }
                changes.add(enableTriggerChange);
            }
        }
        return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(changedObject, referenceDatabase, changes.toArray(new Change[changes.size()]));
    }

}
