package com.dradedex.liquibase.ext.storedlogic;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.parser.LiquibaseSqlParser;
import liquibase.parser.SqlParserFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringClauses;

public class StoredLogicComparator implements DatabaseObjectComparator {

    /* Patterns */
    private static final Pattern LEADING_CREATE = Pattern.compile("(?i)^\\s*create\\s+(\\w+)\\s+");
    private static final Pattern LEADING_ALTER = Pattern.compile("(?i)^\\s*alter\\s+(\\w+)\\s+");
    private static final Pattern TRAILING_SEMI = Pattern.compile("[\\s\\n\\r]*;[\\s\\n\\r]*$");
    private static final Pattern TRAILING_GO = Pattern.compile("[\\s\\n\\r]+GO[\\s\\n\\r]*$");
    private static final Pattern TRAILING_SLASH = Pattern.compile("[\\s\\n\\r]+/[\\s\\n\\r]*$");


    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (StoredDatabaseLogic.class.isAssignableFrom(objectType)) {
            return PRIORITY_DEFAULT;
        }
        return PRIORITY_NONE;
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // Delegate to the chain
        return chain.isSameObject(databaseObject1, databaseObject2, accordingTo);
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // Delegate to the chain
        return chain.hash(databaseObject, accordingTo);
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl,
                                             DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // Add exclude attributes
        exclude.add("tableSchema");
        exclude.add("body");
        exclude.add("valid");

        // Delegate to the chain
        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);

        // Get the unparsed bodies of the objects
        String unparsed1 = ((StoredDatabaseLogic) databaseObject1).getBody();
        String unparsed2 = ((StoredDatabaseLogic) databaseObject2).getBody();
        if (Objects.equals(unparsed1, unparsed2)) {
            return differences;
        }

        // Parse bodies into SQL clauses.
        LiquibaseSqlParser parser = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser();
        String parsed1 = parser.parse(unparsed1, false, true).toString();
        String parsed2 = parser.parse(unparsed2, false, true).toString();

        if (!parsed1.equals(parsed2)) {
            differences.addDifference("body", unparsed1, unparsed2);
        }
        if (differences.isDifferent("body")) {
            // Remove the name of the stored logic from the body before re-comparison
            if (standardize(databaseObject1.getName(), parsed1, accordingTo).equals(standardize(databaseObject2.getName(), parsed2, accordingTo))) {
                differences.removeDifference("body");
            }
        }

        return differences;
    }

    /**
     * Alters a body for easier comparison.
     * Removes the leading clauses up to and including the one containing the name of the stored logic,
     * stopping early at an opening parenthesis. For triggers, the clause following "on" is removed as well.
     * If nothing is left, a leading CREATE or ALTER keyword and object type are removed instead.
     * Trailing terminators are stripped, and for MSSQL square brackets are removed.
     *
     * @param name Name of the stored logic
     * @param body Body that needs to be fixed up
     * @param database The currently parsed database
     * @return The standardized body
     */
    protected String standardize(String name, String body, Database database) {
        name = name.toLowerCase();
        String updatedBody;

        boolean trigger = false;

        // Get the clauses
        StringClauses clauses = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(body);
        StringClauses.ClauseIterator iterator = clauses.getClauseIterator();
        while (iterator.hasNext()) {
            boolean removed = false;
            Object clause = iterator.nextNonWhitespace();
            if (clause != null) {
                if ("trigger".equalsIgnoreCase((String) clause)) {
                    trigger = true;
                } else if ("(".equals(clause)) {
                    break;
                } else if (clause.toString().toLowerCase().contains(name)) {
                    removed = true;
                    iterator.remove();
                    break;
                }
            }

            if (!removed) {
                iterator.remove();
            }
        }

        // If it is a trigger, remove the clause following "on" (the table name).
        if (trigger && iterator.hasNext()) {
            Object clause = iterator.nextNonWhitespace();
            boolean removed = false;
            while (!removed && iterator.hasNext()) {
                if ("on".equalsIgnoreCase((String) clause)) {
                    clause = iterator.nextNonWhitespace();
                    iterator.remove();
                    removed = true;
                } else {
                    clause = iterator.nextNonWhitespace();
                }
            }
        }

        if (clauses.isEmpty()) {
            // Nothing left: fall back to removing a leading CREATE or ALTER
            updatedBody = LEADING_CREATE.matcher(body).replaceFirst("");
            if (!updatedBody.equals(body)) {
                // Stop if the leading create has been removed
                return updatedBody;
            }

            updatedBody = LEADING_ALTER.matcher(body).replaceFirst("");
        } else {
            updatedBody = clauses.toString();
        }

        // 1. removes trailing `;`, stripes whitespace
        // 2. removes trailing `GO` and preceding whitespace (MSSQL).
        // 3. removes trailing `/` and preceding whitespace (Oracle)
        // 1,2,3 are idempotent
        updatedBody = TRAILING_SEMI.matcher(updatedBody).replaceFirst("");
        updatedBody = TRAILING_GO.matcher(updatedBody).replaceFirst("");
        updatedBody = TRAILING_SLASH.matcher(updatedBody).replaceFirst("");

        if (database instanceof MSSQLDatabase) {
            updatedBody = removeMssqlBrackets(updatedBody);
        }
        return updatedBody;
    }

    private static String removeMssqlBrackets(String input) {
        StringBuilder out = new StringBuilder(input.length());
        char next;
        boolean inBracket = false;
        for (int i = 0; i < input.length(); i++) {
            next = input.charAt(i);
            if (next == '[' && !inBracket) {
                // don't add, opening bracket
                inBracket = true;
            } else if (next == ']' && inBracket) {
                // don't add, closing bracket
                inBracket = false;
            } else {
                out.append(next);
            }
        }
        return out.toString();
    }
}
