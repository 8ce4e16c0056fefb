package com.dradedex.liquibase.ext.snapshot;

import liquibase.configuration.core.EnvironmentValueProvider;

/**
 * A caching wrapper for EnvironmentValueProvider that computes the environment
 * map hash once and reuses it on later calls.
 */
public class CachingEnvironmentValueProvider extends EnvironmentValueProvider {

    private volatile int cachedHash;
    private volatile boolean hashComputed;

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
