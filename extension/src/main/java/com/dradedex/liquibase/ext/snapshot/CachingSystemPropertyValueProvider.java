package com.dradedex.liquibase.ext.snapshot;

import java.util.Map;

import liquibase.configuration.core.SystemPropertyValueProvider;

/**
 * A caching wrapper for SystemPropertyValueProvider that caches the system properties
 * map and its hash value so they are computed only once.
 */
public class CachingSystemPropertyValueProvider extends SystemPropertyValueProvider {

    private volatile Map<?, ?> cachedMap;
    private volatile int cachedHash;
    private volatile boolean hashComputed;

    @Override
    protected Map<?, ?> getMap() {
        if (cachedMap == null) {
            synchronized (this) {
                if (cachedMap == null) {
                    cachedMap = super.getMap();
                }
            }
        }
        return cachedMap;
    }

    @Override
    protected int getMapHash() {
        if (!hashComputed) {
            synchronized (this) {
                if (!hashComputed) {
                    cachedHash = super.getMapHash();
                    hashComputed = true;
                }
            }
        }
        return cachedHash;
    }
}
