/*
 * Snapshot model of a PostgreSQL composite type. Its name, schema and attribute list are all kept
 * in the generic attribute map of AbstractDatabaseObject. The snapshot generator creates each
 * type, sets its name and schema, then appends the attributes in position order with
 * setTypeAttribute.
 */
package com.dradedex.liquibase.ext.appdba.type;

import java.util.ArrayList;
import java.util.List;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ExpandsNestedObjects;
import liquibase.structure.core.Schema;

public class CompositeType extends AbstractDatabaseObject implements ExpandsNestedObjects {

    public CompositeType() {
        // The list is created up front, so setTypeAttribute can append to it without a null check.
        setAttribute("typeAttributes", new ArrayList<DataTypeAttribute>());
    }

    @Override
    public boolean snapshotByDefault() {
        // Composite types are snapshotted by default only when a PRO license is valid.
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // The schema is the only containing object.
        return new DatabaseObject[]{getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CompositeType setName(String name) {
        setAttribute("name", name);
        return this;
    }

    public CompositeType setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public CompositeType setTypeAttribute(DataTypeAttribute typeAttribute) {
        List<DataTypeAttribute> typeAttributes = getAttribute("typeAttributes", List.class);
        // The attribute gets this type as its containing object before it is appended. Adding the
        // same attribute twice puts it in the list twice.
        typeAttribute.setContainingObject(this);
        typeAttributes.add(typeAttribute);
        return this;
    }

    public List<DataTypeAttribute> getTypeAttributes() {
        return getAttribute("typeAttributes", List.class);
    }
}
