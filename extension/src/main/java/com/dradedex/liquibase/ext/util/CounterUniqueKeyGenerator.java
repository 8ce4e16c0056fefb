package com.dradedex.liquibase.ext.util;

import java.util.concurrent.atomic.AtomicLong;

import liquibase.util.UniqueKeyGenerator;

/**
 * Generates a unique key based on an atomic generator (threadsafe).
 */
public class CounterUniqueKeyGenerator implements UniqueKeyGenerator {

    private final AtomicLong counter = new AtomicLong();

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public String nextKey() {
        return "__lb_uniq_" + counter.getAndIncrement();
    }
}
