package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "dropCheckConstraint", description = "Drops a check constraint", priority = 1, appliesTo = "table")
public class DropCheckConstraintChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String constraintName;

    @Override
    public String getConfirmationMessage() {
        return "Check constraint " + constraintName + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new DropCheckConstraintStatement(catalogName, schemaName, tableName, constraintName) };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
