package com.dradedex.liquibase.ext.changelog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.changelog.ForceViewCreationService;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.View;

public class ProForceViewCreationService implements ForceViewCreationService {
    private static final int PRIORITY_PRO = 2;
    private final Map<String, Set<String>> invalidViewNamesByDatabase = new HashMap<>();
    private boolean tryDbaObjects = true;

    // ORA-00942: table or view does not exist
    private static final int ORA_TABLE_OR_VIEW_NOT_FOUND = 942;

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // do not provide paid implementation to unlicensed users
            return 0;
        }
        if (database instanceof OracleDatabase) {
            return PRIORITY_PRO;
        }
        return 0;
    }

    @Override
    public boolean shouldForceCreate(View view, Database referenceDatabase, Database comparisonDatabase) {
        if (!(comparisonDatabase instanceof OracleDatabase)) {
            return false;
        }

        boolean hasColumns = view.getColumns() != null && !view.getColumns().isEmpty();
        if (hasColumns) {
            // views with known columns are always created with FORCE
            return true;
        }

        // view columns are not set, so only force views that are INVALID in the reference database
        Set<String> invalid;
        return (invalid = getInvalidViewNames(referenceDatabase)) != null &&
                view.getName() != null &&
                invalid.contains(view.getName().toUpperCase());
    }

    /**
     * Safely query for upper-cased names of currently invalid views in the database.
     *
     * @param database the {@link Database} to query.
     * @return A {@link Set} of views that are INVALID in the database; empty if there was an error.
     */
    private synchronized Set<String> getInvalidViewNames(Database database) {
        String dbKey = databaseKey(database);
        Set<String> cached;
        if ((cached = invalidViewNamesByDatabase.get(dbKey)) != null) {
            return cached;
        }

        Set<String> result = new HashSet<>();

        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            for (Map<String, ?> row : queryInvalidViews(executor, database)) {
                String name;
                if ((name = (String) row.get("OBJECT_NAME")) != null) {
                    result.add(name.trim().toUpperCase());
                }
            }
            if (!result.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass())
                        .info("Detected " + result.size() + " INVALID view(s) -- will use FORCE for these during changelog generation");
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Error querying for INVALID views, FORCE will only apply to " +
                            "views with columns: " + e.getMessage());
        }

        invalidViewNamesByDatabase.put(dbKey, result);

        return result;
    }

    private String databaseKey(Database database) {
        return database.getShortName() + ":" + database.getDefaultSchemaName();
    }

    /**
     * Query for INVALID views in the database.
     * <ul>
     *     <li>Attempt from DBA_OBJECTS,</li>
     *     <li>then fallback to USER_OBJECTS if DBA_OBJECTS is not accessible.</li>
     * </ul>
     */
    private List<Map<String, ?>> queryInvalidViews(Executor executor, Database database) throws DatabaseException {
        while (true) {
            try {
                String objectsView = tryDbaObjects ? "DBA_OBJECTS" : "USER_OBJECTS";

                if (tryDbaObjects) {
                    String sql = "SELECT OBJECT_NAME FROM " + objectsView +
                            " WHERE OBJECT_TYPE = 'VIEW' AND STATUS = 'INVALID' AND OWNER = ?";

                    // DBA_OBJECTS has OWNER, so filter by it
                    return executor.queryForList(new RawParameterizedSqlStatement(sql, database.getDefaultSchemaName()));
                } else {
                    String sql = "SELECT OBJECT_NAME FROM " + objectsView +
                            " WHERE OBJECT_TYPE = 'VIEW' AND STATUS = 'INVALID'";

                    // USER_OBJECTS does not have OWNER and is always for current user
                    return executor.queryForList(new RawParameterizedSqlStatement(sql));
                }
            } catch (DatabaseException dbe) {
                if (tryDbaObjects && isTableOrViewNotFound(dbe)) {
                    Scope.getCurrentScope().getLog(getClass())
                            .warning("Unable to query DBA_OBJECTS for INVALID views. Switching to USER_OBJECTS");
                    tryDbaObjects = false;
                } else {
                    // otherwise re-throw the exception
                    throw dbe;
                }
            }
        }
    }

    private boolean isTableOrViewNotFound(DatabaseException dbe) {
        Throwable cause;
        if ((cause = dbe.getCause()) instanceof SQLException) {
            if (((SQLException) cause).getErrorCode() == ORA_TABLE_OR_VIEW_NOT_FOUND) {
                return true;
            }
        }
        return false;
    }
}
