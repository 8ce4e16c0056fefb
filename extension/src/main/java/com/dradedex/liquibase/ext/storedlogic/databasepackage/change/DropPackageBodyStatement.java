package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

/** Drops only the body of a package; its specification stays. */
public class DropPackageBodyStatement extends DropPackageStatement {

    public DropPackageBodyStatement(String catalogName, String schemaName, String packageName) {
        super(catalogName, schemaName, packageName);
    }
}
