package com.dradedex.liquibase.ext.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A compact {@link Map} implementation for attribute maps with few entries.
 *
 * <p>Implementation details:</p>
 * <ul>
 *   <li>Open-addressing hash table with linear probing. {@link #get} returns
 *       {@code values[findSlot(key)]}; an empty slot has {@code keys[i] == null}
 *       so {@code findSlot} also tells misses apart from hits. Keys must be
 *       non-null (get/containsKey/remove of {@code null} treat it as a miss,
 *       and {@code put(null)} throws).</li>
 *   <li>Resize when {@code (size+1)*4 >= keys.length*3} (75% load factor) and
 *       capacity doubles. Initial capacity is {@value #MIN_CAPACITY}.</li>
 *   <li>Linear probing supports cheap backward-shift deletion ({@link #deleteSlot}).</li>
 *   <li>Iteration follows slot order, not insertion order. A resize rehashes,
 *       which can shift ordering.</li>
 *   <li>Keys are interned through a shared canonical key table, so maps with
 *       overlapping attribute names share the same key instances.</li>
 *   <li>Entry objects are created lazily on iteration rather than on put.</li>
 * </ul>
 */
public class ProCompactAttributeMap extends AbstractMap<String, Object> {

    /** Canonical key storage. */
    private static final ConcurrentHashMap<String, String> KEY_INTERNER = new ConcurrentHashMap<>(128);

    static String internKey(String key) {
        String canonical;
        if ((canonical = KEY_INTERNER.get(key)) != null) {
            return canonical;
        }
        return KEY_INTERNER.computeIfAbsent(key, Function.identity());
    }

    private static final int MIN_CAPACITY = 8;

    /** Open-addressed slot array. {@code keys[i] == null} marks an empty slot. */
    private String[] keys;

    /** Values, indexed parallel to {@link #keys}. */
    private Object[] values;
    private int size;
    private int modCount;

    public ProCompactAttributeMap() {
        keys = new String[MIN_CAPACITY];
        values = new Object[MIN_CAPACITY];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        return keys[findSlot(key)] != null;
    }

    @Override
    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        var slot = findSlot(key);
        if (keys[slot] == null) {
            return null;
        }
        return values[slot];
    }

    @Override
    public Object put(String key, Object value) {
        Objects.requireNonNull(key, "ProCompactAttributeMap does not support null keys");
        if ((size + 1) << 2 >= keys.length * 3) {
            resize(keys.length << 1);
        }
        String canonical = internKey(key);
        var slot = findSlot(canonical);
        if (keys[slot] == null) {
            keys[slot] = canonical;
            values[slot] = value;
            size++;
            modCount++;
            return null;
        }
        var prev = values[slot];
        values[slot] = value;
        return prev;
    }

    @Override
    public Object remove(Object key) {
        if (key == null) {
            return null;
        }
        var slot = findSlot(key);
        if (keys[slot] == null) {
            return null;
        }
        var prev = values[slot];
        deleteSlot(slot);
        size--;
        modCount++;
        return prev;
    }

    @Override
    public void clear() {
        if (size == 0) {
            return;
        }
        for (var i = 0; i < keys.length; i++) {
            keys[i] = null;
            values[i] = null;
        }
        size = 0;
        modCount++;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new EntrySet();
    }

    /**
     * Returns the slot index where {@code key} resides, or the first empty
     * slot in its probe chain if {@code key} is not present. Callers must
     * check {@code keys[slot] == null} to distinguish the two cases. A
     * full-capacity table would loop forever, but {@link #put}'s resize
     * trigger rules that out. {@code key} must be non-null (guaranteed by
     * {@link #containsKey}, {@link #get}, {@link #remove} which early-return
     * on null, and by {@link #put} which guards with {@link Objects#requireNonNull}).
     */
    private int findSlot(Object key) {
        var mask = keys.length - 1;
        var index = key.hashCode() & 0x7fffffff & mask;
        while (keys[index] != null && !key.equals(keys[index])) {
            index = (index + 1) & mask;
        }
        return index;
    }

    /**
     * Backward-shift delete: walks forward from {@code deletedIndex} and,
     * for each occupied slot whose key's natural home is no longer
     * reachable from its current position (because {@code deletedIndex}
     * was on that probe path), pulls it back to the just-emptied slot.
     * The chain is closed once an empty slot is hit.
     */
    private void deleteSlot(int deletedIndex) {
        var mask = keys.length - 1;
        var gap = deletedIndex;
        var i = (deletedIndex + 1) & mask;

        while (keys[i] != null) {

            var natural = keys[i].hashCode() & 0x7fffffff & mask;
            if (slotShouldShift(natural, i, gap, mask)) {
                keys[gap] = keys[i];
                values[gap] = values[i];
                gap = i;
            }
            i = (i + 1) & mask;
        }

        keys[gap] = null;
        values[gap] = null;
    }

    private static boolean slotShouldShift(int natural, int i, int gap, int mask) {
        var dist1 = (gap - natural) & mask;
        var dist2 = (i - natural) & mask;
        return dist1 < dist2;
    }

    private void resize(int newCapacity) {
        var oldKeys = keys;
        var oldValues = values;
        keys = new String[newCapacity];
        values = new Object[newCapacity];
        size = 0;
        for (var i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] != null) {
                var slot = findSlot(oldKeys[i]);
                keys[slot] = oldKeys[i];
                values[slot] = oldValues[i];
                size++;
            }
        }
    }

    private final class EntrySet extends AbstractSet<Entry<String, Object>> {
        @Override
        public final int size() {
            return size;
        }

        @Override
        public final Iterator<Entry<String, Object>> iterator() {
            return new EntryIterator();
        }
    }

    private final class EntryIterator implements Iterator<Entry<String, Object>> {
        private int cursor = 0;
        private int lastReturned = -1;
        private int expectedModCount = modCount;
        private Set<String> skipped;

        @Override
        public final boolean hasNext() {
            while (cursor < keys.length
                    && (keys[cursor] == null || (skipped != null && skipped.contains(keys[cursor])))) {
                cursor++;
            }
            return cursor < keys.length;
        }

        @Override
        public final Entry<String, Object> next() {
            checkForModification();
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            var slot = cursor++;
            lastReturned = slot;
            return new CompactEntry(slot);
        }

        @Override
        public final void remove() {
            if (lastReturned < 0) {
                throw new IllegalStateException();
            }
            checkForModification();
            var wrapEnd = 0;
            while (wrapEnd < lastReturned && keys[wrapEnd] != null) {
                wrapEnd++;
            }
            var wrapped = Arrays.copyOf(keys, wrapEnd);
            ProCompactAttributeMap.this.remove(keys[lastReturned]);
            for (var key : wrapped) {
                if (findSlot(key) >= lastReturned) {
                    if (skipped == null) {
                        skipped = new HashSet<>();
                    }
                    skipped.add(key);
                }
            }
            expectedModCount = modCount;
            cursor = lastReturned;
            lastReturned = -1;
        }

        private void checkForModification() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /**
     * Live {@link Entry} view bound to a slot in the table at iteration time.
     * The slot index is captured so {@code setValue} can write through; key
     * reads follow the canonicalised key held in the slot, and
     * {@link #equals}/{@link #hashCode} follow the key/value pair contract.
     */
    private final class CompactEntry implements Entry<String, Object> {
        private final int slot;

        CompactEntry(int slot) {
            this.slot = slot;
        }

        @Override
        public final String getKey() {
            return keys[slot];
        }

        @Override
        public final Object getValue() {
            return values[slot];
        }

        @Override
        public final Object setValue(Object newValue) {
            var prev = values[slot];
            values[slot] = newValue;
            return prev;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Entry<?, ?> other)) {
                return false;
            }
            return Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
        }

        @Override
        public final int hashCode() {
            var k = getKey();
            var v = getValue();
            return (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
        }

        @Override
        public final String toString() {
            return getKey() + "=" + getValue();
        }
    }

}
