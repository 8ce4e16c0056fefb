/*
 * Models a database synonym as a Liquibase structure object whose fields all live in the generic
 * attribute map, under keys such as name, schema, private, objectSchema, objectName and
 * objectType. Every setter returns this for chaining. equals and compareTo look at the private
 * flag, the schema name and the synonym name, trimmed and without case, while hashCode uses only
 * the flag and name. The target object never takes part in identity.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

public class Synonym extends AbstractDatabaseObject implements ReportableContainer {

    public Synonym() {
    }

    /**
     * The third argument becomes the synonym name; catalog and schema names are wrapped in a new
     * Schema.
     */
    public Synonym(String catalogName, String schemaName, String seq) {
        setSchema(new Schema(catalogName, schemaName));
        setName(seq);
    }

    @Override
    public boolean snapshotByDefault() {
        // Synonyms are included in snapshots by default only while a pro license is valid.
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        return null;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public Synonym setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public Synonym setSchema(Schema object) {
        setAttribute("schema", object);
        return this;
    }

    public Synonym setSchema(String catalog, String schema) {
        return setSchema(new Schema(catalog, schema));
    }

    /**
     * A missing private attribute reads as false, so a synonym counts as public unless marked
     * otherwise.
     */
    public boolean isPrivate() {
        Boolean privateSynonym = getAttribute("private", Boolean.class);
        if (privateSynonym == null) {
            privateSynonym = Boolean.FALSE;
        }
        return privateSynonym;
    }

    public Synonym setPrivate(boolean privateSynonym) {
        setAttribute("private", privateSynonym);
        return this;
    }

    public Schema getObjectSchema() {
        return getAttribute("objectSchema", Schema.class);
    }

    public Synonym setObjectSchema(Schema schema) {
        setAttribute("objectSchema", schema);
        return this;
    }

    public Synonym setObjectSchema(String catalog, String schema) {
        return setObjectSchema(new Schema(catalog, schema));
    }

    public String getObjectName() {
        return getAttribute("objectName", String.class);
    }

    public Synonym setObjectName(String name) {
        setAttribute("objectName", name);
        return this;
    }

    public String getObjectType() {
        return getAttribute("objectType", String.class);
    }

    public Synonym setObjectType(String name) {
        setAttribute("objectType", name);
        return this;
    }

    @Override
    public String toString() {
        // Public synonyms get a PUBLIC prefix in their string form.
        if (!isPrivate()) {
            return "PUBLIC " + super.toString();
        } else {
            return super.toString();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;

        Synonym that = (Synonym) obj;

        if (this.isPrivate() != that.isPrivate()) {
            return false;
        } else {
            // Schema names are compared only when both sides have a schema; if either is null,
            // privacy and name alone decide.
            if ((this.getSchema() != null) && (that.getSchema() != null)) {
                if (!StringUtil.trimToEmpty(this.getSchema().getName()).equalsIgnoreCase(
                        StringUtil.trimToEmpty(that.getSchema().getName()))) {
                    return false;
                }
            }
            return StringUtil.trimToEmpty(this.getName()).equalsIgnoreCase(StringUtil.trimToEmpty(that.getName()));
        }
    }

    @Override
    public int hashCode() {
        // Schema is left out of the hash, which keeps equal synonyms hashing alike since they
        // share privacy and trimmed name up to case; e.g. private 'Emp ' hashes the string
        // 'true:emp'.
        return (this.isPrivate()
                + ":" + StringUtil.trimToEmpty(this.getName()).toLowerCase()).hashCode();
    }

    @Override
    public int compareTo(Object o) {
        Synonym that = (Synonym) o;
        // Public sorts before private because false compares below true; ties fall to the schema
        // name, then to the inherited comparison.
        int c = Boolean.valueOf(this.isPrivate()).compareTo(that.isPrivate());
        if (c != 0) {
            return c;
        }
        if ((this.getSchema() != null) && (that.getSchema() != null)) {
            int schemaCompare = StringUtil.trimToEmpty(this.getSchema().getName()).compareToIgnoreCase(
                    StringUtil.trimToEmpty(that.getSchema().getName()));
            if (schemaCompare != 0) {
                return schemaCompare;
            }
        }
        return super.compareTo(o);
    }
}
