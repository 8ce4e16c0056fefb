/*
 * Represents a stored function as a StoredDatabaseLogic whose argument lists and explicit function
 * name are held as attributes under the keys "arg", "argNoDefault" and "functionName". Each setter
 * returns this, so calls can be chained.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;

import org.apache.commons.lang3.StringUtils;

public class Function extends StoredDatabaseLogic<Function> {

    public String getArguments() {
        return getAttribute("arg", String.class);
    }

    public Function setArguments(String arg) {
        setAttribute("arg", arg);
        return this;
    }

    public String getArgumentsNoDefaultValues() {
        return getAttribute("argNoDefault", String.class);
    }

    public Function setArgumentsNoDefaultValues(String arg) {
        setAttribute("argNoDefault", arg);
        return this;
    }

    public String getFunctionName() {
        return getAttribute("functionName", String.class);
    }

    public Function setFunctionName(String functionName) {
        setAttribute("functionName", functionName);
        return this;
    }

    /**
     * Resolves the name that changes should use. A non-empty functionName attribute wins; when it
     * is null or empty, the object's plain name is returned.
     */
    public static String getFunctionName(DatabaseObject dbObject) {
        if (dbObject instanceof Function) {
            Function function = (Function) dbObject;
            if (StringUtils.isNotEmpty(function.getFunctionName())) {
                return function.getFunctionName();
            } else {
                return function.getName();
            }
        }
        // Anything other than a Function is rejected. The message names the actual class, or says
        // "null" when no object was given.
        throw new IllegalArgumentException("Expected Function, got: " + (dbObject == null ? "null" : dbObject.getClass
                ().getName()));

    }
}
