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
@DatabaseChange(name = "addCheckConstraint", description = "Adds a check constraint to an existing table", priority = 1, appliesTo = "table")
public class AddCheckConstraintChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String constraintName;
    private String constraintBody;
    private Boolean disabled;
    private Boolean validate;

    @Override
    public String getConfirmationMessage() {
        return "Check constraint " + constraintName + " added to " + tableName;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new AddCheckConstraintStatement(catalogName, schemaName, tableName, constraintName,
                constraintBody, Boolean.TRUE.equals(disabled), !Boolean.FALSE.equals(validate)) };
    }

    @Override
    protected Change[] createInverses() {
        DropCheckConstraintChange inverse = new DropCheckConstraintChange();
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
