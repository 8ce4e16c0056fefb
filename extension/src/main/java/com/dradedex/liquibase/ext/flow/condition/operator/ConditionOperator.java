package com.dradedex.liquibase.ext.flow.condition.operator;

import liquibase.plugin.Plugin;

/**
 * An operator of a flow condition ({@code left <operator> right}), found through the service locator.
 */
public interface ConditionOperator extends Plugin {

    String getTextualRepresentation();

    boolean evaluate(String leftOperand, String rightOperand);
}
