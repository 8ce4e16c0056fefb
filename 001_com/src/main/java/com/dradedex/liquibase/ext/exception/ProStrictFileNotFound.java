package com.dradedex.liquibase.ext.exception;

/**
 * Thrown in strict mode when a file that a flow file or a native tool names does not exist.
 */
public class ProStrictFileNotFound extends RuntimeException {

    public ProStrictFileNotFound(String path) {
        super("File not found: " + path);
    }
}
