package com.dradedex.liquibase.ext.changelog.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.dradedex.liquibase.ext.test.Cli;
import com.dradedex.liquibase.ext.util.RoleSwitchingUtil;
import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;

/** A change set run as another PostgreSQL role and the role restored: the host's update with the listener behind its licence check. */
class RoleSwitchingTest {

    @Test
    void changeSetRunsAsItsRoleAndTheRoleIsRestored() throws Exception {
        ClassLoaderResourceAccessor resources = new ClassLoaderResourceAccessor();
        Database db = DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_PG_URL"), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"), null, resources);
        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", db);
            executor.execute(new RawSqlStatement("DO $$ BEGIN CREATE ROLE lbtest_runas; "
                    + "EXCEPTION WHEN duplicate_object THEN NULL; END $$"));
            executor.execute(new RawSqlStatement("GRANT CREATE ON SCHEMA public TO lbtest_runas"));
            db.commit();
            Cli.run(Cli.db("PG"), "drop-all");
            String file = "changelogs/role-switching.yaml";
            ChangeSet changeSet = ChangeLogParserFactory.getInstance().getParser(file, resources)
                    .parse(file, new ChangeLogParameters(db), resources).getChangeSets().get(0);

            // without a licence the listener leaves the role alone
            new RoleManagementChangeExecListener().willRun(changeSet, null, db, ChangeSet.RunStatus.NOT_RAN);
            assertEquals("lbtest", RoleSwitchingUtil.getCurrentRole(db));

            // the host's update, the listener right behind its check: the first change set runs as its role, the role is
            // restored before its row is recorded (the role may not write the changelog table), the second runs as lbtest
            Cli update = Cli.run(Cli.db("PG"), "update", "--changelog-file=" + file,
                    "--change-exec-listener-class=" + LicensedListener.class.getName());
            assertEquals(0, update.exitCode, update.output);
            assertEquals(List.of("lbtest_runas", "lbtest"), executor.queryForList(new RawParameterizedSqlStatement(
                    "SELECT tableowner FROM pg_tables WHERE tablename IN (?, ?) ORDER BY tablename", "runas_t", "runas_u"), String.class));

            // rollback: the role drops its table and is restored once the row is removed (the role may remove it, not
            // release the changelog lock)
            executor.execute(new RawSqlStatement("GRANT SELECT, DELETE ON databasechangelog TO lbtest_runas"));
            db.commit();
            Cli rollback = Cli.run(Cli.db("PG"), "rollback-count", "--count=2", "--changelog-file=" + file,
                    "--change-exec-listener-class=" + LicensedListener.class.getName());
            assertEquals(0, rollback.exitCode, rollback.output);
            assertEquals(List.of(false, 0), List.of(executor.queryForObject(new RawSqlStatement("SELECT locked FROM databasechangeloglock"),
                    Boolean.class), executor.queryForInt(new RawSqlStatement("SELECT count(*) FROM pg_tables WHERE tablename LIKE 'runas_%'"))));

            // a session without a role to restore is reset
            RoleSwitchingUtil.setRole(db, "lbtest_runas");
            RoleSwitchingUtil.resetRole(db);
            assertEquals("lbtest", RoleSwitchingUtil.getCurrentRole(db));
            // and stays reset through the rollback that the host makes before a change set's changes
            RoleSwitchingUtil.setRole(db, "lbtest_runas");
            RoleSwitchingUtil.resetRole(db);
            db.rollback();
            assertEquals("lbtest", RoleSwitchingUtil.getCurrentRole(db));
        } finally {
            db.close();
        }
    }

    /** Test-only: what the listener does right behind its licence check, the switch and the restore. */
    public static class LicensedListener extends RoleManagementChangeExecListener {
        private String original;

        @Override
        public void willRun(ChangeSet changeSet, DatabaseChangeLog changeLog, Database database, ChangeSet.RunStatus runStatus) {
            try {
                if (changeSet.getAttribute("runAsRole") != null) {
                    original = RoleSwitchingUtil.getCurrentRole(database);
                    RoleSwitchingUtil.setRole(database, (String) changeSet.getAttribute("runAsRole"));
                }
            } catch (DatabaseException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void changesExecuted(ChangeSet changeSet, DatabaseChangeLog changeLog, Database database, ChangeSet.ExecType execType) {
            rollbackExecuted(changeSet, changeLog, database);
        }

        @Override
        public void rollbackExecuted(ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
            try {
                if (changeSet.getAttribute("runAsRole") != null) {
                    RoleSwitchingUtil.setRole(database, original);
                }
            } catch (DatabaseException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
