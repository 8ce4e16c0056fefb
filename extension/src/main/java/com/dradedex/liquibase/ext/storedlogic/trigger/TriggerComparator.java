/*
 * Comparator for trigger objects that identifies a trigger by its table and name. It claims
 * trigger types at type priority. When a table name exists, it hashes to a single key of
 * table::name, for example orders::trg_audit; otherwise the inherited stored-logic hash is used.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.StoredLogicComparator;

import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.DatabaseObject;

public class TriggerComparator extends StoredLogicComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database
            database) {
        if (Trigger.class.isAssignableFrom(objectType)) {
            return PRIORITY_TYPE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        String tableName = ((Trigger) databaseObject).getTableName();
        if (tableName == null) {
            return super.hash(databaseObject, accordingTo, chain);
        }
        return new String[]{(tableName + "::" + databaseObject.getName())};
    }
}
