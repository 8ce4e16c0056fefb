package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createPackageBody", description = "Creates a database package body", priority = 101, appliesTo = "packageBody")
public class CreatePackageBodyChange extends CreateProcedureChange {

    private String packageBodyName;
    private String packageBodyText;

    @Override
    public boolean supports(Database database) {
        return CreatePackageChange.supportsPackages(database);
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = CreatePackageChange.validate(this, database);
        return errors.hasErrors() ? errors : super.validate(database);
    }

    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureName() {
        return packageBodyName;
    }

    @Override
    public void setProcedureName(String procedureName) {
        this.packageBodyName = procedureName;
    }

    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureText() {
        return packageBodyText;
    }

    @Override
    public void setProcedureText(String procedureText) {
        this.packageBodyText = procedureText;
    }

    @DatabaseChangeProperty(mustEqualExisting = "packageBody", description = "Name of the package whose body is created")
    public String getPackageBodyName() {
        return packageBodyName;
    }

    public void setPackageBodyName(String packageBodyName) {
        this.packageBodyName = packageBodyName;
    }

    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE,
            description = "The SQL creating the package body. You need to define either this attribute or 'path'.")
    public String getPackageBodyText() {
        return packageBodyText;
    }

    public void setPackageBodyText(String packageBodyText) {
        this.packageBodyText = packageBodyText;
    }

    @Override
    public String getConfirmationMessage() {
        return "Package body " + packageBodyName + " created";
    }

    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        return new SqlStatement[] { new CreatePackageStatement(getCatalogName(), getSchemaName(), packageBodyName, logicText, endDelimiter, true) };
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
        return super.generateCheckSumLatest(packageBodyText);
    }
}
