package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.util.RefactoringUtils;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createFunction", description = "Creates a database function", priority = 101, appliesTo = "function")
public class CreateFunctionChange extends CreateProcedureChange {

    private String functionName;
    private String functionBody;

    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof MySQLDatabase
                || database instanceof AbstractDb2Database || database instanceof SnowflakeDatabase
                || (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase));
    }

    @Override
    public ValidationErrors validate(Database database) {
        if (!supports(database)) {
            return RefactoringUtils.createValidationErrors(database, this);
        }
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        if (errors.hasErrors()) {
            return errors;
        }
        return super.validate(database);
    }

    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureName() {
        return getFunctionName();
    }

    @Override
    public void setProcedureName(String procedureName) {
        setFunctionName(procedureName);
    }

    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureText() {
        return getFunctionBody();
    }

    @Override
    public void setProcedureText(String procedureText) {
        setFunctionBody(procedureText);
    }

    @DatabaseChangeProperty(mustEqualExisting = "function", description = "Name of the function to create")
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE,
            description = "The SQL creating the function. You need to define either this attribute or 'path'.")
    public String getFunctionBody() {
        return functionBody;
    }

    public void setFunctionBody(String functionBody) {
        this.functionBody = functionBody;
    }

    @Override
    public String getConfirmationMessage() {
        return "Function " + getFunctionName() + " created";
    }

    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        CreateFunctionStatement statement = new CreateFunctionStatement(getCatalogName(), getSchemaName(), getFunctionName(),
                logicText, endDelimiter);
        statement.setReplaceIfExists(getReplaceIfExists());
        return new SqlStatement[] { statement };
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
        return super.generateCheckSumLatest(functionBody);
    }
}
