/*
 * Produces the change that creates a check constraint missing from the comparison database. It is
 * ordered after tables and columns so the constrained table exists first. It builds a single
 * AddCheckConstraintChange from the constraint's table, name, body and flags.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

public class MissingCheckConstraintChangeGenerator extends LicenseCheckingChangeGenerator
        implements MissingObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (CheckConstraint.class.isAssignableFrom(objectType)) {
            return PRIORITY_DEFAULT;
        }

        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Listing Table and Column places these changes after table and column creation in the
        // generated output.
        return new Class[]{Table.class, Column.class};
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Null means there are no types this generator must run before.
        return null;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        CheckConstraint checkConstraint = (CheckConstraint) missingObject;
        // Without a table no table name can be set, so no change is produced.
        if (checkConstraint.getTable() == null) {
            //this shouldn't happen
            return null;
        }
        AddCheckConstraintChange change = new AddCheckConstraintChange();
        change.setTableName(checkConstraint.getTable().getName());
        if (control.getIncludeCatalog()) {
            // Catalog and schema are taken from the table's schema and are written only when the
            // output control includes them.
            change.setCatalogName(checkConstraint.getTable().getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(checkConstraint.getTable().getSchema().getName());
        }
        change.setConstraintName(checkConstraint.getName());
        change.setConstraintBody(checkConstraint.getBody());
        change.setDisabled(checkConstraint.isDisabled());
        // validate is set only when it is false, so the default validated case leaves the change's
        // validate unset; for example, isValidate returning true adds nothing.
        if (!checkConstraint.isValidate()) {
            change.setValidate(checkConstraint.isValidate());
        }

        return new Change[]{change};
    }
}
