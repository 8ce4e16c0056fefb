package com.dradedex.liquibase.ext.flow.condition;

/**
 * The condition of an action that was never given one from a flow file: evaluating it is an error.
 */
public class ExceptionThrowingCondition extends Condition {

    public ExceptionThrowingCondition() {
        super(null, null, java.util.Collections.emptyMap(), null);
    }

    @Override
    public boolean evaluate() {
        throw new IllegalStateException("No condition was set on this action.");
    }
}
