/*
 * Defines the dropEnumType change, which drops a PostgreSQL enum type identified by catalog,
 * schema and name. The ifExists and onDelete options go unchanged into one DropEnumTypeStatement.
 * validate requires a PRO license before it runs the base checks. clone narrows the return type,
 * and because every field is a String or a Boolean, no deep copy is needed.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.enumtype.DropEnumTypeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "dropEnumType",
        description = "Drop existing Enum Type",
        priority = 5)
public class DropEnumTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * May be null when unset; it is passed to the statement without a default.
     */
    private Boolean ifExists;
    private String onDelete;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validationErrors;

        // License errors are returned on their own and skip the base validation.
        if ((validationErrors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this)).hasErrors()) {
            return validationErrors;
        }

        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        return "Enum type '" + typeName + "' successfully dropped.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        SqlStatement stmt = new DropEnumTypeStatement(catalogName, schemaName, typeName, ifExists, onDelete);
        return new SqlStatement[] { stmt };
    }

    @Override
    public DropEnumTypeChange clone() {
        // The cast lets callers receive a DropEnumTypeChange without casting it themselves.
        return (DropEnumTypeChange) super.clone();
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

}
