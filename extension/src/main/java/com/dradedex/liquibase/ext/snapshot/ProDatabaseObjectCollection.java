package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.database.Database;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;

/**
 * PRO-specific extension of DatabaseObjectCollection that adds a type-level cache
 * to avoid repeated collection merging on every get(Class) call.
 */
public class ProDatabaseObjectCollection extends DatabaseObjectCollection {
    
    // Type-level cache: Class → Pre-computed Set of all objects of that type
    private final Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> typeSetCache = new ConcurrentHashMap<>();
    
    public ProDatabaseObjectCollection(Database database) {
        super(database);
    }
    
    @Override
    public void add(DatabaseObject databaseObject) {
        if (databaseObject == null) {
            return;
        }
        
        // Invalidate type cache when adding new objects
        typeSetCache.remove(databaseObject.getClass());
        
        Map<String, Set<DatabaseObject>> collectionMap = cache.computeIfAbsent(databaseObject.getClass(), k -> new ConcurrentHashMap<>());
        for (String hash : DatabaseObjectComparatorFactory.getInstance().hash(databaseObject, null, database)) {
            String key = bucketKey(hash, databaseObject.getName());
            collectionMap.computeIfAbsent(key, k -> new HashSet<>()).add(databaseObject);
        }
    }

    // On case-sensitive databases, objects are bucketed by hash plus name so that
    // objects sharing a hash but differing in name land in separate buckets.
    private String bucketKey(String hash, String name) {
        if (database != null && database.isCaseSensitiveForObjectComparisons() && name != null && !"null".equals(hash)) {
            return hash + "\u0000" + name;
        } else {
            return hash;
        }
    }

    @Override
    public <DatabaseObjectType extends DatabaseObject> Set<DatabaseObjectType> get(Class<DatabaseObjectType> type) {
        // Check type-level cache first
        @SuppressWarnings("unchecked")
        Set<DatabaseObjectType> cached = (Set<DatabaseObjectType>) typeSetCache.get(type);
        if (cached != null) {
            return cached;
        }
        
        // Not in type cache: merge all buckets stored for exactly this type
        Map<String, Set<DatabaseObject>> allFound = cache.get(type);

        if (allFound == null) {
            Set<DatabaseObjectType> empty = Collections.emptySet();
            typeSetCache.put(type, empty);
            return empty;
        } else {
            Set<DatabaseObject> returnSet = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Set<DatabaseObject> objects : allFound.values()) {
                returnSet.addAll(objects);
            }
            
            Set<DatabaseObjectType> result = Collections.unmodifiableSet((Set<DatabaseObjectType>) (Set<?>) returnSet);
            typeSetCache.put(type, result);
            return result;
        }
    }
    
    /**
     * Looks up the object matching the example.
     * 
     * Uses a separate path for a single hash, sorts bucket sets only when there
     * are several and returns on the first match.
     */
    @Override
    public <DatabaseObjectType extends DatabaseObject> DatabaseObjectType get(DatabaseObjectType example, CompareControl.SchemaComparison[] schemaComparisons) {
        Map<String, Set<DatabaseObject>> databaseObjectsByHash = cache.get(example.getClass());
        if (databaseObjectsByHash == null) {
            return null;
        }

        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, database);
        String exampleName = example.getName();

        // Single hash path (no loop overhead, no sorting)
        if (hashes.length == 1) {
            return getSingleHash(hashes[0], exampleName, databaseObjectsByHash, example, schemaComparisons);
        }
        
        // Multi-hash path
        return getMultiHash(hashes, exampleName, databaseObjectsByHash, example, schemaComparisons);
    }
    
    /**
     * Single-hash lookup
     */
    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getSingleHash(
            String hash,
            String exampleName,
            Map<String, Set<DatabaseObject>> databaseObjectsByHash,
            DatabaseObjectType example,
            CompareControl.SchemaComparison[] schemaComparisons) {
        
        // Exact bucket hit first.
        String key = bucketKey(hash, exampleName);
        Set<DatabaseObject> bucket = databaseObjectsByHash.get(key);
        if (bucket != null) {
            for (DatabaseObject obj : bucket) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }

        return scanByBaseHash(hash, key, databaseObjectsByHash, example, schemaComparisons);
    }
    
    /**
     * Multi-hash lookup
     */
    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getMultiHash(
            String[] hashes,
            String exampleName,
            Map<String, Set<DatabaseObject>> databaseObjectsByHash,
            DatabaseObjectType example,
            CompareControl.SchemaComparison[] schemaComparisons) {
        
        // Pre-allocate list with exact size
        List<Set<DatabaseObject>> objectSets = new ArrayList<>(hashes.length);
        
        // Collect all matching sets
        for (String hash : hashes) {
            Set<DatabaseObject> objects = databaseObjectsByHash.get(bucketKey(hash, exampleName));
            if (objects != null) {
                objectSets.add(objects);
            }
        }
        
        // Only sort if we have multiple sets
        if (objectSets.size() > 1) {
            // Sort by size (smallest first for early termination)
            objectSets.sort(Comparator.comparingInt(Set::size));
        }
        
        // Early termination - check each set and return on first match
        for (Set<DatabaseObject> set : objectSets) {
            for (DatabaseObject obj : set) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }
        
        for (String hash : hashes) {
            DatabaseObjectType result = scanByBaseHash(hash, bucketKey(hash, exampleName), databaseObjectsByHash, example, schemaComparisons);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Fallback when the exact bucket lookup missed and the example has no name:
     * scans every other bucket whose key is the base hash or starts with the base
     * hash followed by the name separator, and lets isSameObject do the final
     * comparison. Active only for case-sensitive databases (matching bucketKey()'s gate).
     */
    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType scanByBaseHash(
            String baseHash,
            String alreadyCheckedKey,
            Map<String, Set<DatabaseObject>> databaseObjectsByHash,
            DatabaseObjectType example,
            CompareControl.SchemaComparison[] schemaComparisons) {
        if (database == null || !database.isCaseSensitiveForObjectComparisons()) {
            return null;
        }

        if (example.getName() != null) {
            return null;
        }

        String compositePrefix = baseHash + "\u0000";
        for (Map.Entry<String, Set<DatabaseObject>> entry : databaseObjectsByHash.entrySet()) {
            String key = entry.getKey();
            if (key.equals(alreadyCheckedKey)) {
                continue;
            }
            if (!key.equals(baseHash) && !key.startsWith(compositePrefix)) {
                continue;
            }
            for (DatabaseObject obj : entry.getValue()) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }
        return null;
    }
    
}
