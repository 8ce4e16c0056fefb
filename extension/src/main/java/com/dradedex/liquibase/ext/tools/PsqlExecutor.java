/*
 * Runs a Liquibase statement through the psql command-line tool. Each call first runs a PsqlRunner
 * with no SQL as a check, then a second runner with the generated SQL. Any failure is logged as a
 * warning and rethrown as a DatabaseException. A log output file is kept per changeset, so later
 * statements of the same changeset write to the file from its first completed run.
 */
package com.dradedex.liquibase.ext.tools;

import java.io.File;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.DatabaseException;
import liquibase.logging.Logger;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

public class PsqlExecutor extends AbstractNativeToolExecutor {

    /**
     * Holds the log file of the first run in the current changeset that completed without an
     * exception; it is null until then.
     */
    private File cachedLogOutputFile;
    /**
     * Records which ChangeSet the cached file belongs to, compared by reference.
     */
    private ChangeSet cachedLogOutputChangeSet;

    public PsqlExecutor() {
        super("psql");
    }

    @Override
    public String getName() {
        return "psql";
    }

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    public void execute(SqlStatement action, List<SqlVisitor> sqlVisitors)
            throws DatabaseException {
        final Logger log = Scope.getCurrentScope().getLog(getClass());
        log.info("Executing with the '" + getName() + "' executor");
        Sql[] sqlList = SqlGeneratorFactory.getInstance().generateSql(action, database);

        // Must run before the runners so that a new changeset never reuses the previous
        // changeset's log file.
        resetLogCacheIfChangeSetChanged();
        try {
            PsqlRunner passwordCheckRunner = new PsqlRunner(changeSet, null);
            passwordCheckRunner.executeCommand(database);

            log.info("Successfully validated psql");

            PsqlRunner runner = new PsqlRunner(changeSet, sqlList);
            if (cachedLogOutputFile != null) {
                runner.setLogOutputFile(cachedLogOutputFile);
            }
            runner.executeCommand(database);
            // The file is cached only when none was set, so the first runner's file stays in use
            // for the rest of the changeset.
            if (cachedLogOutputFile == null) {
                cachedLogOutputFile = runner.getLogOutputFile();
            }
            log.info(String.format("Success! Changeset '%s' by '%s' deployed by psql", changeSet.getId(),
                changeSet.getAuthor()));
        } catch (Exception e) {
            log.warning(String.format("""
                    %nChangeset '%s' by '%s' failed to deploy with 'psql'. \
                    Please check psql logs or use the --log-level flag for more information.""",
                changeSet.getId(), changeSet.getAuthor()));
            throw new DatabaseException(e);
        }
    }

    private void resetLogCacheIfChangeSetChanged() {
        // This is a reference comparison, so a different ChangeSet object clears the cache even if
        // its content is equal.
        if (cachedLogOutputChangeSet != changeSet) {
            cachedLogOutputFile = null;
            cachedLogOutputChangeSet = changeSet;
        }
    }
}
