/*
 * Plugs composite types into Liquibase's diff comparison. getPriority claims CompositeType and its
 * subclasses, and hash groups candidates by lowercased name. isSameObject then confirms a match by
 * database-aware name comparison and by comparing the owning schemas. findDifferences compares the
 * remaining properties through the chain, while the name is compared under the database's name
 * rules.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;

import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.compare.core.DefaultDatabaseObjectComparator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class CompositeTypeComparator implements DatabaseObjectComparator {

  @Override
  public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
    if (CompositeType.class.isAssignableFrom(objectType)) {
      return PRIORITY_TYPE;
    }

    return PRIORITY_NONE;
  }

  @Override
  public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2,
      Database accordingTo, DatabaseObjectComparatorChain chain) {
    // Mixed or non-composite pairs are never the same object, which also keeps the casts below
    // from failing.
    if (!(databaseObject1 instanceof CompositeType) || !(databaseObject2 instanceof CompositeType)) {
      return false;
    }
    CompositeType thisType = (CompositeType) databaseObject1;
    CompositeType otherType = (CompositeType) databaseObject2;
    if (!DefaultDatabaseObjectComparator.nameMatches(thisType, otherType, accordingTo)) {
      return false;
    }
    Schema thisSchema = thisType.getSchema();
    Schema otherSchema = otherType.getSchema();
    // Schemas go through the factory with the chain's schema comparisons, so schema mappings
    // configured for this comparison apply to the owning schemas as well.
    return DatabaseObjectComparatorFactory.getInstance().isSameObject(thisSchema, otherSchema,
        chain.getSchemaComparisons(), accordingTo);
  }

  @Override
  public String[] hash(DatabaseObject databaseObject, Database accordingTo,
      DatabaseObjectComparatorChain chain) {
    // Only the name is hashed, so same-named types in different schemas share a bucket and
    // isSameObject separates them; "Address" hashes to "address".
    return new String[]{databaseObject.getName().toLowerCase()};
  }

  @Override
  public ObjectDifferences findDifferences(DatabaseObject databaseObject1,
      DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl,
      DatabaseObjectComparatorChain chain, Set<String> exclude) {
    // don't compare name in chain, it is compared with the name compare function below
    exclude.add("name");
    // The caller's exclude set is mutated; typeAttributes are left out of this comparison
    // entirely.
    exclude.add("typeAttributes");
    ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2,
        accordingTo, compareControl, exclude);
    differences.compare("name", databaseObject1, databaseObject2,
        new ObjectDifferences.DatabaseObjectNameCompareFunction(CompositeType.class, accordingTo));
    return differences;
  }

}
