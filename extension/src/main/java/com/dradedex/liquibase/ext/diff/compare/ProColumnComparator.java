/*
 * Lets Liquibase's diff match and compare computed columns, which may lack a table link. It
 * applies to any Column type at priority 10 and always defers to the rest of the chain. hash gives
 * computed columns a key built from name and direction. isSameObject adds a name-and-direction
 * match when the chain finds none. findDifferences drops a relation difference when one side has
 * no relation.
 */
package com.dradedex.liquibase.ext.diff.compare;

import java.util.Locale;
import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.util.BooleanUtil;

/**
 * Handles comparison of {@link Column} objects to support more complicated columns such as computed.
 */
public class ProColumnComparator implements DatabaseObjectComparator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Column.class.isAssignableFrom(objectType)) {
            return 10;
        }
        return -1;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // Only computed columns get a custom hash; every other object keeps the chain's hash.
        if ((databaseObject instanceof Column) && BooleanUtil.isTrue(((Column) databaseObject).getComputed())) {
            Column column = (Column) databaseObject;
            String name = (column.getName() == null) ? "" : column.getName();
            StringBuilder hash = new StringBuilder(name);
            hash.append(":computed");
            if (BooleanUtil.isTrue(column.getDescending())) {
                hash.append(":descending");
            }
            // Example: a computed, descending column named Total hashes to
            // total:computed:descending, and a null name gives :computed.
            return new String[]{hash.toString().toLowerCase(Locale.US)};
        }
        return chain.hash(databaseObject, accordingTo);
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // A match from the chain is kept as is; this method can add matches but never rejects one
        // the chain accepted.
        if (chain.isSameObject(databaseObject1, databaseObject2, accordingTo)) {
            return true;
        }

        if ((databaseObject1 instanceof Column) && (databaseObject2 instanceof Column)) {
            Column c1 = (Column) databaseObject1;
            Column c2 = (Column) databaseObject2;
            // only computed columns are matched here
            if (BooleanUtil.isTrue(c1.getComputed()) && BooleanUtil.isTrue(c2.getComputed())) {
                String n1 = c1.getName();
                String n2 = c2.getName();
                // Names match case-insensitively, and a null name on either side never matches.
                if ((n1 != null) && (n2 != null) && n1.equalsIgnoreCase(n2)) {
                    // The relation check is skipped when either column has no relation, so a
                    // computed column without a table can still match by name and direction.
                    if ((c1.getRelation() != null) && (c2.getRelation() != null)) {
                        if (!DatabaseObjectComparatorFactory.getInstance().isSameObject(c1.getRelation(), c2.getRelation(), chain.getSchemaComparisons(), accordingTo)) {
                            return false;
                        }
                    }

                    // Both sides must agree on descending, with null treated as false; for
                    // example, descending against unset gives no match.
                    return BooleanUtil.isTrue(c1.getDescending()) == BooleanUtil.isTrue(c2.getDescending());
                }
            }
        }
        return false;
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);
        if ((databaseObject1 instanceof Column) && (databaseObject2 instanceof Column)) {
            final Column c1 = (Column) databaseObject1;
            final Column c2 = (Column) databaseObject2;

            // The relation difference is dropped only when both columns are computed and at least
            // one side has no relation; every other difference is kept.
            if (differences.isDifferent("relation") && BooleanUtil.isTrue(c1.getComputed()) && BooleanUtil.isTrue(c2.getComputed()) && ((c1.getRelation() == null) || (c2.getRelation() == null))) {
                differences.removeDifference("relation");
            }
            return differences;
        }

        return differences;
    }
}
