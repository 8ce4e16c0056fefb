package com.dradedex.liquibase.ext.change.view;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.view.RenameViewColumnStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateViewStatement;
import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * Renames columns of a view (comma-separated old and new names, in pairs) and then replaces its body.
 */
@Getter
@Setter
@DatabaseChange(name = "renameViewColumnsAndUpdateBody", description = "Renames view columns and replaces the view body", priority = 101, appliesTo = "view")
public class RenameViewColumnsAndUpdateBodyChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String viewName;
    private String oldColumnNames;
    private String newColumnNames;
    private String oldBody;
    private String newBody;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Columns of view " + viewName + " renamed and body updated";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        List<String> oldNames = StringUtil.splitAndTrim(oldColumnNames, ",");
        List<String> newNames = StringUtil.splitAndTrim(newColumnNames, ",");
        List<SqlStatement> statements = new ArrayList<>();
        for (int i = 0; i < oldNames.size(); i++) {
            statements.add(new RenameViewColumnStatement(catalogName, schemaName, viewName, oldNames.get(i), newNames.get(i)));
        }
        statements.add(new CreateViewStatement(catalogName, schemaName, viewName, newBody, true));
        return statements.toArray(SqlStatement.EMPTY_SQL_STATEMENT);
    }

    @Override
    protected Change[] createInverses() {
        RenameViewColumnsAndUpdateBodyChange inverse = new RenameViewColumnsAndUpdateBodyChange();
        inverse.setCatalogName(catalogName);
        inverse.setSchemaName(schemaName);
        inverse.setViewName(viewName);
        inverse.setOldColumnNames(newColumnNames);
        inverse.setNewColumnNames(oldColumnNames);
        inverse.setOldBody(newBody);
        inverse.setNewBody(oldBody);
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
