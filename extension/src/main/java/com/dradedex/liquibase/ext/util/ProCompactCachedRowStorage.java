/*
 * Stores one cached row as column names paired by index with values, finding a column by linear
 * scan and growing both arrays by one when an unknown column is set.
 */
package com.dradedex.liquibase.ext.util;

import java.util.Arrays;

import liquibase.snapshot.CachedRowStorage;

/**
 * A compact {@link CachedRowStorage} that uses two parallel arrays (column names + values) for storage.
 */
public class ProCompactCachedRowStorage implements CachedRowStorage {

    private String[] columnNames;
    private Object[] values;

    public ProCompactCachedRowStorage(String[] columnNames, Object[] values) {
        if (columnNames.length != values.length) {
            throw new IllegalArgumentException("columnNames.length (" + columnNames.length + ") != values.length (" + values.length + ")");
        }
        // The given arrays are kept, not copied, so writes to existing columns show in the
        // caller's arrays until a new column forces reallocation.
        this.columnNames = columnNames;
        this.values = values;
    }

    @Override
    public Object get(String columnName) {
        // A missing column and a column whose stored value is null both read as null here;
        // containsColumn tells them apart.
        var idx = indexOf(columnName);
        return idx < 0 ? null : values[idx];
    }

    @Override
    public void set(String columnName, Object value) {
        var idx = indexOf(columnName);
        if (idx >= 0) {
            values[idx] = value;
            return;
        }
        // For an unknown column, three columns become four, the new name and value landing at
        // index 3, and the copies replace the old arrays.
        var oldLength = columnNames.length;
        var newColumnNames = Arrays.copyOf(columnNames, oldLength + 1);
        var newValues = Arrays.copyOf(values, oldLength + 1);
        newColumnNames[oldLength] = columnName;
        newValues[oldLength] = value;
        columnNames = newColumnNames;
        values = newValues;
    }

    @Override
    public boolean containsColumn(String columnName) {
        return indexOf(columnName) >= 0;
    }

    private int indexOf(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            // Comparison is case-sensitive and the first matching name wins.
            if (columnNames[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }
}
