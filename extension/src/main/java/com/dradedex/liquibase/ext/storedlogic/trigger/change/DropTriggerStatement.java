package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DropTriggerStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String triggerName;
    private String tableName;
    private String scope;
}
