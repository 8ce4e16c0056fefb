/*
 * Turns the differences found for one check constraint into changelog changes. A changed body
 * yields a drop followed by an add that carries the reference body, since the body cannot be
 * altered in place. A changed disabled flag yields a single disable or enable change. The two
 * checks run independently, so when both properties differ the array holds the drop, the add, and
 * then the enable or disable change. Catalog and schema names are copied from the constraint's
 * table only when the output control asks for them.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DisableCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DropCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.EnableCheckConstraintChange;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class ChangedCheckConstraintChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Any CheckConstraint class or subclass gets 101 so this generator is preferred over
        // lower-priority generators that also accept the type; every other type gets PRIORITY_NONE
        // and is left to other generators.
        if (CheckConstraint.class.isAssignableFrom(objectType)) {
            return 101;
        }

        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject databaseObject, ObjectDifferences objectDifferences, DiffOutputControl diffOutputControl,
                               Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        CheckConstraint checkConstraint = (CheckConstraint) databaseObject;
        List<Change> changes = new ArrayList<>();

        // The key "body" must match the attribute name CheckConstraint stores its body under. The
        // drop is listed before the add so the old definition is gone before the same constraint
        // name is reused.
        if (objectDifferences.isDifferent("body")) {
            //Cannot alter body directly, need to drop and recreate
            DropCheckConstraintChange dccc = new DropCheckConstraintChange();
            dccc.setTableName(checkConstraint.getTable().getName());
            if (diffOutputControl.getIncludeCatalog()) {
                dccc.setCatalogName(checkConstraint.getTable().getSchema().getCatalogName());
            }
            if (diffOutputControl.getIncludeSchema()) {
                dccc.setSchemaName(checkConstraint.getTable().getSchema().getName());
            }
            dccc.setConstraintName(checkConstraint.getName());

            AddCheckConstraintChange capc = new AddCheckConstraintChange();
            capc.setTableName(checkConstraint.getTable().getName());
            if (diffOutputControl.getIncludeCatalog()) {
                capc.setCatalogName(checkConstraint.getTable().getSchema().getCatalogName());
            }
            if (diffOutputControl.getIncludeSchema()) {
                capc.setSchemaName(checkConstraint.getTable().getSchema().getName());
            }
            capc.setConstraintName(checkConstraint.getName());
            // The recreated constraint keeps the object's disabled flag, so the add itself can
            // already carry the disabled state.
            capc.setDisabled(checkConstraint.isDisabled());
            // The new body is taken from the reference side of the difference, so the target ends
            // up with the reference definition.
            capc.setConstraintBody((String) objectDifferences.getDifference("body").getReferenceValue());

            changes.add(dccc);
            changes.add(capc);
        }

        if (objectDifferences.isDifferent("disabled")) {
            // The branch follows the disabled flag of the object passed in: true produces a
            // disable change, false an enable change.
            if (((CheckConstraint) databaseObject).isDisabled()) {
                DisableCheckConstraintChange dcc = new DisableCheckConstraintChange();
                dcc.setConstraintName(databaseObject.getName());
                dcc.setTableName(checkConstraint.getTable().getName());
                if (diffOutputControl.getIncludeCatalog()) {
                    // databaseObject.getSchema() resolves to the table's schema through
                    // CheckConstraint.getSchema, so these names match the ones used for the body
                    // changes above.
                    dcc.setCatalogName(databaseObject.getSchema().getCatalogName());
                }
                if (diffOutputControl.getIncludeSchema()) {
                    dcc.setSchemaName(databaseObject.getSchema().getName());
                }

                changes.add(dcc);
            } else {
                EnableCheckConstraintChange ecc = new EnableCheckConstraintChange();
                ecc.setConstraintName(databaseObject.getName());
                ecc.setTableName(checkConstraint.getTable().getName());
                if (diffOutputControl.getIncludeCatalog()) {
                    ecc.setCatalogName(databaseObject.getSchema().getCatalogName());
                }
                if (diffOutputControl.getIncludeSchema()) {
                    ecc.setSchemaName(databaseObject.getSchema().getName());
                }

                changes.add(ecc);
            }
        }

        // When neither body nor disabled differs, an empty array is returned rather than null.
        return changes.toArray(new Change[changes.size()]);
    }
}
