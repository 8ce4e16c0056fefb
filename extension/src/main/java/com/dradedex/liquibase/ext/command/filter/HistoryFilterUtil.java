package com.dradedex.liquibase.ext.command.filter;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import liquibase.changelog.RanChangeSet;
import liquibase.util.ObjectUtil;

public class HistoryFilterUtil {

    private HistoryFilterUtil() {
    }

    /**
     * Parses a filter value string into a list of individual values.
     * Supports comma-separated values for OR logic and quotes for escaping commas.
     *
     * Examples:
     *   CREATED_TAG -> ["CREATED_TAG"]
     *   CREATED_TAG,ROLLBACK_TAG -> ["CREATED_TAG", "ROLLBACK_TAG"]
     *   "CREATED,UPDATED" -> ["CREATED,UPDATED"]
     *   UPDATED,"CREATED,DROPPED" -> ["UPDATED", "CREATED,DROPPED"]
     */
    public static List<String> parseFilterValues(String valueString) {
        List<String> values = new ArrayList<>();
        if (valueString == null || valueString.trim().isEmpty()) {
            return values;
        }

        char quoteChar = '\0';
        StringBuilder current = new StringBuilder();

        for (int i = 0; i < valueString.length(); i++) {
            char c = valueString.charAt(i);

            if (quoteChar != '\0') {
                if (c == quoteChar) {
                    quoteChar = '\0';
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quoteChar = c;
            } else if (c == ',') {
                String val = current.toString().trim();
                if (!val.isEmpty()) {
                    values.add(val);
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }

        String lastVal = current.toString().trim();
        if (!lastVal.isEmpty()) {
            values.add(lastVal);
        }

        return values;
    }

    /**
     * Filters a list of entries based on the provided filter criteria.
     * Filters use AND logic across different fields and OR logic for multiple values per field.
     *
     * @param entries        the entries to filter
     * @param filter         the filter criteria (null or empty criteria returns all entries)
     * @param fieldExtractor function to extract field values from an entry
     * @return the filtered list (capped by count if specified)
     */
    public static <T> List<T> applyFilters(List<T> entries, HistoryFilter filter, Function<T, Map<String, String>> fieldExtractor) {
        if (filter == null || !filter.hasAnyCriteria()) {
            return entries;
        }

        List<T> filtered = new ArrayList<>();
        for (T entry : entries) {
            if (matchesFilters(entry, filter, fieldExtractor)) {
                filtered.add(entry);
                if (filter.hasCount() && filtered.size() >= filter.getCount()) {
                    break;
                }
            }
        }
        return filtered;
    }

    private static <T> boolean matchesFilters(T entry, HistoryFilter filter, Function<T, Map<String, String>> fieldExtractor) {
        if (!filter.hasFilters()) {
            return true;
        }

        Map<String, String> fields = fieldExtractor.apply(entry);
        for (Map.Entry<String, List<String>> filterEntry : filter.getFilters().entrySet()) {
            String columnKey = filterEntry.getKey();
            List<String> acceptableValues = filterEntry.getValue();

            if (!matchesAny(fields.get(columnKey), acceptableValues)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the actual value matches any of the acceptable values (case-insensitive).
     * Uses OR logic: returns true if actual equals any of the acceptable values.
     */
    private static boolean matchesAny(String actual, List<String> acceptable) {
        String upperActual = actual == null ? "" : actual.toUpperCase();
        for (String value : acceptable) {
            if (value.toUpperCase().equals(upperActual)) {
                return true;
            }
        }
        return false;
    }

    public static Map<String, String> dbclhFieldExtractor(DatabaseChangeLogHistoryEntry entry) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DatabaseChangeLogHistoryColumns col : DatabaseChangeLogHistoryColumns.values()) {
            fields.put(col.getColumnName(), col.extractStringValue(entry));
        }
        return fields;
    }

    public static Map<String, String> dbclFieldExtractor(RanChangeSet entry) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", entry.getId());
        fields.put("author", entry.getAuthor());
        fields.put("filename", entry.getChangeLog());
        fields.put("dateExecuted", ObjectUtil.defaultIfNull(entry.getDateExecuted(), null, Object::toString));
        fields.put("orderExecuted", ObjectUtil.defaultIfNull(entry.getOrderExecuted(), null, Object::toString));
        fields.put("execType", ObjectUtil.defaultIfNull(entry.getExecType(), null, Object::toString));
        fields.put("md5sum", ObjectUtil.defaultIfNull(entry.getLastCheckSum(), null, Object::toString));
        fields.put("description", entry.getDescription());
        fields.put("comments", entry.getComments());
        fields.put("tag", entry.getTag());
        fields.put("liquibase", entry.getLiquibaseVersion());
        fields.put("contexts", ObjectUtil.defaultIfNull(entry.getContextExpression(), null, Object::toString));
        fields.put("labels", ObjectUtil.defaultIfNull(entry.getLabels(), null, Object::toString));
        fields.put("deploymentId", entry.getDeploymentId());
        return fields;
    }
}
