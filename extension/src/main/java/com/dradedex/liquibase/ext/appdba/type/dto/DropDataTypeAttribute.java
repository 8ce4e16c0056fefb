package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DropDataTypeAttribute extends AbstractLiquibaseSerializable {

    private String name;
    private boolean ifExists;
    private String onDelete;

    @Override
    public String getSerializedObjectName() {
        return "dropAttribute";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
