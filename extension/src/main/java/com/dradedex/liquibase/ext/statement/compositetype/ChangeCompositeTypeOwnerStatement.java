package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ChangeCompositeTypeOwnerStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private String newOwner;
}
