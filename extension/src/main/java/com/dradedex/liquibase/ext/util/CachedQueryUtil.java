package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;

public class CachedQueryUtil {

    /**
     * This method executes a provided query only if it has not already been run on this snapshot.
     * All subsequent requests for the  same query on the same snapshot will return cached data.
     * @param sqlCrossesSchemas flag used to determine if we should cache the query response in the snapshot scratch data
     * @param sql the query to be executed
     * @param scratchKey the optional key to be used when storing the query in the snapshot scratchData
     *                   or fetching it from the snapshot scratchData
     * @param snapshot a database snapshot, optionally used for caching query results
     * @return the rows from executing or fetching from cache the provided query
     * @throws DatabaseException if query can not be executed
     */
    public static List<Map<String, ?>> queryIfNotCached(boolean sqlCrossesSchemas, String sql, String scratchKey, DatabaseSnapshot snapshot)
            throws DatabaseException {
        List<Map<String, ?>> rs;
        if (sqlCrossesSchemas) {
            rs = (List<Map<String, ?>>) snapshot.getScratchData(scratchKey);
            if (rs == null) {
                rs = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawParameterizedSqlStatement(sql));
                snapshot.setScratchData(scratchKey, rs);
            }
        } else {
            rs = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawParameterizedSqlStatement(sql));
        }
        return rs;
    }
}
