/*
 * Hands out ProCompactAttributeMap instances as attribute maps, reporting a fixed priority of 10
 * for provider selection.
 */
package com.dradedex.liquibase.ext.util;

import java.util.Map;

import liquibase.util.AttributeMapProvider;

public class ProCompactAttributeMapProvider implements AttributeMapProvider {

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public Map<String, Object> createAttributeMap() {
        return new ProCompactAttributeMap();
    }
}
