/*
 * Lists object categories as constants, declared from ALL through NONE.
 */
package com.dradedex.liquibase.ext.changelog;

public enum ObjectsChangelogEnum {
    //Groups of types
    ALL,
    TABLE,
    VIEW,
    DML,
    SEQUENCE,
    INDEX,
    STOREDPROCEDURE,
    FUNCTION,
    TRIGGER,
    PACKAGE,
    SYNONYM,
    TYPE,

    //Individual types
    FOREIGNKEY,
    PRIMARYKEY,
    UNIQUECONSTRAINT,
    CHECKCONSTRAINT,
    COLUMN,
    NONE
}
