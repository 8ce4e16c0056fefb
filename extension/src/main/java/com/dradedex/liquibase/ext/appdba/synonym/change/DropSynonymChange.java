package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropSynonym", description = "Drops a synonym", priority = 101, appliesTo = "synonym")
public class DropSynonymChange extends LicenseValidationChange {

    private String synonymCatalogName;

    private String synonymSchemaName;

    private String synonymName;

    private Boolean isPrivate;

    private String objectType;

    @Override
    public boolean supports(Database database) {
        return new CreateSynonymChange().supports(database);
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

    @DatabaseChangeProperty(description = "If true, the synonym is private; if false, it is a PUBLIC synonym.")
    public Boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    @DatabaseChangeProperty(description = "Data type of the object represented by the synonym")
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public String getConfirmationMessage() {
        return "Synonym " + getSynonymName() + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{
                new DropSynonymStatement(getSynonymCatalogName(), getSynonymSchemaName(), getSynonymName(),
                        isPrivate(), getObjectType())
        };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
