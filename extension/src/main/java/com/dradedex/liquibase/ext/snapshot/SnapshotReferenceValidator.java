/*
 * Reports references inside a snapshot that point to objects the snapshot did not collect.
 * validateReferences reads the "objects" and "referencedObjects" collections and makes two passes
 * over them. The first pass gathers every snapshot ID, plus a lowercase schema.table.column key
 * for each column. The second pass walks each object's attributes and checks every DatabaseObject
 * it finds, whether held directly or inside a collection, against those sets. Results keep
 * discovery order and drop duplicates.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;

/**
 * Utility methods for validating references in snapshots.
 *
 * A reference is considered unresolved if it points to another DatabaseObject
 * that was not included in the collected snapshot.
 */
public class SnapshotReferenceValidator {

    /**
     * Validates all references in a single snapshot.
     *
     * If a reference points to an object that was not included in the snapshot,
     * it is added to the returned unresolved-reference list for that snapshot.
     * The unresolved reference does not delete or modify the source snapshot data.
     *
     * @param snapshot The snapshot to validate
     * @return List of unresolved references in this snapshot
     */
    public static java.util.List<UnresolvedReference> validateReferences(DatabaseSnapshot snapshot) {
        java.util.List<UnresolvedReference> unresolvedRefs = new ArrayList<>();

        // A null snapshot yields an empty, mutable list rather than null.
        if (snapshot == null) {
            return unresolvedRefs;
        }

        // Build set of all object snapshot IDs in this snapshot
        Set<String> validSnapshotIds = new HashSet<>();
        Map<String, String> snapshotIdToName = new HashMap<>();
        Set<String> validColumnLookupKeys = new HashSet<>();

        // Access all collected snapshot objects via the serializable field value lookup.
        Object allFoundObject = snapshot.getSerializableFieldValue("objects");
        // A missing or differently typed "objects" value is skipped silently by this instanceof
        // check.
        if (allFoundObject instanceof DatabaseObjectCollection allFound) {
            collectSnapshotIds(allFound, validSnapshotIds, snapshotIdToName);
            collectColumnLookupKeys(allFound, validColumnLookupKeys);
        }
        // This cast accepts only null or a DatabaseObjectCollection; a value of any other type
        // throws ClassCastException.
        DatabaseObjectCollection referencedObjects = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("referencedObjects");
        if (referencedObjects != null) {
            collectSnapshotIds(referencedObjects, validSnapshotIds, snapshotIdToName);
            collectColumnLookupKeys(referencedObjects, validColumnLookupKeys);
        }

        // Now validate all objects
        if (allFoundObject instanceof DatabaseObjectCollection allFound) {
            // Checking starts only after both collections have been gathered, so a reference from
            // "objects" to something only in "referencedObjects" still resolves.
            validateCollection(allFound, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
        }
        if (referencedObjects != null) {
            validateCollection(referencedObjects, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
        }

        return unresolvedRefs;
    }

    private static void collectSnapshotIds(DatabaseObjectCollection collection,
                                           Set<String> validIds,
                                           Map<String, String> idToName) {
        for (Set<? extends DatabaseObject> objects : collection.toMap().values()) {
            for (DatabaseObject obj : objects) {
                // Objects without a snapshot ID are not recorded; checkReference likewise treats
                // references with a null ID as nothing to check.
                String snapshotId = obj.getSnapshotId();
                if (snapshotId != null) {
                    validIds.add(snapshotId);
                    if (obj.getName() != null) {
                        idToName.put(snapshotId, obj.getName());
                    }
                }
            }
        }
    }

    private static void collectColumnLookupKeys(DatabaseObjectCollection collection, Set<String> keys) {
        // toMap is keyed by class, and only the exact Column.class entry is read here; objects
        // stored under any other key add no column keys.
        Set<? extends DatabaseObject> columns = collection.toMap().get(Column.class);
        if (columns == null) {
            return;
        }

        for (DatabaseObject obj : columns) {
            String key = columnLookupKey((Column) obj);
            if (key != null) {
                keys.add(key);
            }
        }
    }

    /**
     * Builds the name-based fallback key. For example, column "ID" on relation "Users" in schema
     * "Public" gives "public.users.id", and with no schema name it gives ".users.id". A missing
     * column or relation name returns null, so such a column can only resolve by snapshot ID.
     */
    private static String columnLookupKey(Column column) {
        String columnName = column.getName();
        if (columnName == null) {
            return null;
        }

        Relation relation = column.getRelation();
        if (relation == null || relation.getName() == null) {
            return null;
        }

        String schemaName = "";
        if (relation.getSchema() != null && relation.getSchema().getName() != null) {
            schemaName = relation.getSchema().getName();
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, so keys built on
        // either side of the comparison always match.
        return (schemaName + "." + relation.getName() + "." + columnName).toLowerCase(Locale.ROOT);
    }

    private static void validateCollection(DatabaseObjectCollection collection,
                                          Set<String> validIds,
                                          Set<String> validColumnLookupKeys,
                                          java.util.List<UnresolvedReference> unresolvedRefs) {
        for (Set<? extends DatabaseObject> objects : collection.toMap().values()) {
            for (DatabaseObject obj : objects) {
                validateObject(obj, validIds, validColumnLookupKeys, unresolvedRefs);
            }
        }
    }

    private static void validateObject(DatabaseObject obj,
                                      Set<String> validIds,
                                      Set<String> validColumnLookupKeys,
                                      java.util.List<UnresolvedReference> unresolvedRefs) {
        Set<String> attributes = obj.getAttributes();
        if (attributes == null) {
            return;
        }

        for (String attrName : attributes) {
            // Each attribute is fetched as a plain Object. Only a DatabaseObject value, or
            // DatabaseObject elements of a Collection, are checked; other values such as strings
            // or nested collections are ignored.
            Object attrValue = obj.getAttribute(attrName, Object.class);
            if (attrValue == null) {
                continue;
            }

            if (attrValue instanceof DatabaseObject dbObj) {
                checkReference(obj, attrName, dbObj, validIds, validColumnLookupKeys, unresolvedRefs);
            } else if (attrValue instanceof java.util.Collection<?>) {
                for (Object o : (java.util.Collection<?>) attrValue) {
                    if (o instanceof DatabaseObject dbObject) {
                        checkReference(obj, attrName, dbObject, validIds, validColumnLookupKeys, unresolvedRefs);
                    }
                }
            }
        }
    }

    private static void checkReference(DatabaseObject sourceObj,
                                      String attrName,
                                      DatabaseObject refObj,
                                      Set<String> validIds,
                                      Set<String> validColumnLookupKeys,
                                      java.util.List<UnresolvedReference> unresolvedRefs) {
        String refSnapshotId = refObj.getSnapshotId();
        if (refSnapshotId == null || validIds.contains(refSnapshotId)) {
            return; // Valid reference or no reference to validate
        }

        // A column still counts as resolved when a column with the same schema/table/column name was collected.
        if (refObj instanceof Column column) {
            // This lets a referenced column whose snapshot ID was not collected still pass when a
            // collected column has the same schema, relation and column names, compared
            // case-insensitively.
            String refLookupKey = columnLookupKey(column);
            if (refLookupKey != null && validColumnLookupKeys.contains(refLookupKey)) {
                return;
            }
        }

        String referencedType = refObj.getClass().getSimpleName();
        // This builds the class name, '#', and snapshot ID form that
        // UnresolvedReference.extractReferencedType and extractSnapshotId take apart.
        String unresolvedRef = refObj.getClass().getName() + "#" + refSnapshotId;
        String referencedName = refObj.getName();

        // A Schema without a name is labelled by its catalog name instead, so the display is not
        // left empty.
        if (referencedName == null && refObj instanceof Schema) {
            referencedName = ((Schema) refObj).getCatalogName();
        }
        if (referencedName == null && refObj instanceof Catalog) {
            referencedName = ((Catalog) refObj).getName();
        }

        UnresolvedReference unresolved = new UnresolvedReference(
            sourceObj.getClass().getSimpleName(),
            sourceObj.getName() != null ? sourceObj.getName() : "(unknown)",
            attrName,
            unresolvedRef,
            referencedType,
            referencedName
        );

        // contains relies on record equality across all six fields, so the same source, attribute
        // and target met twice is reported and logged only once.
        if (!unresolvedRefs.contains(unresolved)) {
            unresolvedRefs.add(unresolved);
            Scope.getCurrentScope().getLog(SnapshotReferenceValidator.class)
                .fine("Found unresolved reference: " + unresolved.toDisplayString());
        }
    }
}
