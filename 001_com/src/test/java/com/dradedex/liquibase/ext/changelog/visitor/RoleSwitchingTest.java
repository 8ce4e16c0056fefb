package com.dradedex.liquibase.ext.changelog.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.test.Cli;
import com.dradedex.liquibase.ext.util.RoleSwitchingUtil;
import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;

/** A change set run as another PostgreSQL role and the role restored: the listener's steps behind its licence check. */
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
            executor.execute(new RawSqlStatement("DROP TABLE IF EXISTS runas_t"));
            String file = "changelogs/role-switching.yaml";
            ChangeSet changeSet = ChangeLogParserFactory.getInstance().getParser(file, resources)
                    .parse(file, new ChangeLogParameters(db), resources).getChangeSets().get(0);

            // without a licence the listener leaves the role alone
            new RoleManagementChangeExecListener().willRun(changeSet, null, db, ChangeSet.RunStatus.NOT_RAN);
            assertEquals("lbtest", RoleSwitchingUtil.getCurrentRole(db));

            // behind the check: keep the role, switch to the change set's, run it, restore
            String original = RoleSwitchingUtil.getCurrentRole(db);
            RoleSwitchingUtil.setRole(db, (String) changeSet.getAttribute("runAsRole"));
            assertEquals("lbtest_runas", RoleSwitchingUtil.getCurrentRole(db));
            executor.execute(changeSet.getChanges().get(0).generateStatements(db)[0]);
            RoleSwitchingUtil.setRole(db, original);
            db.commit();
            assertEquals("lbtest", RoleSwitchingUtil.getCurrentRole(db));
            assertEquals("lbtest_runas", executor.queryForObject(new RawParameterizedSqlStatement(
                    "SELECT tableowner FROM pg_tables WHERE tablename = ?", "runas_t"), String.class));

            // a session without a role to restore is reset
            RoleSwitchingUtil.setRole(db, "lbtest_runas");
            RoleSwitchingUtil.resetRole(db);
            assertEquals("lbtest", RoleSwitchingUtil.getCurrentRole(db));
        } finally {
            db.close();
        }
    }
}
