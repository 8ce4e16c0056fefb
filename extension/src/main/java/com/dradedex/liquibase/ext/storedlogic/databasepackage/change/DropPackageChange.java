package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "dropPackage", description = "Drops a database package with its body", priority = 1, appliesTo = "package")
public class DropPackageChange extends LicenseValidationChange {

    private String catalogName;
    private String schemaName;
    private String packageName;

    @Override
    public boolean supports(Database database) {
        return CreatePackageChange.supportsPackages(database);
    }

    @Override
    public String getConfirmationMessage() {
        return "Package " + packageName + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new DropPackageStatement(catalogName, schemaName, packageName) };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
