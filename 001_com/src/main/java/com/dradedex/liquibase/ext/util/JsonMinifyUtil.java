package com.dradedex.liquibase.ext.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes JSON text without insignificant whitespace.
 */
public class JsonMinifyUtil {

    private final ObjectMapper mapper = new ObjectMapper();

    public String minify(String json) throws JsonProcessingException {
        return mapper.writeValueAsString(mapper.readTree(json));
    }
}
