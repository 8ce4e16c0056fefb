package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.RestoredDatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.ObjectUtil;

/**
 * Enhanced RestoredDatabaseSnapshot that deserializes database objects from changelog files.
 * 
 * This extends RestoredDatabaseSnapshot to provide:
 * - Reference resolution that records references missing from the snapshot
 */
public class ProRestoredDatabaseSnapshot extends RestoredDatabaseSnapshot {

    /**
     * Tracks references that could not be resolved during snapshot restoration.
     * These references point to snapshot IDs that aren't in the current snapshot.
     */
    private final List<UnresolvedReference> unresolvedReferences = new ArrayList<>();

    /**
     * Maps snapshot IDs to object names for naming unresolved references.
     * Populated during load() when objects are deserialized.
     */
    private final Map<String, String> snapshotIdToName = new HashMap<>();

    /**
     * Creates a new ProRestoredDatabaseSnapshot.
     * 
     * @param database the database this snapshot represents
     * @throws DatabaseException if there's an error initializing the snapshot
     * @throws InvalidExampleException if the example is invalid
     */
    public ProRestoredDatabaseSnapshot(Database database) throws DatabaseException, InvalidExampleException {
        super(database);
    }

    /**
     * Returns the list of references that could not be resolved during snapshot restoration.
     * 
     * @return an unmodifiable list of unresolved references
     */
    public List<UnresolvedReference> getUnresolvedReferences() {
        // This is a read-only view over the live list, so references recorded later also show up
        // in it.
        return Collections.unmodifiableList(unresolvedReferences);
    }

    /**
     * Pre-populates the snapshotIdToName map from an external source.
     * This should be called before load() if you have access to all objects
     * in the snapshot from another source.
     * 
     * @param nameMap map from snapshot ID to object name
     */
    public void setSnapshotIdToNameMap(Map<String, String> nameMap) {
        // Entries are added, not replaced wholesale. Ids captured later during load() overwrite
        // entries with the same id.
        this.snapshotIdToName.putAll(nameMap);
    }

    @Override
    public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        try {
            // Each section feeds a different snapshot collection. allObjects holds both sections
            // so references can resolve across them. Keys have the form "className#snapshotId".
            Map<String, DatabaseObject> referencedObjects = new HashMap<>();
            Map<String, DatabaseObject> objects = new HashMap<>();
            Map<String, DatabaseObject> allObjects = new HashMap<>();
            
            ParsedNode databaseNode = parsedNode.getChild(null, "database");
            DatabaseConnection conn = this.getDatabase().getConnection();
            // The version and user are taken from the file only for an offline connection. With a
            // live connection the database node is ignored.
            if (databaseNode != null && (conn instanceof OfflineConnection)) {
                ((OfflineConnection) conn).setDatabaseMajorVersion(databaseNode.getChildValue(null, "majorVersion", Integer.class));
                ((OfflineConnection) conn).setDatabaseMinorVersion(databaseNode.getChildValue(null, "minorVersion", Integer.class));
                ((OfflineConnection) conn).setProductVersion(databaseNode.getChildValue(null, "productVersion", String.class));
                ((OfflineConnection) conn).setConnectionUserName(databaseNode.getChildValue(null, "user", String.class));
            }

            // Load referenced objects first
            this.loadObjectsWithNameCapture(referencedObjects, allObjects, parsedNode.getChild(null, "referencedObjects"), resourceAccessor);

            // Then load main objects
            this.loadObjectsWithNameCapture(objects, allObjects, parsedNode.getChild(null, "objects"), resourceAccessor);

            // Resolve references between objects and add to appropriate collections
            resolveReferencesAndPopulate(objects, referencedObjects, allObjects);

        } catch (Exception e) {
            // Any failure, including class lookup and reflection, surfaces as a
            // ParsedNodeException.
            throw new ParsedNodeException(e);
        }
    }
    
    /**
     * Resolves references between objects and populates the snapshot's collections.
     */
    public void resolveReferencesAndPopulate(Map<String, DatabaseObject> objectsMap, Map<String, DatabaseObject> referencedObjectsMap, Map<String, DatabaseObject> allObjects) throws ParsedNodeException {
        try {
            // Resolve references between objects using allObjects for full reference resolution
            for (DatabaseObject object : allObjects.values()) {
                // The attribute names are copied first because the loop replaces attribute values
                // while iterating.
                for (String attr : new ArrayList<>(object.getAttributes())) {
                    Object value = object.getAttribute(attr, Object.class);

                    // A string equal to a key in allObjects is replaced by that object. The
                    // property setter is used when the property exists; otherwise the value goes
                    // in as a raw attribute.
                    if (value instanceof String && allObjects.containsKey(value)) {
                        String stringValue = (String) value;
                        if (ObjectUtil.hasProperty(object, attr)) {
                            ObjectUtil.setProperty(object, attr, allObjects.get(stringValue));
                        } else {
                            object.setAttribute(attr, allObjects.get(stringValue));
                        }
                    } else if (value instanceof Collection && !((Collection) value).isEmpty() && allObjects.containsKey(((Collection) value).iterator().next())) {
                        // This branch is entered only when the first element is a known key. Each
                        // element is then resolved on its own: found ids become objects, unfound
                        // snapshot references are recorded and dropped, other strings and
                        // non-objects are dropped. The new list can therefore be shorter than the
                        // original.
                        List<DatabaseObject> newList = new ArrayList<>();
                        for (Object v : (Collection) value) {
                            if (v instanceof String) {
                                String stringValue = (String) v;
                                DatabaseObject dbObj = allObjects.get(stringValue);
                                if (dbObj != null) {
                                    newList.add(dbObj);
                                } else if (UnresolvedReference.isSnapshotReference(stringValue)) {
                                    // Reference not found in snapshot - record it and continue
                                    recordUnresolvedReference(object, attr, stringValue);
                                } else {
                                    // Non-reference string (unlikely in collection context)
                                    Scope.getCurrentScope().getLog(getClass()).fine(
                                        "Skipping non-reference string in collection for " + 
                                        object.getClass().getSimpleName() + "." + attr);
                                }
                            } else if (v instanceof DatabaseObject) {
                                newList.add((DatabaseObject) v);
                            }
                        }
                        if (ObjectUtil.hasProperty(object, attr)) {
                            ObjectUtil.setProperty(object, attr, newList);
                        } else {
                            object.setAttribute(attr, newList);
                        }
                    } else if (value instanceof String && UnresolvedReference.isSnapshotReference((String) value)) {
                        // Single value reference that's not in the snapshot
                        // Record as unresolved and set to null
                        String unresolvedRef = (String) value;
                        // The id string is cleared after recording, so no dangling reference stays
                        // on the object.
                        recordUnresolvedReference(object, attr, unresolvedRef);
                        object.setAttribute(attr, null);
                    } else if (value != null && ObjectUtil.hasProperty(object, attr)) {
                        // Byte arrays bound for a String property are decoded with the configured
                        // output file encoding.
                        if (value instanceof byte[] && ObjectUtil.getPropertyType(object, attr).equals(String.class)) {
                            value = new String((byte[]) value, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
                        }
                        // The raw attribute is cleared first, so the stored value comes only from
                        // the property setter.
                        object.setAttribute(attr, null);
                        ObjectUtil.setProperty(object, attr, value);
                    }
                }
            }
            
            // Add all objects using parent class collections
            for (DatabaseObject obj : objectsMap.values()) {
                // Objects join the snapshot collections only after every reference has been
                // resolved.
                collection("objects").add(obj);
            }
            for (DatabaseObject obj : referencedObjectsMap.values()) {
                collection("referencedObjects").add(obj);
            }
        } catch (Exception e) {
            throw new ParsedNodeException(e);
        }
    }
    
    /** The host's collection serialized under the given field name ("objects" or "referencedObjects"). */
    private DatabaseObjectCollection collection(String field) {
        return (DatabaseObjectCollection) getSerializableFieldValue(field);
    }

    private void loadObjectsWithNameCapture(Map<String, DatabaseObject> objectMap, Map<String, DatabaseObject> allObjects, ParsedNode node, ResourceAccessor resourceAccessor) throws ReflectiveOperationException, ParsedNodeException {
        if (node == null) {
            return;
        }

        for (ParsedNode typeChild : node.getChildren()) {
            // Each type node is named by a fully qualified class name. An unknown name throws
            // ClassNotFoundException, which load() wraps.
            Class<? extends DatabaseObject> objectType = (Class<? extends DatabaseObject>) Class.forName(typeChild.getName());
            for (ParsedNode objectNode : typeChild.getChildren()) {
                // Each object type needs a public no-argument constructor.
                DatabaseObject databaseObject = objectType.getConstructor().newInstance();
                databaseObject.load(objectNode, resourceAccessor);

                String snapshotId = databaseObject.getSnapshotId();
                // The key must equal the reference strings stored in attributes, for example
                // "liquibase.structure.core.Table#1a".
                String key = objectType.getName() + "#" + snapshotId;
                // Main objects are loaded after referenced objects, so on a key clash allObjects
                // keeps the main object.
                objectMap.put(key, databaseObject);
                allObjects.put(key, databaseObject);

                // Capture snapshot ID -> name mapping for reference resolution
                String objectName = databaseObject.getName();
                // Objects that lack a name or an id cannot be named later in unresolved
                // references.
                if (objectName != null && snapshotId != null) {
                    snapshotIdToName.put(snapshotId, objectName);
                }
            }
        }
    }

    /**
     * Records an unresolved reference for later reporting.
     * 
     * @param containingObject the object containing the unresolved reference
     * @param attributeName the attribute that holds the unresolved reference
     * @param unresolvedRef the unresolved reference string
     */
    private void recordUnresolvedReference(DatabaseObject containingObject, String attributeName, String unresolvedRef) {
        // A missing name is reported as "(unnamed)" so the record is always readable.
        String containingObjectName = containingObject.getName() != null ? containingObject.getName() : "(unnamed)";
        String containingObjectType = containingObject.getClass().getSimpleName();
        String referencedType = UnresolvedReference.extractReferencedType(unresolvedRef);
        String referencedName = resolveReferenceName(unresolvedRef);

        UnresolvedReference unresolved = new UnresolvedReference(
            containingObjectType,
            containingObjectName,
            attributeName,
            unresolvedRef,
            referencedType,
            referencedName
        );
        unresolvedReferences.add(unresolved);

        Scope.getCurrentScope().getLog(getClass()).fine(
            "Skipped unresolved reference: " + containingObjectType + "." + attributeName + 
            " references " + unresolvedRef + " which is not in the snapshot");
    }

    /**
     * Attempts to resolve the name of an object referenced by an unresolved reference.
     * Looks up the snapshot ID in the snapshotIdToName map.
     * 
     * For Schema references, also tries the snapshot ID incremented by one.
     * 
     * @param unresolvedRef the unresolved reference string
     * @return the name of the referenced object, or null if not found
     */
    private String resolveReferenceName(String unresolvedRef) {
        // When no id can be extracted, the referenced name stays null.
        String snapshotId = UnresolvedReference.extractSnapshotId(unresolvedRef);
        if (snapshotId == null) {
            return null;
        }
        
        // Try direct lookup first
        String name = snapshotIdToName.get(snapshotId);
        if (name != null) {
            return name;
        }
        
        // For Schema references, try the next snapshot ID
        if (unresolvedRef.contains("Schema#")) {
            // A Schema reference that misses falls back to the next hex id, for example "240" to
            // "241", or "ff" to "100".
            String children = incrementSnapshotId(snapshotId);
            if (children != null) {
                name = snapshotIdToName.get(children);
                if (name != null) {
                    return name;
                }
            }
        }
        
        return null;
    }

    /**
     * Parses a hex snapshotId and returns it incremented by one.
     * 
     * @param schemaSnapshotId the schema-level snapshotId (e.g., "240")
     * @return the incremented snapshotId in hex, or null if unable to parse
     */
    private String incrementSnapshotId(String schemaSnapshotId) {
        try {
            // SnapshotIds are in hex format, parse as long and add increment
            long snapshotIdValue = Long.parseLong(schemaSnapshotId, 16);
            // At 7fffffffffffffff the addition wraps, and toHexString then yields
            // "8000000000000000".
            long catalogSnapshotIdValue = snapshotIdValue + 1;
            return Long.toHexString(catalogSnapshotIdValue);
        } catch (NumberFormatException e) {
            // A non-hex id gives null, and the caller then reports no name.
            return null;
        }
    }

}
