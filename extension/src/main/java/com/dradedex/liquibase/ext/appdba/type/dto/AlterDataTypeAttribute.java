package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AlterDataTypeAttribute extends AbstractLiquibaseSerializable {

    private String name;
    private String newType;
    private String collation;
    private String onUpdate;

    @Override
    public String getSerializedObjectName() {
        return "alterAttribute";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
