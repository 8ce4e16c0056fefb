/*
 * When the inline-SQL setting is off, extends ChangedPackageChangeGenerator so a changed package
 * header is written to a SQL file rather than embedded. The parent's single change is kept and
 * given the file path, and its inline package text is removed.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class ChangedPackageExternalFileChangeGenerator extends ChangedPackageChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The parent's priority plus 100, for example 201 on Oracle. That puts it ahead of the
        // parent whenever inline SQL is disabled and the object is a package.
        if (!LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() && DatabasePackage.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

	@Override
	public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
			DiffOutputControl control, Database referenceDatabase, Database comparisionDatabase,
			ChangeGeneratorChain chain) {

        Change[] changes = super.fixChanged(changedObject, differences, control, referenceDatabase, comparisionDatabase, chain);
        // The parent's null for an unchanged body is passed through, so no file is written.
        if (changes == null) {
            return null;
        }

        DatabasePackage existingPackage = (DatabasePackage) changedObject;

        // The cast assumes the parent's first change is a CreatePackageChange.
        CreatePackageChange change = (CreatePackageChange) changes[0];

        // point the change at the written SQL file instead of inline text
        change.setRelativeToChangelogFile(Boolean.TRUE);
        change.setPath(ObjectSqlFileUtil.writeObjectSql(existingPackage));

        // Runs after the file is written, so the package text is no longer needed on the change.
        change.setPackageText(null);

		return changes;
	}
}
