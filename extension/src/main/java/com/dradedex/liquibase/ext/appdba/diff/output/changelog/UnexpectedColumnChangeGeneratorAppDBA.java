/*
 * Replaces the drop-column changes produced by the stock unexpected-column generator with
 * MarkUnusedChange entries. This happens for Oracle columns, under a valid pro license, when the
 * mark-unused setting is on. getPriority decides whether this generator outranks the base one.
 * fixUnexpected lets the base generator build its changes, then swaps each DropColumnChange in the
 * returned array in place and leaves other changes untouched.
 */
package com.dradedex.liquibase.ext.appdba.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.markunused.change.MarkUnusedChange;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import liquibase.change.Change;
import liquibase.change.core.DropColumnChange;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.UnexpectedColumnChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;

public class UnexpectedColumnChangeGeneratorAppDBA extends UnexpectedColumnChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }

        // Only Oracle columns qualify; any other database or object type falls through to
        // PRIORITY_NONE.
        boolean supportedDatabase = (database instanceof OracleDatabase && Column.class.isAssignableFrom(objectType));

        if (supportedDatabase && LiquibaseProConfiguration.MARK_UNUSED_NOT_DROP.getCurrentValue()) {
            int priority = super.getPriority(objectType, database);
            if (priority == PRIORITY_NONE) {
                return PRIORITY_NONE;
            }
            // Adding 100 to the base priority lets this generator win over the base one for the
            // same object, while PRIORITY_NONE from the base is passed through so an unsupported
            // case stays unsupported.
            return priority + 100;
        }

        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixUnexpected(unexpectedObject, control, referenceDatabase, comparisonDatabase, chain);

        // A null array from the base generator is returned as is.
        if (changes != null) {
            for (int i = 0; i < changes.length; i++) {
                if (changes[i] instanceof DropColumnChange) {
                    changes[i] = new MarkUnusedChange((DropColumnChange) changes[i]);
                }
            }
        }

        return changes;
    }

}
