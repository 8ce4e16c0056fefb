package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropPackageStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String packageName;
}
