/*
 * Runs a Liquibase change as a JCL job. execute takes the change's SQL text as the JCL source and
 * passes it, with the current change set, to JclRunner against the database. It then logs success
 * or failure; any exception from the run is logged with the change set id and author and rethrown
 * as a DatabaseException.
 */
package com.dradedex.liquibase.ext.tools.jcl;

import com.dradedex.liquibase.ext.tools.AbstractNativeToolExecutor;

import java.util.List;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.exception.DatabaseException;
import liquibase.sql.visitor.SqlVisitor;

/**
 * Executor implementation which will execute JCL using Liquibase. The JCL is
 * taken from the SQL of the change being executed.
 */
public class JclExecutor extends AbstractNativeToolExecutor {
    private String sourceJcl;

    public JclExecutor() {
        super("jcl");
    }

    @Override
    @SuppressWarnings("java:S1448")
    public String getName() {
        return "jcl";
    }

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    @SuppressWarnings("java:S1181")
    public void execute(Change change, List<SqlVisitor> sqlVisitors) throws DatabaseException {

        // Only SQL-based changes carry JCL. For any other change the source is null, and JclRunner
        // then returns without submitting a job.
        sourceJcl = change instanceof AbstractSQLChange ? ((AbstractSQLChange) change).getSql() : null;

        Scope.getCurrentScope().getLog(JclExecutor.class).info("Executing with the '" + getName() + "' executor");

        try {
            new JclRunner(changeSet, sourceJcl).executeCommand(database);
            String successMessage = String.format("Success! Changeset '%s' by '%s' deployed by JCL",
                changeSet.getId(), changeSet.getAuthor());
            Scope.getCurrentScope().getLog(JclExecutor.class).info(successMessage);
        } catch (Exception e) {
            String errorMessage = String.format("%nChangeset '%s' by '%s' failed to deploy with 'jcl'." +
                " Please check the JCL logs or use the --log-level flag for more information.",
                changeSet.getId(), changeSet.getAuthor());
            Scope.getCurrentScope().getLog(JclExecutor.class).severe(errorMessage);
            // The original failure is kept as the cause, so the detail survives behind the
            // DatabaseException callers expect.
            throw new DatabaseException(e);
        }
    }
}
