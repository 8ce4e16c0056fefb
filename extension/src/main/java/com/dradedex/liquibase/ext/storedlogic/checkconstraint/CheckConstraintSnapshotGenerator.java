/*
 * Snapshots check constraints and attaches them to schemas and tables. When a Schema is added, all
 * its constraints are fetched through the selected service, implicit NOT NULL checks are dropped,
 * the rest are added to the schema, and a flag is set if any were found. Tables added afterwards
 * then take their constraints from a name index built once from that schema's snapshot copy;
 * without the flag, each table is queried by itself. The flag and the index are instance state
 * reset at each Schema, so a schema must be processed before its tables for the cached path to
 * apply, and every table's list ends up sorted.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class CheckConstraintSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    /**
     * Set by the schema pass when it found at least one constraint; switches both snapshotObject
     * and table handling over to the cached path.
     */
    protected boolean foundAllCheckConstraints = false;
    /**
     * Cached index of all check constraints of the current schema grouped by table name.
     */
    protected Map<String, List<CheckConstraint>> constraintsByTableName;


    public CheckConstraintSnapshotGenerator() {
        super(CheckConstraint.class, new Class[]{Schema.class, Table.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The generator only takes part when some service supports this database.
        if (getService(database) != null) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // After a schema pass has found constraints, the example is returned unchanged with no
        // service call.
        if (foundAllCheckConstraints) {
            return example;
        }

        Database database = snapshot.getDatabase();
        CheckConstraintService service = getService(database);
        if (service == null) {
            return null;
        }
        CheckConstraint curr = (CheckConstraint) example;
        CheckConstraint result = service.snapshotCheckConstraint(curr, database);
        if (result != null) {
            // The service result is given the example's table object, so it refers to the same
            // table instance as the example.
            result.setTable(curr.getTable());
        }
        return result;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Nothing is gathered when the snapshot control excludes CheckConstraint.
        if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
            return;
        }

        Database database = snapshot.getDatabase();
        CheckConstraintService service = getService(database);
        if (service == null) {
            return;
        }

        if (!(foundObject instanceof Table)) {
            if (!(foundObject instanceof Schema)) {
                return;
            }

            // Clearing the flag and the index before the query keeps state from an earlier schema
            // from serving this schema's tables.
            this.foundAllCheckConstraints = false;
            this.constraintsByTableName = null; // Reset the index
            Schema schema = (Schema) foundObject;

            CheckConstraintService.CheckConstraintSchemaResult result = service.getCheckConstraintsForSchema(schema, database, snapshot);

            for (CheckConstraint checkConstraint : result.constraints()) {
                if (isUserDefinedConstraint(checkConstraint)) {
                    // Only constraints that pass the NOT NULL filter enter the schema, so the
                    // index built from it never contains the filtered ones.
                    schema.addDatabaseObject(checkConstraint);
                }
            }

            // Consider snapshot complete if ANY constraints were found.
            this.foundAllCheckConstraints = !result.constraints().isEmpty();
            return;
        }

        Table table = (Table) foundObject;
        // The cached path reads from the index. Otherwise the service is queried for this table
        // alone, and kept constraints are appended to the table's checkConstraints list, which is
        // created on first use.
        if (foundAllCheckConstraints) {
            addConstraintsToTable(foundObject, snapshot, database, table);
        } else {
            List<CheckConstraint> constraintsForTable = service.getCheckConstraintsForTable(
                    table, database);
            for (CheckConstraint checkConstraint : constraintsForTable) {
                if (isUserDefinedConstraint(checkConstraint)) {
                    List checkConstraints = table.getAttribute("checkConstraints", List.class);
                    if (checkConstraints == null) {
                        checkConstraints = new ArrayList<>();
                        table.setAttribute("checkConstraints", checkConstraints);
                    }

                    checkConstraints.add(checkConstraint);
                }
            }
        }

        // The list is sorted in place whichever path filled it, so its order does not depend on
        // the order in which the service returned rows.
        List checkConstraints = table.getAttribute("checkConstraints", List.class);
        if (checkConstraints != null) {
            sortCheckConstraints(checkConstraints);
        }
    }

    /**
     * Adds check constraints to a table from a snapshot
     */
    protected void addConstraintsToTable(DatabaseObject foundObject, DatabaseSnapshot snapshot, Database database, Table table) {
        // The schema is looked up in the snapshot because the constraints were added to that copy;
        // if the snapshot holds no such schema, the table gets nothing.
        Schema foundInfo = snapshot.get(foundObject.getSchema());
        if (foundInfo != null) {

            // The index is built at most once per schema pass and reused by every later table of
            // that schema.
            if (constraintsByTableName == null) {
                constraintsByTableName = buildConstraintsByTableIndex(foundInfo, database);
            }

            // Index keys and this lookup both pass through correctObjectName, so names that the
            // database folds to the same form meet on one key.
            String tableName = database.correctObjectName(table.getName(), Table.class);
            List<CheckConstraint> matchingConstraints = constraintsByTableName.get(tableName);
            if (matchingConstraints != null) {

                List<CheckConstraint> checkConstraints =
                        table.getAttribute("checkConstraints", List.class);

                if (checkConstraints == null) {
                    checkConstraints = new ArrayList<>(matchingConstraints.size());
                    table.setAttribute("checkConstraints", checkConstraints);
                }

                // Index entries are appended after any constraints already in the table's list.
                for (CheckConstraint cc : matchingConstraints) {
                    checkConstraints.add(cc);
                }
            }
        }
    }

    private Map<String, List<CheckConstraint>> buildConstraintsByTableIndex(Schema schema, Database database) {
        Map<String, List<CheckConstraint>> index = new HashMap<>();

        for (CheckConstraint constraint : schema.getDatabaseObjects(CheckConstraint.class)) {
            Table table = constraint.getTable();
            // Constraints without a table, or whose table has no name, are left out of the index.
            if (table != null && table.getName() != null) {
                String corrected = database.correctObjectName(table.getName(), Table.class);
                index
                    .computeIfAbsent(corrected, k -> new ArrayList<>())
                    .add(constraint);
            }
        }
        
        Scope.getCurrentScope().getLog(getClass()).fine(
            "Built check constraint index: " + index.size() + " tables with constraints"
        );
        
        return index;
    }

    protected void sortCheckConstraints(List<CheckConstraint> checkConstraints) {
        checkConstraints.sort(new Comparator<CheckConstraint>() {
            @Override
            public int compare(CheckConstraint o1, CheckConstraint o2) {
                int i;
                // Sorts by trimmed name first, then by the "name on table" string; for example,
                // CK_A comes before CK_B, and two constraints named CK on T1 and T2 are ordered by
                // table name.
                if ((i = StringUtil.trimToEmpty(o1.getName()).compareTo(StringUtil.trimToEmpty(o2.getName()))) == 0) {
                    return o1.toString().compareTo(o2.toString());
                } else {
                    return i;
                }
            }
        });
    }

    // COL1 IS NOT NULL should not be considered to be a CHECK constraint but rather one that implies the column is
    // not null. These constraints will have an IS NOT NULL implementation of the form
    // "<column_name>" IS NOT NULL.
    protected boolean isUserDefinedConstraint(CheckConstraint constraint) {
        // The whole body must match an optional opening quote, a word, a closing quote and " IS
        // NOT NULL". So "COL1" IS NOT NULL returns false, while COL1 > 0 or a body with no closing
        // quote returns true.
        String body = constraint.getBody();
        if (body == null) {
            // constraints without a body are not filtered
            return true;
        }
        if (!body.matches("\"?\\w+\" IS NOT NULL")) {
            return true;
        }
        return false;

    }

    private CheckConstraintService getService(Database database) {
        // The factory is a scope singleton, so every call shares its cached service list.
        return Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class).getService(database);
    }

    /**
     * Value holder that pairs SQL text with a flag for fetching across schemas; because it is an
     * inner class, each instance needs an enclosing generator.
     */
    public class SqlExt {
        private final String sql;
        private final boolean fetchedAcrossSchemas;

        public SqlExt(String sql, boolean fetchedAcrossSchemas) {
            this.sql = sql;
            this.fetchedAcrossSchemas = fetchedAcrossSchemas;
        }

        /**
         * The one-argument form sets the flag to false.
         */
        public SqlExt(String sql) {
            this(sql, false);
        }

        public String getSql() {
            return sql;
        }

        public boolean isFetchedAcrossSchemas() {
            return fetchedAcrossSchemas;
        }
    }
}
