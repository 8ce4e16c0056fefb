package com.dradedex.liquibase.ext.change.view;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.view.RenameViewColumnStatement;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "renameViewColumn", description = "Renames a column of a view", priority = 101, appliesTo = "view")
public class RenameViewColumnChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String viewName;
    private String oldColumnName;
    private String newColumnName;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Column " + viewName + "." + oldColumnName + " renamed to " + newColumnName;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new RenameViewColumnStatement(catalogName, schemaName, viewName, oldColumnName, newColumnName)};
    }

    @Override
    protected Change[] createInverses() {
        RenameViewColumnChange inverse = new RenameViewColumnChange();
        inverse.setCatalogName(catalogName);
        inverse.setSchemaName(schemaName);
        inverse.setViewName(viewName);
        inverse.setOldColumnName(newColumnName);
        inverse.setNewColumnName(oldColumnName);
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
