package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropPackageStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageName;
}
