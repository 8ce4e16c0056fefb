package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.command.ProReferenceSnapshotCommandStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

public class SnapshotControlUtil {

    /**
     * @param context db for scoping the schema and catalog names
     * @param types comma delimited list of database object types to snapshot, expand or null for all types
     */
    public static SnapshotControl createSnapshotControl(Database context, String types) {
        final Class<? extends DatabaseObject>[] typesToSnapshot = determineTypesToSnapshot(types);

        // No filter given: nothing to list, all types are snapshotted
        final List<String> typeNames = typesToSnapshot == null ? Collections.<String>emptyList()
                : Arrays.stream(typesToSnapshot)
                .map(Class::getSimpleName)
                .collect(Collectors.toList());
        final String typeNamesLog = StringUtil.join(typeNames, ",");
        Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).info(
                String.format("Running snapshot with filters: %s", typeNamesLog));

        return new SnapshotControl(context, typesToSnapshot);
    }

    /**
     *    Gets the standard snapshot types Liquibase offers out of the box, as a sorted, comma-separated list
     */
    public static String getStandardTypes() {
        final Set<Class<? extends DatabaseObject>> standardTypesWrapper = DatabaseObjectFactory.getInstance().getStandardTypes();
 
        final List<String> typesList = new ArrayList<>();
        standardTypesWrapper.forEach(type -> {
            final String[] ss = type.getName().split( "\\." );
            final String name = ss[ss.length -1];
            typesList.add(name);  
        });

        final StringBuilder builder = new StringBuilder();
        Collections.sort(typesList);
       
       
        typesList.forEach(name -> { 
            if (builder.length() == 0)  builder.append(name);
            else {
                builder.append(", ");
                builder.append(name);
            }
           
        });

        return builder.toString();
    }

    /**
     * Gets all possible snapshot types as a comma-separated list.
     */
    public static String getAvailableTypes() {
        return "Catalog, CheckConstraint, Column, DatabasePackage, DatabasePackageBody, ForeignKey, Function, Index, PrimaryKey, Schema, Sequence, StoredProcedure, Synonym, Table, Trigger, UniqueConstraint, View";
    }

    /**
     * Returns the set of types that would be automatically added by createSnapshotControl.
     * Returns an empty set if no auto-addition occurred.
     * 
     * @param typesString comma-delimited types string, or null for all types
     * @return set of Class objects for types that were auto-added
     */
    public static Set<Class<? extends DatabaseObject>> getAutoAddedTypes(String typesString) {
        if (typesString == null) {
            return Collections.emptySet();
        }
        
        Class<? extends DatabaseObject>[] userTypes = DiffCommandStep.parseSnapshotTypes(typesString);
        Class<? extends DatabaseObject>[] finalTypes = determineTypesToSnapshot(typesString);
        
        if (finalTypes == null || userTypes.length == finalTypes.length) {
            return Collections.emptySet();
        }
        
        // Collect the types in the final list that the user did not ask for
        Set<Class<? extends DatabaseObject>> userTypesSet = new HashSet<>(Arrays.asList(userTypes));
        Set<Class<? extends DatabaseObject>> autoAdded = new HashSet<>();
        
        for (Class<? extends DatabaseObject> finalType : finalTypes) {
            if (!userTypesSet.contains(finalType)) {
                autoAdded.add(finalType);
            }
        }
        
        return autoAdded;
    }

    /**
     * Determines snapshot types, automatically adding Index and Column when constraints are present,
     * and Column when Index is present.
     * 
     * @param typesString comma-delimited types string, or null for all types
     * @return array of types to snapshot
     */
    private static Class<? extends DatabaseObject>[] determineTypesToSnapshot(String typesString) {
        if (typesString == null) {
            return null; // All types
        }
        
        final Class<? extends DatabaseObject>[] types = DiffCommandStep.parseSnapshotTypes(typesString);
        
        // Check if any constraint types (except Index) are present
        boolean hasConstraints = false;
        boolean hasIndex = false;
        boolean hasColumn = false;
        
        for (Class<? extends DatabaseObject> type : types) {
            if (type.isAssignableFrom(PrimaryKey.class) || 
                type.isAssignableFrom(ForeignKey.class) ||
                type.isAssignableFrom(UniqueConstraint.class)) {
                hasConstraints = true;
            }
            if (type.isAssignableFrom(Index.class)) {
                hasIndex = true;
            }
            if (type.isAssignableFrom(Column.class)) {
                hasColumn = true;
            }
        }
        
        // If constraints present, add Index and Column when missing
        if (hasConstraints) {
            java.util.List<Class<? extends DatabaseObject>> newTypes = new java.util.ArrayList<>(Arrays.asList(types));
            if (!hasIndex) {
                newTypes.add(Index.class);
                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine(
                    "Auto-added Index for constraint dependency resolution");
            }
            if (!hasColumn) {
                newTypes.add(Column.class);
                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine(
                    "Auto-added Column for constraint dependency resolution");
            }
            if (newTypes.size() > types.length) {
                return newTypes.toArray(new Class[0]);
            }
        } else if (hasIndex && !hasColumn) {
            // If Index is present without constraints, add Column for index dependencies
            java.util.List<Class<? extends DatabaseObject>> newTypes = new java.util.ArrayList<>(Arrays.asList(types));
            newTypes.add(Column.class);
            Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine(
                "Auto-added Column for index dependency resolution");
            return newTypes.toArray(new Class[0]);
        }
        
        return types;
    }
}
