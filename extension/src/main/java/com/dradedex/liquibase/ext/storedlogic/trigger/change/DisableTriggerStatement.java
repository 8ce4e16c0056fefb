package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DisableTriggerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String triggerName;
    private String scope;

    public DisableTriggerStatement(String catalogName, String schemaName, String tableName, String triggerName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.triggerName = triggerName;
    }
}
