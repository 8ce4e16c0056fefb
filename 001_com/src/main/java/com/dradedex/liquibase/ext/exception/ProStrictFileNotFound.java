package com.dradedex.liquibase.ext.exception;

import liquibase.exception.UnexpectedLiquibaseException;

/**
 * Thrown when strict mode is on and a file that the run names does not exist.
 */
public class ProStrictFileNotFound extends UnexpectedLiquibaseException {

    public ProStrictFileNotFound(String filePath) {
        super(String.format("The file '%s' was not found, and strict mode requires it to exist.", filePath));
    }
}
