package com.dradedex.liquibase.ext.exception;

import java.io.IOException;

/**
 * A file that the configuration names does not exist while strict mode ({@code liquibase.proStrict}) is on.
 */
public class ProStrictFileNotFound extends IOException {

    public ProStrictFileNotFound(String filePath) {
        super("File '" + filePath + "' does not exist and strict mode is on.");
    }
}
