/*
 * Holds one line of a drift report: its type label, display text, source database object and that
 * object's containing objects.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.Arrays;
import java.util.Objects;

import liquibase.structure.DatabaseObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality and hash ignore the object references and use only type and text.
 */
@Getter
@EqualsAndHashCode(of = {"type", "objectString"})
public class ReportObject {

    private final String type;
    private final String objectString;
    private final DatabaseObject databaseObject;
    private final DatabaseObject[] parentObjects;

    public ReportObject(String type, String objectString, DatabaseObject databaseObject, DatabaseObject[] parentObjects) {
        this.type = type;
        this.objectString = objectString;
        this.databaseObject = databaseObject;
        // Null parents are dropped; a null array stays null.
        this.parentObjects = parentObjects != null ? Arrays.stream(parentObjects)
                .filter(Objects::nonNull)
                .toArray(DatabaseObject[]::new) : null;
    }

}
