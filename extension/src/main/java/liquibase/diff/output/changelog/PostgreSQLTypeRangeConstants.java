package liquibase.diff.output.changelog;

/**
 * Constants class defining non-overlapping priority ranges for different PostgreSQL object types.
 * This ensures that objects of different types never overlap in their priority ranges,
 * with functions/procedures and views being sorted by their dependency level within their range.
 * <p>
 * Uses the sequence: 0-9, 10-19, 20-29, etc.
 */
public final class PostgreSQLTypeRangeConstants {

    // Range for schemas: 0-9
    public static final int SCHEMA_RANGE_START = 0;
    public static final int SCHEMA_RANGE_END = 9;

    // Range for types: 10-19
    public static final int TYPE_RANGE_START = 10;
    public static final int TYPE_RANGE_END = 19;

    // Range for sequences: 20-29
    public static final int SEQUENCE_RANGE_START = 20;
    public static final int SEQUENCE_RANGE_END = 29;

    // Range for tables: 30-39
    public static final int TABLE_RANGE_START = 30;
    public static final int TABLE_RANGE_END = 39;

    // Range for constraints: 40-49 (placed after tables)
    public static final int CONSTRAINT_RANGE_START = 40;
    public static final int CONSTRAINT_RANGE_END = 49;

    // Range for indexes: 50-59
    public static final int INDEX_RANGE_START = 50;
    public static final int INDEX_RANGE_END = 59;

    // Range for columns: 60-69 (after indexes)
    public static final int COLUMN_RANGE_START = 60;
    public static final int COLUMN_RANGE_END = 69;

    // Range for functions and views: 70-89
    // Sorted by dependency level within each range
    public static final int FUNCTION_RANGE_START = 70;
    public static final int FUNCTION_RANGE_END = 79;
    public static final int VIEW_RANGE_START = 80;
    public static final int VIEW_RANGE_END = 89;

    // Range for triggers: 90-99 (last)
    public static final int TRIGGER_RANGE_START = 90;
    public static final int TRIGGER_RANGE_END = 99;

    private PostgreSQLTypeRangeConstants() {
        // Utility class - prevent instantiation
    }

    /**
     * Calculates the rank within a range for functions or views based on their dependency level.
     * The rank is calculated as rangeStart + dependencyLevel, but capped at rangeEnd.
     *
     * @param rangeStart      the starting value of the range (70 for functions, 80 for views)
     * @param rangeEnd        the ending value of the range
     * @param dependencyLevel the dependency level from the topological sort
     * @return the calculated rank within the range
     */
    public static int calculateRankInRange(int rangeStart, int rangeEnd, int dependencyLevel) {
        return Math.min(rangeStart + dependencyLevel, rangeEnd);
    }
}
