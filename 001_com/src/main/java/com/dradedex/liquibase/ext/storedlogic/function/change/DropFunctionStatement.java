package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropFunctionStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String functionName;
}
