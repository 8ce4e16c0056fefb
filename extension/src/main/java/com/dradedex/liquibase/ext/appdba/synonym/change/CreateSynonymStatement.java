package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.Getter;

@Getter
public class CreateSynonymStatement extends AbstractSqlStatement {

    private final String synonymCatalogName;
    private final String synonymSchemaName;
    private final String synonymName;
    private final String objectCatalogName;
    private final String objectSchemaName;
    private final String objectName;
    @Getter(lombok.AccessLevel.NONE)
    private Boolean privateSynonym;
    private Boolean replaceIfExists;
    private String objectType;

    public CreateSynonymStatement(String synonymCatalogName, String synonymSchemaName, String synonymName,
                                  String objectCatalogName, String objectSchemaName, String objectName) {
        this.synonymCatalogName = synonymCatalogName;
        this.synonymSchemaName = synonymSchemaName;
        this.synonymName = synonymName;
        this.objectCatalogName = objectCatalogName;
        this.objectSchemaName = objectSchemaName;
        this.objectName = objectName;
    }

    public Boolean isPrivate() {
        return privateSynonym;
    }

    public CreateSynonymStatement setPrivate(Boolean privateSynonym) {
        this.privateSynonym = privateSynonym;
        return this;
    }

    public CreateSynonymStatement setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
        return this;
    }

    public CreateSynonymStatement setObjectType(String objectType) {
        this.objectType = objectType;
        return this;
    }
}
