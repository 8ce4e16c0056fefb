/*
 * Takes the inline procedure change that its parent builds for a changed body and moves the SQL
 * out to a separate file. The procedure's SQL is written to that file, the change points at the
 * file relative to the changelog, and the inline text is cleared. The generator only takes part
 * when the inline-SQL setting is off.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;

/**
 * Generates the changeset to alter a stored logic object to match the other database.
 * This will handle various comparisons and generate the appropriate statements.
 */
public class ChangedStoredProcedureExternalFileChangeGenerator extends ChangedStoredProcedureChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // With inline SQL off, the priority is the parent's 101 plus 100, giving 201, so this
        // generator outranks the inline one for stored procedures. With inline SQL on, it opts
        // out.
        if (!LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() && StoredProcedure.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixChanged(changedObject, differences, control, referenceDatabase, comparisonDatabase, chain);
        // A null result from the parent means the body did not differ, so nothing is emitted here
        // either.
        if (changes == null) {
            return null;
        }
        CreateProcedureChange createProcedureChange = AbstractMissingStoredLogicChangeGenerator.findChange(CreateProcedureChange.class, changes); //we know changedObject is a procedure if we have changes (created from "super" above)
        // The path set below is then resolved against the changelog's own directory.
        createProcedureChange.setRelativeToChangelogFile(true);
        // The procedure's SQL is written out, and the returned value becomes the change's path.
        createProcedureChange.setPath(ObjectSqlFileUtil.writeObjectSql(((StoredProcedure) changedObject)));
        // The text is cleared so the change carries only the file reference, not the SQL twice.
        createProcedureChange.setProcedureText(null);

        return changes;
    }

}
