/*
 * Holds the identity of one changed database object for the diff report by copying name, type,
 * relation, schema, catalog and tablespace from a FormattedDiffObject. Callers fill its
 * differences list, and it serializes as changedObject with no namespace.
 */
package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.List;

import liquibase.serializer.AbstractLiquibaseSerializable;

public class FormattedChangeObject extends AbstractLiquibaseSerializable {
    private String name;
    private String type;
    private String relationName;
    private String schemaName;
    private String catalogName;
    private String tablespace;
    /**
     * Starts as an empty list; because the field is public, code outside this class may add
     * entries or replace the list.
     */
    public List<FormattedDifference> differences = new ArrayList<>();

    public FormattedChangeObject() {
    }

    /**
     * Copies only the identifying fields, so differences stays empty and the source's
     * objectTypeHeader is not carried over.
     */
    public FormattedChangeObject(FormattedDiffObject diffObject) {
        this.name = diffObject.getName();
        this.type = diffObject.getType();
        this.relationName = diffObject.getRelationName();
        this.schemaName = diffObject.getSchemaName();
        this.catalogName = diffObject.getCatalogName();
        this.tablespace = diffObject.getTablespace();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRelationName() {
        return relationName;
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

    public List<FormattedDifference> getDifferences() {
        return differences;
    }

    @Override
    public String getSerializedObjectName() {
        return "changedObject";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "";
    }
}
