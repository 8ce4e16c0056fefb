package com.dradedex.liquibase.ext.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import liquibase.executor.jvm.ColumnMapRowMapper;

/**
 * Helpers for queries whose rows are handled one at a time.
 */
public final class StreamingQueryUtil {

    private StreamingQueryUtil() {}

    /** Adds the result set's current row to {@code rows} as a map of column name to value. */
    @SuppressWarnings("unchecked")
    public static void streamToResultMap(List<Map<String, ?>> rows, ResultSet rs) throws SQLException {
        rows.add((Map<String, ?>) new ColumnMapRowMapper(false).mapRow(rs, rows.size()));
    }
}
