package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropFunctionStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String functionName;
}
