/*
 * Maps each change-log history table column to the entry field it fills and the getter that reads
 * it back, so insert code and read code share one list of column names. Each constant carries the
 * column name, the reflected field name, whether the value is verbose and may be shortened,
 * whether it is a date, and an extractor. fromResultSet turns raw query rows into entries by
 * walking every constant and writing into the matching field by reflection. findByColumnName and
 * getFilterArgName let callers go from a column name or a filter argument back to a constant.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import liquibase.changelog.StandardChangeLogHistoryService;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum DatabaseChangeLogHistoryColumns {
    /**
     * Constructor arguments follow the field order below: column name, field name, verbose flag,
     * date flag, extractor; the field name must match a declared field of the entry class or
     * fromResultSet fails.
     */
    ID("ID", "id", false, false, DatabaseChangeLogHistoryEntry::getId),
    AUTHOR("AUTHOR", "author", false, false, DatabaseChangeLogHistoryEntry::getAuthor),
    FILENAME("FILENAME", "filename", false, false, DatabaseChangeLogHistoryEntry::getFilename),
    COMMAND("COMMAND", "command", false, false, DatabaseChangeLogHistoryEntry::getCommand),
    INTERNAL_COMMAND("INTERNAL_COMMAND", "internalCommand", false, false, DatabaseChangeLogHistoryEntry::getInternalCommand),
    ARGUMENTS("ARGUMENTS", "arguments", false, false, DatabaseChangeLogHistoryEntry::getArguments),
    OUTCOME("OUTCOME", "outcome", false, false, DatabaseChangeLogHistoryEntry::getOutcome),
    START("START", "start", false, true, DatabaseChangeLogHistoryEntry::getStart),
    END("END", "end", false, true, DatabaseChangeLogHistoryEntry::getEnd),
    TAG("TAG", "tag", false, false, DatabaseChangeLogHistoryEntry::getTag),
    CONTEXTS("CONTEXTS", "contexts", false, false, DatabaseChangeLogHistoryEntry::getContexts),
    LABELS("LABELS", "labels", false, false, DatabaseChangeLogHistoryEntry::getLabels),
    MD5SUM("MD5SUM", "md5Sum", false, false, DatabaseChangeLogHistoryEntry::getMd5Sum),
    DESCRIPTION("DESCRIPTION", "description", false, false, DatabaseChangeLogHistoryEntry::getDescription),
    COMMENTS("COMMENTS", "comments", false, false, DatabaseChangeLogHistoryEntry::getComments),
    DEPLOYMENT_ID("DEPLOYMENT_ID", "deploymentId", false, false, DatabaseChangeLogHistoryEntry::getDeploymentId),
    /**
     * Of all the constants, only EXECUTEDSQL and EXTENSIONS are verbose, and only START and END
     * are dates, so no column takes both branches in fromResultSet.
     */
    EXECUTEDSQL("EXECUTEDSQL", "executedSql", true, false, DatabaseChangeLogHistoryEntry::getExecutedSql),
    LIQUIBASEVERSION("LIQUIBASEVERSION", "liquibaseVersion", false, false, DatabaseChangeLogHistoryEntry::getLiquibaseVersion),
    HOSTNAME("HOSTNAME", "hostname", false, false, DatabaseChangeLogHistoryEntry::getHostname),
    SYSTEMUSER("SYSTEMUSER", "systemUser", false, false, DatabaseChangeLogHistoryEntry::getSystemUser),
    INTERFACE("INTERFACE", "iinterface", false, false, DatabaseChangeLogHistoryEntry::getIinterface),
    EXTENSIONS("EXTENSIONS", "extensions", true, false, DatabaseChangeLogHistoryEntry::getExtensions);

    @Getter
    private final String columnName;
    @Getter
    private final String pojoFieldName;
    @Getter
    private final boolean verboseColumn;
    @Getter
    private final boolean isDate;
    @Getter
    private final Function<DatabaseChangeLogHistoryEntry, Object> valueExtractor;

    /**
     * Matches case-insensitively, so "md5sum" finds MD5SUM; an unknown name or null gives null
     * rather than an exception.
     */
    public static DatabaseChangeLogHistoryColumns findByColumnName(String columnName) {
        for (DatabaseChangeLogHistoryColumns column : values()) {
            if (column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * INTERFACE is the one constant whose filter argument differs from its field name,
     * "liquibaseInterface" instead of "iinterface"; every other constant returns its field name
     * unchanged.
     */
    public final String getFilterArgName() {
        if (this == INTERFACE) {
            return "liquibaseInterface";
        }
        return pojoFieldName;
    }

    /**
     * Returns null for a null value instead of the string "null", so callers can tell a missing
     * value from text.
     */
    public final String extractStringValue(DatabaseChangeLogHistoryEntry entry) {
        Object value = valueExtractor.apply(entry);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Row keys are looked up with Map.get under the exact upper-case column name, so a row keyed
     * in another case leaves that field null. A null verbose flag is treated like true: only
     * Boolean.FALSE triggers truncation.
     */
    public static List<DatabaseChangeLogHistoryEntry> fromResultSet(List<Map<String, ?>> resultSet, Boolean verbose) {
        final List<DatabaseChangeLogHistoryEntry> entries = new ArrayList<>(resultSet.size());
        for (final Map<String, ?> result : resultSet) {
            final DatabaseChangeLogHistoryEntry entry = new DatabaseChangeLogHistoryEntry();
            for (final DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
                final Object columnValue = result.get(column.getColumnName());
                try {
                    // Fields are set directly by reflection, so a field name that no longer
                    // matches the entry class surfaces here as an unchecked exception on the first
                    // row.
                    Field declaredField = entry.getClass().getDeclaredField(column.getPojoFieldName());
                    declaredField.setAccessible(true);
                    // Non-null values pass through the mapper; a verbose column in non-verbose
                    // mode is cut to 500 characters, START and END go through the standard date
                    // conversion, and everything else is stored as its string form.
                    declaredField.set(entry, ObjectUtil.defaultIfNull(columnValue, null, value -> {
                        if (Boolean.FALSE.equals(verbose) && column.isVerboseColumn()) {
                            return StringUtil.limitSize(value.toString(), 500);
                        }
                        if (column.isDate()) {
                            return StandardChangeLogHistoryService.convertDate(value);
                        }
                        return value.toString();
                    }));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            }
            entries.add(entry);
        }
        return entries;
    }
}
