package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropTriggerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String triggerName;
}
