/*
 * A command-execution exception that carries only a message, passed unchanged to its superclass.
 */
package com.dradedex.liquibase.ext.exception;

import liquibase.exception.CommandExecutionException;

public class SnapshotValidationException extends CommandExecutionException {

    public SnapshotValidationException(String message) {
        super(message);
    }
}
