/*
 * Implements the "!=" condition operator, which is true exactly when the two operand strings
 * differ under String.equals.
 */
package com.dradedex.liquibase.ext.flow.condition.operator;

public class NotEquals implements ConditionOperator {

    @Override
    public String getTextualRepresentation() {
        return "!=";
    }

    @Override
    public boolean evaluate(String leftOperand, String rightOperand) {
        if (!leftOperand.equals(rightOperand)) {
            return true;
        }
        return false;
    }

}
