/*
 * Represents one attribute of a composite type as a Liquibase database object. It keeps its name,
 * type, order, collation and parent CompositeType in the generic attribute map of
 * AbstractDatabaseObject, and its setters return this so calls can be chained. getSchema,
 * getContainingObjects and toString all work through the parent stored by setContainingObject.
 * Attributes are snapshotted by default only while a PRO license is valid.
 */
package com.dradedex.liquibase.ext.appdba.type;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.FoldedIntoParent;
import liquibase.structure.core.Schema;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DataTypeAttribute extends AbstractDatabaseObject implements FoldedIntoParent {

    @Override
    public String getSerializedObjectName() {
        return "typeAttribute";
    }

    @Override
    public boolean snapshotByDefault() {
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // When no parent has been set, the array holds one null element.
        return new DatabaseObject[]{getParentType()};
    }

    public Schema getSchema() {
        CompositeType compositeType = getParentType();
        // An attribute without a parent has no schema, so null is returned instead of failing.
        if (compositeType == null) {
            return null;
        }
        return compositeType.getSchema();
    }

    public void setContainingObject(CompositeType container) {
        // Stored under the key "parentType", which getParentType reads back.
        setAttribute("parentType", container);
    }

    public String getName() {
        return this.getAttribute("name", String.class);
    }

    public DataTypeAttribute setName(String name) {
        setAttribute("name", name);
        return this;
    }

    public Integer getOrder() {
        return this.getAttribute("order", Integer.class);
    }

    public DataTypeAttribute setOrder(Integer order) {
        setAttribute("order", order);
        return this;
    }

    public String getType() {
        return getAttribute("type", String.class);
    }

    public DataTypeAttribute setType(String type) {
        setAttribute("type", type);
        return this;
    }

    public String getCollation() {
        return getAttribute("collation", String.class);
    }

    public DataTypeAttribute setCollation(String collation) {
        setAttribute("collation", collation);
        return this;
    }

    @Override
    public String toString() {
        // Example: attribute x of type point in schema public gives "public.point.x". Without a
        // schema name it gives "point.x", and without a parent it gives just "x".
        if (getParentType() == null) {
            return getName();
        }
        String parentTypeName = getParentType().getName();
        if (getParentType().getSchema() != null && getParentType().getSchema().getName() != null) {
            parentTypeName = getParentType().getSchema().getName() + "." + parentTypeName;
        }
        return parentTypeName + "." + getName();
    }

    public CompositeType getParentType() {
        return this.getAttribute("parentType", CompositeType.class);
    }

}
