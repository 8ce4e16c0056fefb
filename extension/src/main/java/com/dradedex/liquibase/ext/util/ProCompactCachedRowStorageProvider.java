package com.dradedex.liquibase.ext.util;

import liquibase.snapshot.CachedRowStorage;
import liquibase.snapshot.CachedRowStorageProvider;

/**
 * {@link CachedRowStorageProvider} that creates {@link ProCompactCachedRowStorage} instances.
 */
public class ProCompactCachedRowStorageProvider implements CachedRowStorageProvider {

    /**
     * Same priority as {@link ProCompactAttributeMapProvider}.
     */
    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public CachedRowStorage createFromColumns(String[] sharedColumns, Object[] values) {
        return new ProCompactCachedRowStorage(sharedColumns, values);
    }
}
