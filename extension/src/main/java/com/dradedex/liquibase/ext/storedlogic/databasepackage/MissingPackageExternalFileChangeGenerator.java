/*
 * Turns a missing package into a create change whose SQL lives in an external file rather than
 * inline text. Package types go to this generator ahead of its parent unless the inline-SQL
 * setting is on; it then reuses the parent's changes and points the first one at the written file.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class MissingPackageExternalFileChangeGenerator extends MissingPackageChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // When the inline-SQL setting is true, the parent generator handles packages instead;
        // non-package types are never handled here.
        if (LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() || !DatabasePackage.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database) + 100;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase, chain);

        // Assumes the parent's first change is a CreatePackageChange.
        CreatePackageChange change = (CreatePackageChange) changes[0];
        change.setRelativeToChangelogFile(true);

        // Writes the package SQL to a file, records its path, and clears the inline text so the
        // change carries only the file reference.
        String path = ObjectSqlFileUtil.writeObjectSql((DatabasePackage) missingObject);
        change.setPath(path);
        change.setPackageText(null);

        return changes;
    }
}
