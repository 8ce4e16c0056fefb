package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.util.RefactoringUtils;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createPackage", description = "Creates a database package specification", priority = 101, appliesTo = "package")
public class CreatePackageChange extends CreateProcedureChange {

    private String packageName;
    private String packageText;

    static boolean supportsPackages(Database database) {
        return database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase || database instanceof DB2Database;
    }

    static ValidationErrors validate(CreateProcedureChange change, Database database) {
        if (!supportsPackages(database)) {
            return RefactoringUtils.createValidationErrors(database, change);
        }
        return LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, change);
    }

    @Override
    public boolean supports(Database database) {
        return supportsPackages(database);
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = validate(this, database);
        return errors.hasErrors() ? errors : super.validate(database);
    }

    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureName() {
        return packageName;
    }

    @Override
    public void setProcedureName(String procedureName) {
        this.packageName = procedureName;
    }

    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureText() {
        return packageText;
    }

    @Override
    public void setProcedureText(String procedureText) {
        this.packageText = procedureText;
    }

    @DatabaseChangeProperty(mustEqualExisting = "package", description = "Name of the package to create")
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE,
            description = "The SQL creating the package specification. You need to define either this attribute or 'path'.")
    public String getPackageText() {
        return packageText;
    }

    public void setPackageText(String packageText) {
        this.packageText = packageText;
    }

    @Override
    public String getConfirmationMessage() {
        return "Package " + packageName + " created";
    }

    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        return new SqlStatement[] { new CreatePackageStatement(getCatalogName(), getSchemaName(), packageName, logicText, endDelimiter, false) };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public CheckSum generateCheckSum() {
        if (Scope.getCurrentScope().getChecksumVersion().lowerOrEqualThan(ChecksumVersion.V8)) {
            return super.generateCheckSum();
        }
        return super.generateCheckSumLatest(packageText);
    }
}
