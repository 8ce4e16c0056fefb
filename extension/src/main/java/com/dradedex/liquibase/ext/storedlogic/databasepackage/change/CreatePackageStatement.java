package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.core.CreateProcedureStatement;

import lombok.Getter;

/** Creates a package specification, or its body when {@code packageBody} is set. */
@Getter
public class CreatePackageStatement extends CreateProcedureStatement {

    private final boolean packageBody;

    public CreatePackageStatement(String catalogName, String schemaName, String packageName, String packageText, String endDelimiter, boolean packageBody) {
        super(catalogName, schemaName, packageName, packageText, endDelimiter);
        this.packageBody = packageBody;
    }
}
