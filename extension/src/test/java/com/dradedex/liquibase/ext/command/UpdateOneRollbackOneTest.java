package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.changelog.filter.DeploymentIdFilter;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.visitor.ChangeSetVisitor;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.changelog.visitor.UpdateVisitor;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.LiquibaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.report.RollbackReportParameters;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.junit.jupiter.api.Test;

/**
 * update-one-changeset and rollback-one-update, on PostgreSQL and MariaDB. Both end in their licence check
 * (validate, resp. the start of the run), so the tests call the steps' code right behind it.
 */
class UpdateOneRollbackOneTest {

    private static final String CHANGELOG = "changelogs/one-update.xml";

    /** Deploys exactly the named change set; the SQL preview of another one changes nothing; an unknown id is refused. */
    @Test
    void updateOneChangeSetDeploysOnlyTheNamedOne() throws Exception {
        for (String db : List.of("PG", "MARIADB")) {
            Cli.run(Cli.db(db), "drop-all");
            try (Database database = openDatabase(db)) {
                DatabaseChangeLog changeLog = parse(database);
                historyService(database).init();
                run(updateIterator(database, changeLog, "one-2"), new UpdateVisitor(database, new DefaultChangeExecListener()), database);
                assertEquals(List.of("one-2"), ranIds(database));

                String sql = preview(database, () -> run(updateIterator(database, changeLog, "one-3"),
                        new UpdateVisitor(database, new DefaultChangeExecListener()), database));
                assertTrue(sql.matches("(?is).*CREATE TABLE \\S*one_c.*INSERT INTO \\S*databasechangelog.*'one-3'.*"), sql);
                assertEquals(List.of("one-2"), ranIds(database));

                LiquibaseException unknown = assertThrows(LiquibaseException.class,
                        () -> updateIterator(database, changeLog, "one-9"));
                assertTrue(unknown.getMessage().contains("'one-9::tester::" + CHANGELOG + "'\ncannot be located"), unknown.getMessage());
            }
        }
    }

    /**
     * Rolls back every change set of the first of two deployments and its tag row; the SQL preview first changes nothing;
     * an unknown deployment id and a deployed change set missing from the changelog are refused.
     */
    @Test
    void rollbackOneUpdateRemovesOnlyThatDeployment() throws Exception {
        for (String db : List.of("PG", "MARIADB")) {
            List<String> connection = Cli.db(db);
            Cli.run(connection, "drop-all");
            String first = "1000000001";
            Scope.child(Scope.Attr.deploymentId.name(), first, () -> {
                assertEquals(0, Cli.run(connection, "update-count", "--count=2", "--changelog-file=" + CHANGELOG).exitCode);
                try (Database database = openDatabase(db)) {
                    historyService(database).setExecType(ProTagCommandStep.getEmptyTagChangeSet(), ChangeSet.ExecType.EXECUTED);
                    historyService(database).tag("first");
                }
            });
            Scope.child(Scope.Attr.deploymentId.name(), "1000000002", () ->
                    assertEquals(0, Cli.run(connection, "update", "--changelog-file=" + CHANGELOG).exitCode));

            try (Database database = openDatabase(db)) {
                DatabaseChangeLog changeLog = parse(database);
                RollbackOneUpdateCommandStep step = new RollbackOneUpdateCommandStep();
                List<RanChangeSet> ran = new ArrayList<>(database.getRanChangeSetList());
                assertEquals(4, ran.size());
                InvocationTargetException missing = assertThrows(InvocationTargetException.class, () -> call(step,
                        "validateDeploymentId", "0000000000", ran, new RollbackReportParameters()));
                assertTrue(missing.getCause().getMessage().contains(
                        "No changesets were located matching deployment ID '0000000000'"), missing.getCause().getMessage());

                DeploymentIdFilter filter = new DeploymentIdFilter(first, database, ran, changeLog, "rollbackOneUpdate");
                call(step, "validateDeploymentIdFilter", first, filter);
                List<ChangeSet> processed = new ArrayList<>();
                String sql = preview(database, () -> run(step.createChangeLogIterator(ran, filter, changeLog, new Contexts(),
                        new LabelExpression(), database), step.createRollbackVisitor(processed, database, null), database));
                assertTrue(sql.matches("(?is).*DROP TABLE \\S*one_b.*DROP TABLE \\S*one_a.*"), sql);
                assertTrue(!sql.toLowerCase().contains("one_c"), sql);
                assertEquals(4, ranIds(database).size());

                run(step.createChangeLogIterator(ran, filter, changeLog, new Contexts(), new LabelExpression(), database),
                        step.createRollbackVisitor(processed, database, new DefaultChangeExecListener()), database);
                call(null, "removeTagsFromDBCL", call(null, "getTagChangeSets", first, ran, database), database);
                historyService(database).reset();
                assertEquals(List.of("one-3"), ranIds(database));
            }
            assertTrue(Cli.run(connection, "execute-sql", "--sql=SELECT count(*) FROM one_a").exitCode != 0);

            // a deployed change set that the changelog no longer holds: the message names the missing id
            Cli.run(connection, "execute-sql", "--sql=UPDATE DATABASECHANGELOG SET ID = 'one-9' WHERE ID = 'one-3'");
            try (Database database = openDatabase(db)) {
                LiquibaseException gone = assertThrows(LiquibaseException.class, () -> new DeploymentIdFilter("1000000002",
                        database, database.getRanChangeSetList(), parse(database), "rollbackOneUpdate"));
                assertTrue(gone.getMessage().endsWith("cannot be located.  No changeset in the changelog has the ID 'one-9'"),
                        gone.getMessage());
            }
        }
    }

    /** A numeric change set id beyond the range of an Instant is no generated tag id, and no crash. */
    @Test
    void numericIdOutOfInstantRangeIsNotAGeneratedTagId() {
        assertTrue(RollbackOneUpdateCommandStep.looksLikeGeneratedId("1000000001"));
        assertFalse(RollbackOneUpdateCommandStep.looksLikeGeneratedId("9223372036854775807"));
    }

    /** The step's iterator for one change set id, with the arguments that validate reads behind the licence check. */
    private static ChangeLogIterator updateIterator(Database database, DatabaseChangeLog changeLog, String id) throws Exception {
        UpdateOneChangeSetCommandStep step = new UpdateOneChangeSetCommandStep();
        set(step, "changeSetId", id);
        set(step, "changeSetAuthor", "tester");
        set(step, "changeSetPath", CHANGELOG);
        return step.getStandardChangelogIterator(new CommandScope("updateOneChangeset"), database, new Contexts(),
                new LabelExpression(), changeLog);
    }

    private static void run(ChangeLogIterator iterator, ChangeSetVisitor visitor, Database database) throws LiquibaseException {
        iterator.run(visitor, new RuntimeEnvironment(database, new Contexts(), new LabelExpression()));
    }

    /** What the SQL commands do: the statements go to a writer instead of the database. */
    private static String preview(Database database, Scope.ScopedRunner runner) throws Exception {
        ExecutorService executors = Scope.getCurrentScope().getSingleton(ExecutorService.class);
        StringWriter writer = new StringWriter();
        executors.setExecutor("jdbc", database, new LoggingExecutor(executors.getExecutor("jdbc", database), writer, database));
        try {
            runner.run();
        } finally {
            executors.reset();
        }
        return writer.toString();
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : RollbackOneUpdateCommandStep.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = UpdateOneChangeSetCommandStep.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static DatabaseChangeLog parse(Database database) throws Exception {
        ClassLoaderResourceAccessor accessor = new ClassLoaderResourceAccessor();
        return ChangeLogParserFactory.getInstance().getParser(CHANGELOG, accessor)
                .parse(CHANGELOG, new ChangeLogParameters(database), accessor);
    }

    private static List<String> ranIds(Database database) throws Exception {
        historyService(database).reset();
        return database.getRanChangeSetList().stream().map(RanChangeSet::getId).collect(Collectors.toList());
    }

    private static Database openDatabase(String db) throws Exception {
        return DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_" + db + "_URL"), Cli.env("TEST_" + db + "_USER"),
                Cli.env("TEST_" + db + "_PASSWORD"), null, new ClassLoaderResourceAccessor());
    }

    private static ChangeLogHistoryService historyService(Database database) {
        return Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
    }
}
