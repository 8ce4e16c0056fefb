package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AddDataTypeAttribute extends AbstractLiquibaseSerializable {

    private String name;
    private String type;
    private String collation;
    private String onCreate;

    @Override
    public String getSerializedObjectName() {
        return "addAttribute";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
