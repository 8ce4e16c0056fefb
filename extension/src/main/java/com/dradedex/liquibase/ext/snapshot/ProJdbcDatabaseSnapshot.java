package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotIdService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;

/**
 * Pro implementation of JdbcDatabaseSnapshot.
 *
 * Provides additional enterprise features:
 * - ProDatabaseObjectCollection for enriched object tracking
 * - Hash-indexed lookup of known-null objects
 * - Pre-registration of Table sub-objects during nested object processing
 * - Guard in processNestedObjects() against processing the same object twice
 */
public class ProJdbcDatabaseSnapshot extends JdbcDatabaseSnapshot {

    /** Fast-path index for {@link #isKnownNull} keyed by example class then hash. */
    private Map<Class<? extends DatabaseObject>, Map<String, Set<DatabaseObject>>> hashIndexedKnownNull;

    /** Tracks snapshotIds of objects already processed for nested objects, preventing duplicate work in cyclic graphs. */
    private Set<String> processedSnapshotIds;

    public ProJdbcDatabaseSnapshot(DatabaseObject[] examples, Database database, SnapshotControl snapshotControl)
            throws DatabaseException, InvalidExampleException {
        super(examples, database, snapshotControl);
    }

    @Override
    protected DatabaseObjectCollection createObjectCollection(Database database) {
        this.hashIndexedKnownNull = new ConcurrentHashMap<>();
        this.processedSnapshotIds = ConcurrentHashMap.newKeySet();
        return new ProDatabaseObjectCollection(database);
    }

    @Override
    protected <T> Iterator<T> createDefensiveCopyIterator(Collection<T> collection) {
        return new ArrayList<>(collection).iterator();
    }

    /**
     * Pro include override.
     *
     * <p>If an equal object is already in the snapshot, that instance is returned; when it has no
     * {@code snapshotId} yet, one is assigned and its nested objects are processed first.
     * Otherwise delegates to {@code super.include()} and returns the canonical instance from the
     * collection when it differs from the result.
     *
     * @param example the object to include in the snapshot (may be null)
     * @return the included object, or null if example is null
     */
    @Override
    protected <T extends DatabaseObject> T include(T example)
            throws DatabaseException, InvalidExampleException {
        if (example == null) {
            return null;
        }

        // Check for an already registered object
        T preRegistered = this.get(example);
        if (preRegistered != null) {
            if (preRegistered.getSnapshotId() != null) {
                // Already fully processed — skip redundant include()
                return preRegistered;
            }
            // Pre-registered but not yet processed — assign a snapshotId and process its
            // nested objects on the pre-registered instance.
            preRegistered.setSnapshotId(SnapshotIdService.getInstance().generateId());
            try {
                processNestedObjects(preRegistered);
            } catch (ReflectiveOperationException e) {
                throw new UnexpectedLiquibaseException(e);
            }
            return preRegistered;
        }

        // Standard include
        T result = super.include(example);

        // If the collection holds a different instance equal to the result,
        // return that canonical instance.
        T canonical;
        if ((result != null) && ((canonical = get(result)) != null) && (canonical != result)) {
            return canonical;
        }

        return result;
    }

    /**
     * Pro override of {@link #isKnownNull(DatabaseObject)} — hash lookup in the index built by
     * {@link #addKnownNull(DatabaseObject)}.
     *
     * <p>Delegates to {@code super.isKnownNull()} only while the hash index is not yet initialized.
     *
     * @param example the database object to check
     * @return true if the object was previously recorded as null/not-found in the database
     */
    @Override
    protected boolean isKnownNull(DatabaseObject example) {
        if (hashIndexedKnownNull == null) {
            return super.isKnownNull(example);
        }
        Map<String, Set<DatabaseObject>> typeSet = hashIndexedKnownNull.get(example.getClass());
        if (typeSet == null) {
            return false;
        }
        // Must use hash() to match addKnownNull() which uses hash()
        for (String hash : DatabaseObjectComparatorFactory.getInstance().hash(example, null, getDatabase())) {
            Set<DatabaseObject> hashSet = typeSet.get(hash);
            if (hashSet != null) {
                for (DatabaseObject obj : hashSet) {
                    if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, getSchemaComparisons(), getDatabase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pro override of {@link #addKnownNull(DatabaseObject)} — delegates to super and updates
     * the internal hash index used by {@link #isKnownNull}.
     *
     * @param example the database object that does not exist in the database
     */
    @Override
    protected void addKnownNull(DatabaseObject example) {
        super.addKnownNull(example);
        if (hashIndexedKnownNull == null) {
            return;
        }
        Map<String, Set<DatabaseObject>> typeSet = hashIndexedKnownNull
                .computeIfAbsent(example.getClass(), k -> new ConcurrentHashMap<>());
        for (String hash : DatabaseObjectComparatorFactory.getInstance().hash(example, null, getDatabase())) {
            typeSet.computeIfAbsent(hash, k -> Collections.synchronizedSet(new HashSet<>())).add(example);
        }
    }

    /**
     * Pro override of {@link #processNestedObjects} with a guard against repeated processing.
     *
     * <p>Skips objects whose snapshotId has already been processed, avoiding repeated
     * re-resolution of shared nested objects.
     *
     * <p>When processing a Table, pre-registers its sub-objects in the collection so they are
     * findable via {@code snapshot.get()} during the standard sub-object iteration.
     *
     * @param object the database object whose nested objects to process
     * @throws DatabaseException if a database error occurs
     * @throws InvalidExampleException if the example object is invalid
     * @throws ReflectiveOperationException if reflection on the object fails
     */
    @Override
    protected void processNestedObjects(DatabaseObject object)
            throws DatabaseException, InvalidExampleException, ReflectiveOperationException {
        // Null-safe: processedSnapshotIds may not be initialized yet during early constructor calls
        if (processedSnapshotIds == null) {
            super.processNestedObjects(object);
            return;
        }
        String id = object.getSnapshotId();
        if ((id != null) && !processedSnapshotIds.add(id)) {
            Scope.getCurrentScope().getLog(getClass())
                    .fine("Skipping already-processed nested objects for " + object.getClass().getSimpleName() + " " + object.getName());
            return;
        }

        // Pre-register table sub-objects before the standard nested object processing.
        if (object instanceof Table table) {
            preRegisterTableSubObjects(table);
        }
        super.processNestedObjects(object);
    }

    /**
     * Pre-register a Table's Columns and Indexes in allFound so they are
     * findable via {@code snapshot.get()} during the sub-object iteration in processNestedObjects().
     *
     * @param table the table whose columns and indexes to pre-register
     */
    private void preRegisterTableSubObjects(Table table) {
        // Pre-register columns
        List<Column> columns = table.getColumns();
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                Column col = columns.get(i);
                if (col.getSnapshotId() == null) {
                    Column existing = this.get(col);
                    if (existing != null) {
                        // Column is already in the snapshot — reuse it
                        columns.set(i, existing);
                    } else {
                        col.setAttribute("liquibase-complete", null);
                        registerPreResolved(col);
                    }
                }
            }
        }
        // Pre-register indexes
        List<Index> indexes = table.getIndexes();
        if (indexes != null) {
            for (int i = 0; i < indexes.size(); i++) {
                Index idx = indexes.get(i);
                if (idx.getSnapshotId() == null) {
                    Index existing = this.get(idx);
                    if (existing != null) {
                        // Index is already in the snapshot — reuse it
                        indexes.set(i, existing);
                    } else {
                        preCacheInAllFound(idx);
                    }
                }
            }
        }
    }

    /**
     * Pre-cache a sub-object in {@code allFound} for equality dedup lookups,
     * without assigning a snapshotId.
     *
     * @param object the database object to pre-cache
     */
    public void preCacheInAllFound(DatabaseObject object) {
        getAllFound().add(object);
    }

    /**
     * Register a pre-resolved object in {@code allFound}, assigning a snapshotId
     * if it has none yet.
     *
     * @param object the fully-resolved database object to register
     */
    public void registerPreResolved(DatabaseObject object) {
        if (object.getSnapshotId() == null) {
            object.setSnapshotId(SnapshotIdService.getInstance().generateId());
        }
        getAllFound().add(object);
    }
}
