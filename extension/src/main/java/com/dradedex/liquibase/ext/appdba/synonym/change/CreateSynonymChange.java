/*
 * Defines the createSynonym change: properties read from a changelog are stored in plain fields
 * and bundled by generateStatements into one CreateSynonymStatement, which a matching SQL
 * generator turns into database-specific SQL. validate runs the parent checks only when the
 * database matches the supported list, and otherwise returns errors from RefactoringUtils.
 * Rollback comes from createInverses, which builds a DropSynonymChange from the synonym's name
 * fields, its privacy flag and its object type.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.util.RefactoringUtils;

import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createSynonym", description = "Creates a synonym", priority = 101, appliesTo = "synonym")
public class CreateSynonymChange extends LicenseValidationChange {

    private String objectCatalogName;

    private String objectSchemaName;

    private String objectName;

    private String objectType;

    /**
     * Null is allowed; the generators treat null the same as false, so an unset flag yields a
     * public synonym and forbids a synonym catalog or schema.
     */
    private Boolean isPrivate;

    /**
     * Null is treated as false by the generators, so OR REPLACE is only emitted for an explicit
     * true.
     */
    private Boolean replaceIfExists;

    private String synonymCatalogName;

    private String synonymSchemaName;

    private String synonymName;

    /**
     * Matched with isAssignableFrom, so any subclass of a listed type also counts as supported;
     * for example, every AbstractDb2Database subclass passes.
     */
    private static final List<Class<? extends Database>> SUPPORTED_DATABASES = Arrays.asList(OracleDatabase.class, MSSQLDatabase.class, AbstractDb2Database.class, PostgresDatabase.class);

    @Override
    public ValidationErrors validate(Database database) {
        if (supports(database)) {
            // Only supported databases reach the parent validation; an unsupported one gets the
            // RefactoringUtils errors instead and skips the parent checks.
            return super.validate(database);
        }

        return RefactoringUtils.createValidationErrors(database, this);
    }

    @Override
    public boolean supports(Database database){
        return SUPPORTED_DATABASES.stream().anyMatch(databaseClass -> databaseClass.isAssignableFrom(database.getClass()));
    }

    @DatabaseChangeProperty(description = "Name of the database catalog of the object represented by the synonym")
    public String getObjectCatalogName() {
        return objectCatalogName;
    }

    public void setObjectCatalogName(String objectCatalogName) {
        this.objectCatalogName = objectCatalogName;
    }

    @DatabaseChangeProperty(description = "Name of the database schema of the object represented by the synonym")
    public String getObjectSchemaName() {
        return objectSchemaName;
    }

    public void setObjectSchemaName(String objectSchemaName) {
        this.objectSchemaName = objectSchemaName;
    }

    @DatabaseChangeProperty(description = "Name of the object represented by the synonym")
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @DatabaseChangeProperty(description = "Data type of the object represented by the synonym")
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @DatabaseChangeProperty(description = "If true, the synonym can only be accessed by the creator. If false, the synonym can be accessed by PUBLIC.")
    public Boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Paired with the isPrivate getter, so the bean property is "private".
     */
    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    @DatabaseChangeProperty(description = "If the synonym defined by synonymName already exists, alter it instead of creating it. Default: false.")
    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public void setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
    }

    @DatabaseChangeProperty(description = "Name of the database catalog of the synonym")
    public String getSynonymCatalogName() {
        return synonymCatalogName;
    }

    public void setSynonymCatalogName(String synonymCatalogName) {
        this.synonymCatalogName = synonymCatalogName;
    }

    @DatabaseChangeProperty(description = "Name of the database schema of the synonym")
    public String getSynonymSchemaName() {
        return synonymSchemaName;
    }

    public void setSynonymSchemaName(String synonymSchemaName) {
        this.synonymSchemaName = synonymSchemaName;
    }

    @DatabaseChangeProperty(description = "Name of the synonym")
    public String getSynonymName() {
        return synonymName;
    }

    public void setSynonymName(String synonymName) {
        this.synonymName = synonymName;
    }

    @Override
    public String getConfirmationMessage() {
        // Only the synonym name is reported; an unset name prints as "null".
        return "Synonym " + getSynonymName() + " created";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {

        // Always exactly one statement; the optional settings are chained onto it, so each setter
        // returns the statement itself.
        return new SqlStatement[] {
                new CreateSynonymStatement(
                        getSynonymCatalogName(),
                        getSynonymSchemaName(),
                        getSynonymName(),
                        getObjectCatalogName(),
                        getObjectSchemaName(),
                        getObjectName()
                ).setPrivate(isPrivate())
                        .setReplaceIfExists(getReplaceIfExists())
                        .setObjectType(getObjectType())
        };
    }

    @Override
    protected Change[] createInverses() {
        // The inverse needs only the synonym's identity, not the target object: privacy decides
        // PUBLIC and name qualification in the drop SQL, and objectType is required when dropping
        // on DB2Database. replaceIfExists is not carried over.
        DropSynonymChange change;

        (change = new DropSynonymChange()).setSynonymCatalogName(getSynonymCatalogName());
        change.setSynonymSchemaName(getSynonymSchemaName());
        change.setSynonymName(getSynonymName());
        change.setPrivate(isPrivate());
        change.setObjectType(getObjectType());

        return new Change[]{
                change
        };
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Namespace used when this change is serialized to XML.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
