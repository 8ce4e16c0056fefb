package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;

public class RoleSwitchingUtil {

    private RoleSwitchingUtil() {
        /* utility class */
    }

    /**
     * @param database Database to check
     * @return true if the database type supports runtime SET ROLE switching. Delegates to
     * {@link Database#supportsRoleSwitching()}.
     */
    public static boolean supportsRoleSwitching(Database database) {
        return database.supportsRoleSwitching();
    }

    /**
     * @param database Database to query
     * @return the name of the currently active role on the session, as returned by the database's
     * current role query, or null if the database does not support role switching or defines no such query
     * @throws DatabaseException from database or driver errors
     */
    public static String getCurrentRole(Database database) throws DatabaseException {
        if (!supportsRoleSwitching(database)) {
            return null;
        }

        String sql = database.getCurrentRoleQuery();
        if (sql == null) {
            return null;
        }

        try {
            var executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            return executor.queryForObject(new RawParameterizedSqlStatement(sql), String.class);
        } catch (Exception e) {
            throw new DatabaseException("Cannot get current role", e);
        }
    }

    /**
     * @param database Database to query
     * @param roleName Name of role to set
     * @throws DatabaseException from database or driver errors, or if the database does not support role switching
     */
    public static void setRole(Database database, String roleName) throws DatabaseException {
        if (!supportsRoleSwitching(database)) {
            throw new DatabaseException("Database " + database.getShortName() + " does not support role switching");
        }

        String sql = database.getSetRoleStatement(roleName);
        if (sql == null) {
            throw new DatabaseException("Cannot determine SET ROLE statement for database " + database.getShortName());
        }

        try {
            var executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            executor.execute(new RawParameterizedSqlStatement(sql));
        } catch (Exception e) {
            throw new DatabaseException("Cannot set role to '" + roleName + "'", e);
        }
    }

    /**
     * Resets the database session to its default role, if the database type supports role switching and
     * defines a reset statement. No-op otherwise.
     *
     * @throws DatabaseException from database or driver errors
     */
    public static void resetRole(Database database) throws DatabaseException {
        if (!supportsRoleSwitching(database)) {
            return;
        }

        String sql = database.getResetRoleStatement();
        if (sql == null) {
            return;
        }

        try {
            var executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            executor.execute(new RawParameterizedSqlStatement(sql));
        } catch (Exception e) {
            throw new DatabaseException("Cannot reset role", e);
        }
    }
}
