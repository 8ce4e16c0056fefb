package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.plugin.AbstractPluginFactory;

/**
 * Factory class for creating condition operators.
 *
 * <p>
 * This class extends the {@link AbstractPluginFactory} to create instances of {@link ConditionOperator} objects based
 * on the provided textual representation.
 * </p>
 */
public class OperatorFactory extends AbstractPluginFactory<ConditionOperator> {

    /**
     * Get the plugin class for condition operators.
     *
     * @return The class representing the condition operator plugins.
     */
    @Override
    protected Class<ConditionOperator> getPluginClass() {
        return ConditionOperator.class;
    }

    /**
     * Get the priority of a condition operator plugin based on its textual representation.
     *
     * @param obj  The condition operator plugin.
     * @param args  The arguments containing the textual representation.
     * @return The priority value of the plugin.
     */
    @Override
    protected int getPriority(ConditionOperator obj, Object... args) {
        int priority = 1;
        if (!obj.getTextualRepresentation().equals(args[0])) {
            priority = -1;
        }
        return priority;
    }

    /**
     * Create a condition operator instance based on the provided textual representation.
     *
     * @param operator The textual representation of the operator.
     * @return A new instance of the condition operator, or null if not found.
     */
    public ConditionOperator create(String operator) {
        ConditionOperator plugin = null;
        if ((plugin = getPlugin(operator)) == null) {
            return null;
        }
        try {
            return plugin.getClass().getConstructor().newInstance();
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
