/*
 * Represents a PostgreSQL enum type found during a snapshot: its name, its owning Schema and its
 * labels in order, all kept in the AbstractDatabaseObject attribute map. The snapshot generator
 * fills it through setName, setSchema and repeated addEnumValue calls. It is snapshotted by
 * default only while a PRO license is valid.
 */
package com.dradedex.liquibase.ext.appdba.type;

import java.util.ArrayList;
import java.util.List;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class EnumType extends AbstractDatabaseObject {

    public EnumType() {
        // Starts with an empty list so that addEnumValue works on a new object. setEnumValues
        // replaces this list, and later adds go to the replacement.
        setAttribute("enumValues", new ArrayList<String>());
    }

    @Override
    public boolean snapshotByDefault() {
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // The schema is the container; it is null until setSchema is called.
        return new DatabaseObject[]{getSchema()};
    }

    public String getName() {
        return this.getAttribute("name", String.class);
    }

    public EnumType setName(String name) {
        setAttribute("name", name);
        return this;
    }

    public EnumType setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    public Schema getSchema() {
        return this.getAttribute("schema", Schema.class);
    }

    @SuppressWarnings("unchecked")
    public List<String> getEnumValues() {
        return this.getAttribute("enumValues", List.class);
    }

    public EnumType setEnumValues(List<String> enumValues) {
        setAttribute("enumValues", enumValues);
        return this;
    }

    public EnumType addEnumValue(String enumValue) {
        getEnumValues().add(enumValue);
        return this;
    }
}
