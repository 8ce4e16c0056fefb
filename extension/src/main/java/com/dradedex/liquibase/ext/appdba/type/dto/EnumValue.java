/*
 * Wraps one string value as a serializable object named "enumValue" in the Liquibase Pro XML
 * namespace.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

public class EnumValue extends AbstractLiquibaseSerializable {

    @Setter
    @Getter
    private String value;

    public EnumValue(String value) {
        this.value = value;
    }

    @Override
    public String getSerializedObjectName() {
        return "enumValue";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    /**
     * Leaves value null until the setter fills it, for callers that build the object empty.
     */
    public EnumValue() {

    }

}
