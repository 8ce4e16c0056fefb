package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.core.CreateProcedureStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateTriggerStatement extends CreateProcedureStatement {

    private Boolean disabled;
    private String scope;
    private String tableName;

    public CreateTriggerStatement(String catalogName, String schemaName, String triggerName, String triggerBody, String endDelimiter) {
        super(catalogName, schemaName, triggerName, triggerBody, endDelimiter);
    }

    public String getTriggerName() {
        return getProcedureName();
    }

    public String getTriggerBody() {
        return getProcedureText();
    }
}
