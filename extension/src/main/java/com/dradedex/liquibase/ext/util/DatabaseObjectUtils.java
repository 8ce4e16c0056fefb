/*
 * Builds a dotted name by recursing through each object's first containing object. A Schema with
 * no container is prefixed with its catalog name, and any other object without a container yields
 * its bare name.
 */
package com.dradedex.liquibase.ext.util;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class DatabaseObjectUtils {

    private DatabaseObjectUtils() {
    }

    /**
     * Build the fully qualified/canonical name of a database object
     */
    public static String buildFullyQualifiedName(DatabaseObject databaseObject) {
        final DatabaseObject[] containingObjects;
        if ((containingObjects = databaseObject.getContainingObjects()) != null && containingObjects.length != 0
                && containingObjects[0] != null) {
            return buildFullyQualifiedName(containingObjects[0]) + "." + databaseObject.getName();
        } else if (databaseObject instanceof Schema) {
            return ((Schema) databaseObject).getCatalogName() + "." + databaseObject.getName();
        } else {
            return databaseObject.getName();
        }
    }
}
