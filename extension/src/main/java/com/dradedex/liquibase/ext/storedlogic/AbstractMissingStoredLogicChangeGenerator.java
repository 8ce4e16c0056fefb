package com.dradedex.liquibase.ext.storedlogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Changelog Generator for
 * {@link liquibase.structure.core.StoredDatabaseLogic} objects.
 */
public abstract class AbstractMissingStoredLogicChangeGenerator extends AbstractChangeGenerator implements MissingObjectChangeGenerator {

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[] {
                Table.class, View.class, Column.class
        };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        } else {
            return 1;
        }
    }

    /**
     * Updates the changes that are passed in to work correctly in MS SQL Server.
     * If the object passed in does not use <code>usesQuotedIdentifier</code>, {@code changes} will be wrapped with a raw change to set
     * QUOTED_IDENTIFIER off before the given changes and a raw change to set QUOTED_IDENTIFIER on after them.
     * <p>
     * If the database is not MS SQL Server or the object passed in is using quoted identifier, {@code changes} is returned unchanged.
     *
     * @param databaseObject Object to check using
     * @param database Current database being processed
     * @param changes Array of changes generated for this object
     * @return Changes updated if necessary to fix usage with QUOTED_IDENTIFIER for MS SQL Server
     */
    public static Change[] wrapWithQuotedIdentifier(DatabaseObject databaseObject, Database database, Change[] changes) {
        if (!(database instanceof MSSQLDatabase)) {
            return changes;
        }
        if (!databaseObject.getAttribute("usesQuotedIdentifier", Boolean.TRUE)) {
            List<Change> returnChanges = new ArrayList<>(Arrays.asList(changes));
            returnChanges.add(0, new RawSQLChange("SET QUOTED_IDENTIFIER OFF"));
            returnChanges.add(new RawSQLChange("SET QUOTED_IDENTIFIER ON"));
            return returnChanges.toArray(new Change[returnChanges.size()]);
        }
        return changes;
    }

    public static <T extends Change> T findChange(Class<T> type, Change[] changes) {
        for (Change change : changes) {
            if (type.isAssignableFrom(change.getClass())) {
                return (T) change;
            }
        }
        return null;
    }

}
