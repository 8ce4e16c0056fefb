/*
 * Defines a Liquibase change that gives a PostgreSQL composite type a new owner. After validate
 * passes the PRO license check and the base class checks, generateStatements emits a single
 * ChangeCompositeTypeOwnerStatement built from the catalog, schema, type name and new owner.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@DatabaseChange(
    name = "changeCompositeTypeOwner",
    description = "alter Composite Type to change its owner",
    priority = 5
)
public class ChangeCompositeTypeOwnerChange extends AbstractChange {

    /**
     * Lombok generates the accessors, which expose these four fields as change properties. No
     * field is checked here beyond the base class validation.
     */
    private String catalogName;
    private String schemaName;
    private String typeName;
    private String newOwner;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        // License errors are returned alone, so base validation is skipped when the license check
        // fails.
        if (errors.hasErrors()) return errors;

        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        return "Owner for Composite Type '" + typeName + "' changed.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The four values go to the statement unchanged; an unset catalog or schema is passed as
        // null.
        return new SqlStatement[] {
                new ChangeCompositeTypeOwnerStatement(catalogName, schemaName, typeName, newOwner)
        };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
