package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.core.CreateProcedureStatement;

public class CreateFunctionStatement extends CreateProcedureStatement {

    public CreateFunctionStatement(String catalogName, String schemaName, String functionName, String functionBody, String endDelimiter) {
        super(catalogName, schemaName, functionName, functionBody, endDelimiter);
    }

    public String getFunctionName() {
        return getProcedureName();
    }

    public String getFunctionBody() {
        return getProcedureText();
    }
}
