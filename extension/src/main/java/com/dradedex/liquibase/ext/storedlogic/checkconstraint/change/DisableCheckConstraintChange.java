package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "disableCheckConstraint", description = "Disables a check constraint", priority = 1, appliesTo = "table")
public class DisableCheckConstraintChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String constraintName;

    @Override
    public String getConfirmationMessage() {
        return "Check constraint " + constraintName + " disabled";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new DisableCheckConstraintStatement(catalogName, schemaName, tableName, constraintName) };
    }

    @Override
    protected Change[] createInverses() {
        EnableCheckConstraintChange inverse = new EnableCheckConstraintChange();
        inverse.setCatalogName(catalogName);
        inverse.setSchemaName(schemaName);
        inverse.setTableName(tableName);
        inverse.setConstraintName(constraintName);
        return new Change[] { inverse };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
