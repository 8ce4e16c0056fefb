package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AddCheckConstraintStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String constraintName;
    private final String constraintBody;
    private final boolean disabled;
    private final boolean validate;
}
