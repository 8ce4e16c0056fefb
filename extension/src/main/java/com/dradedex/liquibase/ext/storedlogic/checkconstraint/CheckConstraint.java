/*
 * Holds one table check constraint as a Liquibase database object whose state lives entirely in
 * the attribute map, under keys such as name, table, body, disabled, validate and columnLevel,
 * which diff code reads by those same keys. The schema is not stored but derived from the table.
 * Equality, hashing and ordering are built on the name and on the "name on table" string.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * Represents a check constraint on a table.
 */
public class CheckConstraint extends AbstractDatabaseObject {

    public CheckConstraint() {
        // Seeding disabled as false keeps isDisabled from unboxing a missing attribute before any
        // setter has run.
        setAttribute("disabled", false);
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        return null;
    }

    @Override
    public boolean snapshotByDefault() {
        // Snapshots include these constraints by default only when a pro license is valid;
        // otherwise this returns false.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CheckConstraint setName(String constraintName) {
        setAttribute("name", constraintName);
        return this;
    }

    @Override
    public Schema getSchema() {
        // With no table set there is no schema, which also sends equals down its name-only path.
        if (getTable() == null) {
            return null;
        }

        return getTable().getSchema();
    }

    public Table getTable() {
        return getAttribute("table", Table.class);
    }

    public CheckConstraint setTable(Table table) {
        setAttribute("table", table);
        return this;
    }
    
    /**
     * Whether this check constraint is disabled.
     */
    public CheckConstraint setDisabled(boolean disabled) {
        setAttribute("disabled", disabled);
        return this;
    }

    /**
     * Whether this check constraint is disabled.
     */
    public boolean isDisabled() {
        // setDisabled takes a primitive and the constructor seeds the key, so the attribute holds
        // a Boolean here unless it was overwritten through the map.
        return getAttribute("disabled", Boolean.class);
    }

    public CheckConstraint setValidate(boolean validate) {
        setAttribute("validate", validate);
        return this;
    }

    /**
     * Whether this check constraint is validated.
     */
    public boolean isValidate() {
        // Defaults to true when never set, so only an explicit setValidate(false) reports a
        // non-validated constraint.
        return getAttribute("validate", Boolean.TRUE);
    }

    public String getBody() {
        return getAttribute("body", String.class);
    }

    public CheckConstraint setBody(String body) {
        setAttribute("body", body);
        return this;
    }
    
    /**
     * Whether this constraint is a column level constraint.
     */
    public boolean isColumnLevel()
    {
        // Defaults to false when the attribute was never set.
        return getAttribute("columnLevel", Boolean.FALSE);
    }
    
    /**
     * Set the column level attribute on this constraint
     * 
     * @param columnLevel True if this is a column level constraint
     */
    public CheckConstraint setColumnLevel(boolean columnLevel)
    {
        this.setAttribute("columnLevel", columnLevel);
        return this;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        Table table = getTable();

        // For example, name CK_PRICE on table ORDERS gives "CK_PRICE on ORDERS"; with no table the
        // result is just the name.
        if (table == null)
            return getName();
        else
            return getName() + " on " + table.getName();
    }

    @Override
    public int compareTo(Object o) {
        // Objects that are equal under equals compare as 0 even when the inherited comparison
        // would not.
        if (equals(o)) {
            return 0;
        }
        return super.compareTo(o);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) return true;
        if ( obj == null || getClass() != obj.getClass() ) return false;

        CheckConstraint that = (CheckConstraint) obj;

        // If either side lacks a schema, only the names are compared, ignoring case, and the table
        // plays no part.
        if (getSchema() == null || that.getSchema() == null) {
            return (this.getName().equalsIgnoreCase(that.getName()));
        }

        // Otherwise both the schema text and the "name on table" text must match ignoring case;
        // for example, CK_A on ORDERS equals ck_a on orders in the same schema.
        return getSchema().toString().equalsIgnoreCase(that.getSchema().toString())
                && toString().equalsIgnoreCase(that.toString());

    }

    @Override
    public int hashCode() {
        // Hashes the trimmed, lower-cased name, so a null name hashes like an empty one and names
        // that differ only in case share a hash.
        return StringUtil.trimToEmpty(getName()).toLowerCase().hashCode();
    }
}
