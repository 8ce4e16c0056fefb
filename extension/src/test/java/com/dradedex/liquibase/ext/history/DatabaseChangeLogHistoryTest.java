package com.dradedex.liquibase.ext.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.command.DbclHistoryCommandStep;
import com.dradedex.liquibase.ext.command.ProChangeExecListenerCommandStep;
import com.dradedex.liquibase.ext.command.ProHistoryCommandStep;
import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.test.Cli;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;
import com.dradedex.liquibase.ext.util.ProSnakeYamlUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.CommandFactory;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.yaml.snakeyaml.Yaml;

/**
 * The history table. Recording, dbcl-history, filtered history and keeping the table on drop-all stand behind the
 * licence (isHistoryEnabled / checkProLicenseAndThrowException): the tests run the commands behind the command gate
 * and call the code right behind those checks.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseChangeLogHistoryTest {

    private static final String CHANGELOG = "--changelog-file=changelogs/history.xml";
    private static final String LISTENER = "--change-exec-listener-class=" + HistoryRecordingListener.class.getName();

    private final Map<String, Database> databases = new java.util.HashMap<>();

    /** update (two ran), update (hist-3 fails), rollback-count 1 (hist-2), update (hist-2 again). */
    @BeforeAll
    void deployWithHistory() throws Exception {
        for (String db : List.of("PG", "MARIADB")) {
            List<String> connection = Cli.db(db);
            Cli.run(connection, "drop-all", "--drop-dbclhistory=true");
            assertEquals(0, Cli.run(connection, "update", CHANGELOG, LISTENER, "--contexts=ok").exitCode);
            assertNotEquals(0, Cli.run(connection, "update", CHANGELOG, LISTENER).exitCode);
            assertEquals(0, Cli.run(connection, "rollback-count", "--count=1", CHANGELOG, LISTENER).exitCode);
            assertEquals(0, Cli.run(connection, "update", CHANGELOG, LISTENER, "--contexts=ok").exitCode);
            databases.put(db, DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_" + db + "_URL"),
                    Cli.env("TEST_" + db + "_USER"), Cli.env("TEST_" + db + "_PASSWORD"), null, null));
        }
    }

    @AfterAll
    void close() throws Exception {
        for (Database database : databases.values()) {
            database.close();
        }
    }

    private static DatabaseChangeLogHistoryService service(Database database) {
        return Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database);
    }

    private static Object callPrivate(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Order(1)
    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void recordsEachChangeSetRunFailedAndRolledBack(String db) throws Exception {
        assertTrue(CommandFactory.getInstance().getCommandDefinition("update").getPipeline().stream()
                .anyMatch(step -> step instanceof ProChangeExecListenerCommandStep));
        List<DatabaseChangeLogHistoryEntry> rows = service(databases.get(db)).getHistoryEntries(databases.get(db), true);
        assertEquals(List.of("hist-1 success", "hist-2 success", "hist-3 fail", "hist-2 success", "hist-2 success"),
                rows.stream().map(row -> row.getId() + " " + row.getOutcome()).collect(Collectors.toList()));
        assertTrue(rows.get(3).getExecutedSql().startsWith("DELETE FROM"), rows.get(3).getExecutedSql());
        assertTrue(rows.get(2).getArguments().contains("update --changelog-file"), rows.get(2).getArguments());
        assertEquals("ok", rows.get(0).getContexts());
        assertEquals("data", rows.get(1).getLabels());
    }

    @Test
    @Order(2)
    void dbclHistoryPrintsFilteredRowsAsJson() throws Exception {
        Database database = databases.get("PG");
        DbclHistoryCommandStep step = new DbclHistoryCommandStep();
        CommandScope scope = new CommandScope("dbclHistory").addArgumentValue("author", "TESTER,nobody")
                .addArgumentValue("count", 2);
        HistoryFilter filter = (HistoryFilter) callPrivate(step, "buildFilter", new Class<?>[]{CommandScope.class}, scope);
        List<DatabaseChangeLogHistoryEntry> list = service(database).getHistoryEntries(database, false, filter);
        Yaml yaml = (Yaml) callPrivate(step, "setupSnakeYaml", new Class<?>[]{Class.class}, DatabaseChangeLogHistoryEntry.class);
        String pretty = ProSnakeYamlUtil.removeClassTypeMarksFromSerializedJson(yaml.dump(list))
                .replaceAll("\"iinterface\":", "\"interface\":");
        String json = new JsonMinifyUtil().minify(pretty);

        JsonNode rows = new ObjectMapper().readTree(json);
        assertEquals(new ObjectMapper().readTree(pretty), rows);
        assertFalse(json.contains("\n"));
        assertEquals(2, rows.size());
        assertEquals("hist-3", rows.get(0).get("id").asText());
        assertEquals("fail", rows.get(0).get("outcome").asText());
        assertEquals("hist-1", rows.get(1).get("id").asText());
        assertEquals("cli", rows.get(0).get("interface").asText());
        assertTrue(rows.get(0).get("start").asText().startsWith("20"), json);
        assertTrue(rows.get(0).get("tag").isNull(), json);

        Cli badFormat = Cli.run(Cli.db("PG"), "dbcl-history", "--format=XML");
        assertTrue(badFormat.output.contains("Acceptable values are 'JSON', 'JSON_PRETTY'"), badFormat.output);
    }

    @Test
    @Order(3)
    void historyFiltersByColumnAndCount() throws Exception {
        assertEquals("[hist-1]", filteredHistory(new CommandScope("history").addArgumentValue("author", "TESTER")));
        assertEquals("[hist-2]", filteredHistory(new CommandScope("history").addArgumentValue("count", 1)));
    }

    private String filteredHistory(CommandScope scope) throws Exception {
        scope.provideDependency(Database.class, databases.get("PG"));
        ProHistoryCommandStep step = new ProHistoryCommandStep();
        Constructor<CommandResultsBuilder> builder = CommandResultsBuilder.class.getDeclaredConstructor(CommandScope.class, OutputStream.class);
        builder.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HistoryFilter filter = (HistoryFilter) callPrivate(step, "buildFilter", new Class<?>[]{CommandScope.class}, scope);
        callPrivate(step, "runFiltered", new Class<?>[]{CommandResultsBuilder.class, HistoryFilter.class},
                builder.newInstance(scope, out), filter);
        String output = out.toString(StandardCharsets.UTF_8);
        return List.of("hist-1", "hist-2", "hist-3").stream().filter(output::contains).collect(Collectors.toList()).toString();
    }

    @Test
    @Order(3)
    void entryWithoutCapturedSqlHasNoExecutedSql() throws Exception {
        Scope.child(DatabaseChangelogHistoryConfiguration.CAPTURE_SQL.getKey(), false, () ->
                assertNull(service(databases.get("PG")).buildEntry(null, "success", null, databases.get("PG")).getExecutedSql()));
    }

    @Order(4)
    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void dropAllKeepsOrDropsHistoryTable(String db) throws Exception {
        Database database = databases.get(db);
        DatabaseChangeLogHistoryService service = service(database);
        Scope.child(Database.COMPLETE_SQL_SCOPE_KEY, new AtomicReference<String>(), () -> {
            database.dropDatabaseObjects(new CatalogAndSchema(database.getDefaultCatalogName(), database.getDefaultSchemaName()),
                    service.getSnapshotControl(database));
            new HistoryRecordingListener().logEvent(null, database, "success", null);
        });
        assertTrue(service.historyTableExists(database));
        List<DatabaseChangeLogHistoryEntry> rows = service.getHistoryEntries(database, true);
        DatabaseChangeLogHistoryEntry drop = rows.get(rows.size() - 1);
        assertNull(drop.getId());
        assertTrue(drop.getExecutedSql().toUpperCase().contains("DROP TABLE"), drop.getExecutedSql());

        database.commit(); // ends the reads, which would otherwise hold the tables that drop-all drops
        Cli dropAll = Cli.run(Cli.db(db), "drop-all", "--drop-dbclhistory=true");
        assertEquals(0, dropAll.exitCode, dropAll.output);
        assertFalse(service.historyTableExists(database));
    }
}
