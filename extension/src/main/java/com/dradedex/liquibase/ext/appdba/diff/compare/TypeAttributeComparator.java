/*
 * Lets the diff match attributes of user-defined data types. Unlike the type comparators, identity
 * is tied to the containing object. The hash combines the attribute name with the parent's name.
 * isSameObject requires matching names and then compares the first containing objects through the
 * comparator factory, which dispatches to whichever comparator handles the parent's type.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;

import java.util.Locale;
import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.compare.core.DefaultDatabaseObjectComparator;
import liquibase.structure.DatabaseObject;

public class TypeAttributeComparator implements DatabaseObjectComparator {
  @Override
  public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
    if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
      return PRIORITY_TYPE;
    }

    return PRIORITY_NONE;
  }

  @Override
  public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2,
      Database accordingTo, DatabaseObjectComparatorChain chain) {
    if (!(databaseObject1 instanceof DataTypeAttribute) || !(databaseObject2 instanceof DataTypeAttribute)) {
      return false;
    }
    DataTypeAttribute thisDataTypeAttribute = (DataTypeAttribute) databaseObject1;
    DataTypeAttribute otherDataTypeAttribute = (DataTypeAttribute) databaseObject2;
    if (!DefaultDatabaseObjectComparator.nameMatches(thisDataTypeAttribute,
        otherDataTypeAttribute, accordingTo)) {
      return false;
    }
    // Requires each attribute to have at least one containing object here; the first one is
    // treated as the parent, while hash tolerates a missing parent.
    DatabaseObject thisParent = thisDataTypeAttribute.getContainingObjects()[0];
    DatabaseObject otherParent = otherDataTypeAttribute.getContainingObjects()[0];
    return DatabaseObjectComparatorFactory.getInstance().isSameObject(thisParent, otherParent,
        chain.getSchemaComparisons(), accordingTo);
  }

  @Override
  public String[] hash(DatabaseObject databaseObject, Database accordingTo,
      DatabaseObjectComparatorChain chain) {
    // The cast relies on only DataTypeAttribute objects reaching this comparator, as getPriority
    // selects.
    DataTypeAttribute dataTypeAttribute = (DataTypeAttribute) databaseObject;
    String hash = dataTypeAttribute.getName();
    DatabaseObject[] containingObjects = dataTypeAttribute.getContainingObjects();
    if (containingObjects != null && containingObjects.length > 0 && containingObjects[0] != null) {
      // With a parent the key is "name:parent", so attribute "Street" in type "Address" hashes to
      // "street:address"; without one it stays "street".
      hash += ":" + containingObjects[0].getName();
    }
    // Locale.US keeps the lowercasing independent of the default locale.
    return new String[]{hash.toLowerCase(Locale.US)};
  }

  @Override
  public ObjectDifferences findDifferences(DatabaseObject databaseObject1,
      DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl,
      DatabaseObjectComparatorChain chain, Set<String> exclude) {
    // parentType is left out of the chain; name is compared with the name compare function below
    exclude.add("parentType");
    exclude.add("name");
    ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);
    differences.compare("name", databaseObject1, databaseObject2,
        new ObjectDifferences.DatabaseObjectNameCompareFunction(DataTypeAttribute.class, accordingTo));
    return differences;

  }
}
