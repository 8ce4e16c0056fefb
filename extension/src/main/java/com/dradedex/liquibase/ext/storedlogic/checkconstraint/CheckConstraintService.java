/*
 * Contract for a database-specific source of check constraints. A priority says whether and how
 * strongly an implementation applies to a database, and the three lookups fetch constraints for
 * one table, for a whole schema, or for a single example constraint.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

public interface CheckConstraintService {
    int PRIORITY_DEFAULT = 1;
    int PRIORITY_NONE = -1;

    int getPriority(Database database);

    List<CheckConstraint> getCheckConstraintsForTable(
            Table table, Database database) throws DatabaseException;

    CheckConstraintSchemaResult getCheckConstraintsForSchema(
            Schema schema, Database database, DatabaseSnapshot databaseSnapshot) throws DatabaseException;

    CheckConstraint snapshotCheckConstraint(
            CheckConstraint example, Database database) throws DatabaseException;

    /**
     * Schema lookup result pairing the constraint list with the implementation's
     * fetchedAcrossSchemas flag.
     */
    record CheckConstraintSchemaResult(List<CheckConstraint> constraints, boolean fetchedAcrossSchemas) {
    }

}
