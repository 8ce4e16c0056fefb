package com.dradedex.liquibase.ext.changeset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.ModifyChangeSets;
import liquibase.changeset.ChangeSetService;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.parser.core.ParsedNode;
import liquibase.plugin.AbstractPluginFactory;
import liquibase.plugin.Plugin;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The change set service (behind its licence check, its priority) doing the parser's part: it builds the change
 * sets, and applies a modifyChangeSets and the global SQL settings to their SQL changes, run on each database.
 */
class ChangeSetServiceTest {

    private static final String GO_SQL = "CREATE TABLE cs_go (id INT)\nGO\n/* go note */ INSERT INTO cs_go VALUES (1)\nGO\n";
    private static final String SLASH_SQL = "CREATE TABLE cs_slash (id INT)\n/\n-- slash note\nINSERT INTO cs_slash VALUES (2)\n/\n";

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void modifyChangeSetsAndGlobalSettingsShapeTheSql(String name) throws Exception {
        Database db = DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_" + name + "_URL"),
                Cli.env("TEST_" + name + "_USER"), Cli.env("TEST_" + name + "_PASSWORD"), null, new ClassLoaderResourceAccessor());
        try {
            execute(db, new RawSqlStatement("DROP TABLE IF EXISTS cs_go"), new RawSqlStatement("DROP TABLE IF EXISTS cs_slash"));

            // settings off: the change's own GO, the modifyChangeSets' "/" for the change without one, comments kept
            List<ChangeSet> changeSets = changeSets();
            assertEquals(List.of("CREATE TABLE cs_go (id INT)", "/* go note */ INSERT INTO cs_go VALUES (1)"), sql(changeSets.get(0), db));
            assertEquals(List.of("CREATE TABLE cs_slash (id INT)", "-- slash note\nINSERT INTO cs_slash VALUES (2)"), sql(changeSets.get(1), db));
            assertEquals(List.of(true, false), List.of(changeSets.get(0).getFailOnError(), changeSets.get(1).getFailOnError()));
            changeSets.get(1).getPreconditions().check(db, null, changeSets.get(1), null);
            for (ChangeSet changeSet : changeSets) {
                execute(db, changeSet.getChanges().get(0).generateStatements(db));
            }
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", db);
            assertEquals(3, executor.queryForInt(new RawParameterizedSqlStatement(
                    "SELECT (SELECT SUM(id) FROM cs_go) + (SELECT SUM(id) FROM cs_slash)")));

            // global settings on and prioritized: "/" and comments stripped, over what the changes set
            Map<String, Object> global = Map.of(
                    LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getKey(), "/",
                    LiquibaseProConfiguration.GLOBAL_END_DELIMITER_PRIORITIZED.getKey(), true,
                    LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getKey(), true,
                    LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS_PRIORITIZED.getKey(), true);
            Scope.child(global, () -> {
                List<ChangeSet> prioritized = changeSets();
                assertEquals(List.of("CREATE TABLE cs_go (id INT)\nGO\n INSERT INTO cs_go VALUES (1)\nGO"), sql(prioritized.get(0), db));
                assertEquals(List.of("CREATE TABLE cs_slash (id INT)", "INSERT INTO cs_slash VALUES (2)"), sql(prioritized.get(1), db));
                // the change set's own default, read by the host's SQL change when it sets no delimiter
                assertEquals("/", new ProChangeSetService().getEndDelimiter(prioritized.get(1)));
            });
        } finally {
            db.close();
        }
    }

    @Test
    void failedModifyChangeSetsPreconditionMarksItsChangeSetsRan() throws Exception {
        // test-only: answers the priority that the service answers right behind its licence check; the host is made to pick it
        ChangeSetService licensed = new ProChangeSetService() {
            @Override
            public int getPriority() {
                return 101;
            }
        };
        ChangeSetServiceFactory.getInstance().register(licensed);
        try {
            Cli.run(Cli.db("PG"), "drop-all");
            Cli update = Scope.child(Map.of("liquibase.plugin." + ChangeSetService.class.getName(), licensed.getClass()),
                    () -> Cli.run(Cli.db("PG"), "update", "--changelog-file=changelogs/modify-precondition.yaml"));
            assertEquals(0, update.exitCode, update.output);
            Cli ran = Cli.run(Cli.db("PG"), "execute-sql", "--sql=SELECT id || ':' || exectype FROM databasechangelog ORDER BY orderexecuted");
            assertTrue(ran.output.matches("(?s).*mcs-other:EXECUTED.*mcs-a:MARK_RAN.*mcs-b:MARK_RAN.*"), ran.output);
        } finally {
            Method remove = AbstractPluginFactory.class.getDeclaredMethod("removeInstance", Plugin.class);
            remove.setAccessible(true);
            remove.invoke(ChangeSetServiceFactory.getInstance(), licensed);
        }
    }

    /** Two SQL change sets built by the service and modified as a modifyChangeSets around their include would. */
    private static List<ChangeSet> changeSets() throws Exception {
        ProChangeSetService service = new ProChangeSetService();
        DatabaseChangeLog changeLog = new DatabaseChangeLog("changeset-service.sql");
        ParsedNode modify = new ParsedNode(null, "modifyChangeSets").setValue(Map.of("endDelimiter", "/",
                "failOnError", "false", "preConditions", Map.of("onFail", "MARK_RAN",
                        "not", Map.of("tableExists", Map.of("tableName", "cs_slash")))));
        ModifyChangeSets modifyChangeSets = service.createModifyChangeSets(modify); // once per node, as the host does
        List<ChangeSet> changeSets = new ArrayList<>();
        for (String id : new String[]{"go", "slash"}) {
            ChangeSet changeSet = service.createChangeSet(id, "tester", false, false, "changeset-service.sql", null,
                    null, null, null, true, ObjectQuotingStrategy.LEGACY, changeLog);
            RawSQLChange change = new RawSQLChange(id.equals("go") ? GO_SQL : SLASH_SQL);
            if (id.equals("go")) {
                change.setEndDelimiter("GO");
                change.setStripComments(false);
                changeSet.setFailOnError(true);
            }
            changeSet.addChange(change);
            service.modifyChangeSets(changeSet, modifyChangeSets);
            changeSets.add(changeSet);
        }
        return changeSets;
    }

    private static List<String> sql(ChangeSet changeSet, Database db) {
        return Arrays.stream(changeSet.getChanges().get(0).generateStatements(db))
                .map(statement -> ((RawSqlStatement) statement).getSql()).toList();
    }

    private static void execute(Database db, SqlStatement... statements) throws Exception {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", db);
        for (SqlStatement statement : statements) {
            executor.execute(statement);
        }
        db.commit();
    }
}
