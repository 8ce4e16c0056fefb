/*
 * Trigger metadata held mostly in the attribute map inherited from StoredDatabaseLogic, with
 * setters that return the same instance for chaining. Identity depends on the owning table. When
 * both triggers have a table name, equality compares table and trigger name case-insensitively,
 * and hashing keys on the same two names, trimmed and lower-cased. Without a table name, both fall
 * back to the inherited behaviour. The catalog is kept in a plain field rather than as an
 * attribute.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

/**
 * Class that represents trigger metadata in the database.
 */
public class Trigger extends StoredDatabaseLogic<Trigger> {
    /**
     * Kept as a field, so unlike the other properties it is not set or read through
     * setAttribute/getAttribute.
     */
    private Catalog catalog;

    public Trigger() {
        // Sets disabled to false at construction, so isDisabled returns false, not null, until it
        // is changed.
        setDisabled(false);
    }

    public Trigger setDisabled(boolean disabled) {
        setAttribute("disabled", disabled);
        return this;
    }

    public Boolean isDisabled() {
        return getAttribute("disabled", Boolean.class);
    }

    public Trigger setActionType(String actionType) {
        setAttribute("actionType", actionType);
        return this;
    }

    public String getActionType() {
        return getAttribute("actionType", String.class);
    }

    public Trigger setWhenClause(String whenClause) {
        setAttribute("whenClause", whenClause);
        return this;
    }

    public String getWhenClause() {
        return getAttribute("whenClause", String.class);
    }

    public Trigger setReferencingNames(String referencingNames) {
        setAttribute("referencingNames", referencingNames);
        return this;
    }

    public String getReferencingNames() {
        return getAttribute("referencingNames", String.class);
    }

    public Trigger setColumnName(String columnName) {
        setAttribute("columnName", columnName);
        return this;
    }

    public String getColumnName() {
        return getAttribute("columnName", String.class);
    }

    public Trigger setTableName(String tableName) {
        setAttribute("tableName", tableName);
        return this;
    }

    public String getTableName() {
        return getAttribute("tableName", String.class);
    }

    public Trigger setBaseObjectType(String baseObjectType) {
        setAttribute("baseObjectType", baseObjectType);
        return this;
    }

    public String getBaseObjectType() {
        return getAttribute("baseObjectType", String.class);
    }

    /**
     * The table's schema is stored under its own attribute, separate from the trigger's own
     * schema.
     */
    public Trigger setTableSchema(Schema tableSchema) {
        setAttribute("tableSchema", tableSchema);
        return this;
    }

    public Schema getTableSchema() {
        return getAttribute("tableSchema", Schema.class);
    }

    public Trigger setTriggeringEvent(String triggeringEvent) {
        setAttribute("triggeringEvent", triggeringEvent);
        return this;
    }

    public String getTriggeringEvent() {
        return getAttribute("triggeringEvent", String.class);
    }

    public Trigger setTriggerType(String triggerType) {
        setAttribute("triggerType", triggerType);
        return this;
    }

    public String getTriggerType() {
        return getAttribute("triggerType", String.class);
    }

    public Trigger setCatalog(Catalog catalog) {
        this.catalog = catalog;
        return this;
    }

    public Catalog getCatalog() {
        return this.catalog;
    }

    @Override
    public String toString() {
        // Prefixes the inherited text with the table name and "::"; a missing table shows as the
        // literal text null.
        String name = super.toString();
        String tableName = getTableName();
        return tableName + "::" + name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        // If either side lacks a table name, equality is left entirely to the parent.
        if (((Trigger) obj).getTableName() == null || this.getTableName() == null) {
            return super.equals(obj);
        } else {
            // Otherwise the parent must agree too, and then trigger and table names must match
            // ignoring case: ORDERS::TRG and orders::trg count as equal.
            if (!super.equals(obj)) {
                return false;
            }
            String myTableName = this.getTableName().toLowerCase();
            String objTableName = ((Trigger) obj).getTableName().toLowerCase();

            String myTriggerName = this.getName().toLowerCase();
            String objTriggerName = ((Trigger) obj).getName().toLowerCase();
            if (myTriggerName.equalsIgnoreCase(objTriggerName)
                    && myTableName.equalsIgnoreCase(objTableName)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Without a table name, the parent hash is used, matching the fallback in equals.
        if (getTableName() == null) {
            return super.hashCode();
        } else {
            // Names are trimmed and lower-cased before forming the table::trigger key, so " Orders
            // " and "orders" hash alike.
            String trimmedTableName = StringUtil.trimToEmpty(this.getTableName()).toLowerCase();
            String trimmedTriggerName = StringUtil.trimToEmpty(this.getName()).toLowerCase();
            String key = trimmedTableName + "::" + trimmedTriggerName;
            return key.hashCode();
        }
    }


}
