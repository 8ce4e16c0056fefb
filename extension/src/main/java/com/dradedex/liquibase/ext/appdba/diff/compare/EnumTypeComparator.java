/*
 * Plugs enum types into Liquibase's diff comparison. getPriority claims EnumType and its
 * subclasses, and hash groups candidates by lowercased name. isSameObject accepts a pair only when
 * the database-aware name check passes and the owning schemas match under the chain's schema
 * comparisons. findDifferences compares the remaining properties through the chain and checks the
 * name separately.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.type.EnumType;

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

public class EnumTypeComparator implements DatabaseObjectComparator {

  @Override
  public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
    if (EnumType.class.isAssignableFrom(objectType)) {
      return PRIORITY_TYPE;
    }

    return PRIORITY_NONE;
  }

  @Override
  public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2,
      Database accordingTo, DatabaseObjectComparatorChain chain) {
    // Pattern-matching instanceof binds the typed variables only when both objects are EnumType;
    // any other pair is not the same object.
    if (!(databaseObject1 instanceof EnumType enumType1)
        || !(databaseObject2 instanceof EnumType enumType2)) {
      return false;
    }
    if (!DefaultDatabaseObjectComparator.nameMatches(enumType1, enumType2, accordingTo)) {
      return false;
    }
    Schema thisSchema = enumType1.getSchema();
    Schema otherSchema = enumType2.getSchema();
    return DatabaseObjectComparatorFactory.getInstance().isSameObject(thisSchema, otherSchema,
        chain.getSchemaComparisons(), accordingTo);
  }

  @Override
  public String[] hash(DatabaseObject databaseObject, Database accordingTo,
      DatabaseObjectComparatorChain chain) {
    // Schema plays no part in the hash, so "Status" in two schemas hashes to "status" both times
    // and isSameObject decides between them.
    return new String[]{databaseObject.getName().toLowerCase()};
  }

  @Override
  public ObjectDifferences findDifferences(DatabaseObject databaseObject1,
      DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl,
      DatabaseObjectComparatorChain chain, Set<String> exclude) {
    // don't compare name in chain, it is compared with the name compare function below
    exclude.add("name");
    // Because enumValues are excluded, two enums that differ only in their value lists produce no
    // differences here.
    exclude.add("enumValues");
    ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2,
        accordingTo, compareControl, exclude);
    differences.compare("name", databaseObject1, databaseObject2,
        new ObjectDifferences.DatabaseObjectNameCompareFunction(EnumType.class, accordingTo));
    return differences;
  }

}
