package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;

/**
 * Generates the changeset needed to cause the other database to also create a stored logic object.
 * This will ensure whatever DBMS specific rules apply and DBMS specific statements are added as needed.
 */
@LiquibaseService(skip = false)
public class MissingStoredProcedureExternalFileChangeGenerator extends MissingStoredProcedureChangeGenerator {

    /**
     * Active only when inline SQL is off. It then outranks the inline generator by 100 (101 + 100
     * = 201).
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() && StoredProcedure.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // Unlike the changed-procedure variant, the result from super is used without a null
        // check.
        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase, chain);
        CreateProcedureChange createProcedureChange = findChange(CreateProcedureChange.class, changes); //we know missingObject is a procedure if we have changes (created from "super" above)
        createProcedureChange.setRelativeToChangelogFile(true);
        // The body is written to its own SQL file relative to the changelog. The inline text is
        // then cleared so the change refers to the file alone.
        createProcedureChange.setPath(ObjectSqlFileUtil.writeObjectSql((StoredProcedure) missingObject));
        createProcedureChange.setProcedureText(null);

        return changes;

    }
}
