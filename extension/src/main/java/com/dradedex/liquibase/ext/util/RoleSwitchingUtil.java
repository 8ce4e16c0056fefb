package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;

public class RoleSwitchingUtil {

    private RoleSwitchingUtil() {
        /* utility class */
    }

    /**
     * @param database Database to check
     * @return true if the database type supports runtime SET ROLE switching: PostgreSQL (the host's
     * {@link Database} has no role switching members).
     */
    public static boolean supportsRoleSwitching(Database database) {
        return database instanceof PostgresDatabase;
    }

    /**
     * @param database Database to query
     * @return the name of the currently active role on the session, as returned by the database's
     * current role query, or null if the database does not support role switching
     * @throws DatabaseException from database or driver errors
     */
    public static String getCurrentRole(Database database) throws DatabaseException {
        if (!supportsRoleSwitching(database)) {
            return null;
        }

        String sql = "SELECT current_user";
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

        try {
            var executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            executor.execute(new RawParameterizedSqlStatement("SELECT set_config('role', ?, false)", roleName));
            // committed, so that the rollback which opens a change set's run does not undo the switch
            database.commit();
        } catch (Exception e) {
            throw new DatabaseException("Cannot set role to '" + roleName + "'", e);
        }
    }

    /**
     * Resets the database session to its default role, if the database type supports role switching.
     * No-op otherwise.
     *
     * @throws DatabaseException from database or driver errors
     */
    public static void resetRole(Database database) throws DatabaseException {
        if (!supportsRoleSwitching(database)) {
            return;
        }

        String sql = "RESET ROLE";
        try {
            var executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            executor.execute(new RawParameterizedSqlStatement(sql));
            database.commit();
        } catch (Exception e) {
            throw new DatabaseException("Cannot reset role", e);
        }
    }
}
