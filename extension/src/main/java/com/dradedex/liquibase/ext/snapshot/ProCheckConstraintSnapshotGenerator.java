/*
 * Takes the place of the standard check-constraint snapshot generator when a Pro license is valid,
 * ranking one step higher on Oracle. Check constraint examples go to the parent's snapshot. Any
 * other example goes down the chain and then, if its type is one this generator adds to, to
 * addTo(). On Oracle, addTo() for a Schema fetches the schema's check constraints in one service
 * call and attaches the user-defined ones, using the inherited foundAllCheckConstraints and
 * constraintsByTableName fields as shared state.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintServiceFactory;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class ProCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Naming the parent here lets the snapshot framework use this generator in its place.
        return new Class[] { CheckConstraintSnapshotGenerator.class };
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Without a valid Pro license the generator reports PRIORITY_NONE and is not chosen.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        int priority = super.getPriority(objectType, database);
        // On Oracle a usable parent priority is raised by one, e.g. 5 becomes 6, so this generator
        // ranks above one at the parent's level; PRIORITY_NONE is left unchanged.
        if (database instanceof OracleDatabase && priority != PRIORITY_NONE) {
            return priority + 1;
        }
        return priority;
    }

    /**
     * Check constraints themselves are delegated to the parent. For other objects the
     * chain result (or the example when the chain returns nothing) is passed to addTo()
     * when this generator adds to the example's type.
     */
    @Override
    public DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain)
            throws DatabaseException, InvalidExampleException {
        if (example == null) {
            return null;
        }

        // Check constraints, including subclasses, are snapshotted entirely by the parent.
        if (CheckConstraint.class.isAssignableFrom(example.getClass())) {
            return super.snapshot(example, snapshot, chain);
        }

        DatabaseObject chainResponse = chain.snapshot(example, snapshot);
        // addTo() works on the example when the chain finds nothing, yet the method still returns
        // the chain's result, which may be null.
        DatabaseObject target = chainResponse != null ? chainResponse : example;

        if (shouldAddTo(example.getClass(), snapshot) && addsTo() != null) {
            for (Class<? extends DatabaseObject> addTo : addsTo()) {
                // Only the first matching addsTo() type triggers addTo(), so it runs at most once
                // per call.
                if (addTo.isAssignableFrom(example.getClass())) {
                    addTo(target, snapshot);
                    return chainResponse;
                }
            }
        }

        return chainResponse;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (snapshot.getDatabase() instanceof OracleDatabase && foundObject instanceof Schema) {
            Schema schema = (Schema) foundObject;

            // Skip CHECK constraint snapshot when the snapshot control
            // doesn't include CheckConstraint.
            if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
                return;
            }

            Scope.getCurrentScope().getLog(this.getClass()).info(
                    "ProCheckConstraintSnapshotGenerator: processing Oracle schema with streaming bulk optimization");
            // Both fields are reset first; if the service is missing or loading throws,
            // foundAllCheckConstraints stays false.
            this.foundAllCheckConstraints = false;
            this.constraintsByTableName = null;

            CheckConstraintService checkConstraintService = Scope.getCurrentScope()
                    .getSingleton(CheckConstraintServiceFactory.class)
                    .getService(snapshot.getDatabase());
            if (checkConstraintService == null) {
                return;
            }

            // Keep only user-defined constraints
            for (CheckConstraint constraint : checkConstraintService
                    .getCheckConstraintsForSchema(schema, snapshot.getDatabase(), snapshot).constraints()) {
                if (isUserDefinedConstraint(constraint)) {
                    schema.addDatabaseObject(constraint);
                }
            }

            // Set only after every returned constraint has been examined.
            this.foundAllCheckConstraints = true;
        } else {
            // Non-Oracle databases and non-schema objects keep the parent's behaviour.
            super.addTo(foundObject, snapshot);
        }
    }
}
