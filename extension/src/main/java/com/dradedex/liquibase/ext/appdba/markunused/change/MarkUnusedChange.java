package com.dradedex.liquibase.ext.appdba.markunused.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;

import liquibase.change.DatabaseChange;
import liquibase.change.core.DropColumnChange;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Marks a column unused (Oracle's SET UNUSED) instead of dropping it.
 */
@Getter
@Setter
@NoArgsConstructor
@DatabaseChange(name = "markUnused", description = "Marks a column as unused instead of dropping it", priority = 101, appliesTo = "column")
public class MarkUnusedChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String columnName;

    public MarkUnusedChange(DropColumnChange dropColumnChange) {
        this.catalogName = dropColumnChange.getCatalogName();
        this.schemaName = dropColumnChange.getSchemaName();
        this.tableName = dropColumnChange.getTableName();
        this.columnName = dropColumnChange.getColumnName();
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Column " + tableName + "." + columnName + " marked unused";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new MarkUnusedStatement(catalogName, schemaName, tableName, columnName)};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
