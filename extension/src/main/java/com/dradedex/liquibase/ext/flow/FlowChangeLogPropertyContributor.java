package com.dradedex.liquibase.ext.flow;

import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogPropertyContributor;

/**
 * A {@link ChangeLogPropertyContributor} that supplies flow file variables
 * for use when parsing and updating logical changelogs.
 * <p>
 * This contributor is active when flow file variables have been added
 * to the current scope.
 * </p>
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Provides access to flow file variables via {@link #getValue(String)}.</li>
 *   <li>Indicates when it should be active via {@link #isActive()}.</li>
 * </ul>
 *
 * <h3>Implementation Notes</h3>
 * <ul>
 *   <li>Flow file variables are stored in the current {@link liquibase.Scope}
 *       under the key {@code flowFileInheritedVariables}.</li>
 *   <li>This contributor always reports a priority of {@code 10}.</li>
 * </ul>
 */
public class FlowChangeLogPropertyContributor implements ChangeLogPropertyContributor {

    /**
     * Returns the priority of this contributor.
     *
     * @return the contributor's priority
     */
    @Override
    public int getPriority() {
        return 10;
    }

    /**
     * Indicates whether this contributor should be active.
     * <p>
     * The contributor is only active if flow file variables have been
     * added to the current {@link Scope}.
     * </p>
     *
     * @return {@code true} if flow file variables are present; {@code false} otherwise
     */
    @Override
    public boolean isActive() {
        if (this.getFlowVariables() != null) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the value of a flow file variable for the given key.
     * <p>
     * If no flow file variables are present, {@code null} is returned.
     * </p>
     *
     * @param key the variable name to look up
     * @return the value of the flow file variable, or {@code null} if not found
     */
    @Override
    public Object getValue(String key) {
       Map<String, Object> flowFileVariables;

        if ((flowFileVariables = this.getFlowVariables()) == null) {
            return null;
        }
        return flowFileVariables.get(key);
    }

    /**
     * Retrieves the flow file variables from the current {@link Scope}.
     * <p>
     * Variables are stored under the key {@code flowFileInheritedVariables}.
     * </p>
     *
     * @return a map of flow file variables, or {@code null} if not set
     */
    private Map<String, Object> getFlowVariables() {
        return Scope.getCurrentScope().get("flowFileInheritedVariables", Map.class);
    }
}
