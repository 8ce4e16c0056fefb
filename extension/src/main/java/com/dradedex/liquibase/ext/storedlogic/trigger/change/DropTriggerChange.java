package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "dropTrigger", description = "Drops an existing trigger", priority = 1, appliesTo = "trigger")
public class DropTriggerChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String triggerName;
    private String tableName;
    private String scope;

    @Override
    public String getConfirmationMessage() {
        return "Trigger " + triggerName + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new DropTriggerStatement(catalogName, schemaName, triggerName, tableName, scope) };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
