package com.dradedex.liquibase.ext.util;

import liquibase.serializer.core.yaml.YamlSerializer;

/**
 * Helpers for text written by SnakeYAML.
 */
public final class ProSnakeYamlUtil {

    private ProSnakeYamlUtil() {}

    /** Removes the type marks (such as {@code !!int "1"}) that SnakeYAML writes into JSON output. */
    public static String removeClassTypeMarksFromSerializedJson(String json) {
        return YamlSerializer.removeClassTypeMarksFromSerializedJson(json);
    }
}
