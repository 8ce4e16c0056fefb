/*
 * Captures a database object's identifying attributes as plain strings for the diff report. The
 * constructor reads the name, type, relation name, schema and catalog names and tablespace, and
 * leaves each one null when the source lacks it. FormattedChangeObject later copies these same
 * values. The optional objectTypeHeader only chooses the element name this object serializes
 * under, and it is kept out of the serialized fields.
 */
package com.dradedex.liquibase.ext.diff;

import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;

public class FormattedDiffObject extends AbstractLiquibaseSerializable {
    private String name;
    private String type;
    private String relationName;
    private String schemaName;
    private String catalogName;
    private String tablespace;
    private String objectTypeHeader;

    public FormattedDiffObject() {
    }

    public FormattedDiffObject(DatabaseObject databaseObject, String objectTypeHeader) {
        this.name = databaseObject.getAttribute("name", null);
        this.type = databaseObject.getObjectTypeName();
        AbstractDatabaseObject relation = databaseObject.getAttribute("relation", null);
        // Objects with no relation attribute keep a null relationName.
        if (relation!= null) {
            this.relationName = relation.getName();
        }

        Schema schema = databaseObject.getSchema();
        if (schema != null) {
            this.schemaName = schema.getName();
            // The catalog is reached only through the schema, so an object without a schema gets
            // neither schemaName nor catalogName.
            Catalog catalog = schema.getCatalog();
            if (catalog != null) {
                this.catalogName = catalog.getName();
            }
        }

        String tablespace = databaseObject.getAttribute("tablespace", null);
        if (tablespace != null) {
            this.tablespace = tablespace;
        }
        this.objectTypeHeader = objectTypeHeader;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getTablespace() {
        return tablespace;
    }
    @Override
    public Set<String> getSerializableFields() {
        // Starts from the base class field list and drops objectTypeHeader, because its value
        // already appears as the element name.
        Set<String> fields = super.getSerializableFields();
        fields.remove("objectTypeHeader");
        return fields;
    }

    @Override
    public String getSerializedObjectName() {
        // With a header such as "column", the object is written under that name; a null header
        // falls back to formattedDiffObject.
        if (objectTypeHeader != null) {
            return objectTypeHeader;
        }
        return "formattedDiffObject";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "";
    }
}
