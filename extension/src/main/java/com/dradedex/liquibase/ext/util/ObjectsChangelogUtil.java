/*
 * Validates and lists the comma-separated objects changelog setting against ObjectsChangelogEnum,
 * and records the database short name in a map of scope values. handleObjectsChangelogString
 * relies on validateObjectsChangelogArg and turns a failed check into an exception.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;

import java.util.Arrays;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.util.StringUtil;

public class ObjectsChangelogUtil {

    public static boolean validateObjectsChangelogArg(String objectsChangelogArg) {
        final String[] splitByComma = objectsChangelogArg.split(",");
        // Each trimmed comma-separated part must equal some enum value's toString, ignoring case;
        // a single unmatched part fails the whole value.
        return Arrays.stream(splitByComma).allMatch(sp -> Arrays.stream(ObjectsChangelogEnum.values()).anyMatch(scopeEnum -> sp.trim().equalsIgnoreCase(scopeEnum.toString())));

    }

    public static void putDatabaseShortNameInScope(Database database, Map<String, Object> scopeValues) throws DatabaseException {
        String databaseShortName;
        if (database.getConnection() instanceof OfflineConnection) {
            // Offline connections use the product name with "Offline " removed, rather than asking
            // the database for its short name.
            databaseShortName = ((OfflineConnection) database.getConnection()).getDatabaseProductName().replace("Offline ", "");
        } else {
            databaseShortName = database.getShortName();
        }

        scopeValues.put("databaseShortName", databaseShortName);

    }

    public static String handleObjectsChangelogString(Object input) {
        // Null passes through unchanged; any other input must be a String or the cast throws.
        if (input == null) {
            return null;
        }

        String objectsChangelogString = (String) input;
        if (!ObjectsChangelogUtil.validateObjectsChangelogArg(objectsChangelogString)) {
            String messageString = "\nWARNING:  Object changelogs value '" + objectsChangelogString + "' is not valid.  Valid object changelogs values include: " +
                    StringUtil.join(ObjectsChangelogEnum.values(), ", ", (StringUtil.StringUtilFormatter<ObjectsChangelogEnum>) obj -> obj.toString().toLowerCase());
            throw new IllegalArgumentException(messageString);
        }
        return objectsChangelogString;
    }

    public static String buildHelpOptionsList() {
     // Lists every enum value except TYPE, each wrapped in single quotes and separated by commas.
     return "'" + StringUtil.join(Arrays.stream(ObjectsChangelogEnum.values()).filter(value -> {
            if (value != ObjectsChangelogEnum.TYPE) {
                return true;
            } else {
                return false;
            }
        }).toArray((size) -> {
            return new ObjectsChangelogEnum[size];
        }), "', '", new StringUtil.ToStringFormatter(true)) + "'";
    }
}
