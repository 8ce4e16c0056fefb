package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DropSynonymStatement extends AbstractSqlStatement {

    private final String synonymCatalogName;
    private final String synonymSchemaName;
    private final String synonymName;
    @Getter(lombok.AccessLevel.NONE)
    private final Boolean privateSynonym;
    private final String objectType;

    public Boolean isPrivate() {
        return privateSynonym;
    }
}
