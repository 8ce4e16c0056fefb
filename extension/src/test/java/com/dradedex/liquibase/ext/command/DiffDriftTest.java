package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.changelog.ProChangelogPrintService;
import com.dradedex.liquibase.ext.changelog.ProForceViewCreationService;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
import com.dradedex.liquibase.ext.test.Cli;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResultsAccess;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.providers.ReferenceDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializerFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Diff as JSON, the drift report, drift detection and object changelogs on PostgreSQL: the reference
 * (TEST_PG_URL2) holds tables, columns, a foreign key, an index and a view that the target (TEST_PG_URL) lacks
 * or holds otherwise. Each part is licensed, so each test calls the code right behind its licence check.
 */
class DiffDriftTest {

    private static final String REFERENCE = "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(100), email VARCHAR(200));"
            + "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT REFERENCES customers(id), total NUMERIC(10,2));"
            + "CREATE INDEX idx_orders_customer ON orders(customer_id);"
            + "CREATE TABLE products (id INT PRIMARY KEY, title VARCHAR(80));"
            + "CREATE TABLE \"AuditLog\" (\"Id\" INT);"
            + "CREATE VIEW v_orders AS SELECT o.id, c.name, o.total FROM orders o JOIN customers c ON c.id = o.customer_id";
    private static final String TARGET = "CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(50));"
            + "CREATE TABLE old_log (id INT, msg TEXT)";

    private static final String SCHEMA = "drift";

    @TempDir
    Path dir;

    /** The URL of the local PostgreSQL ("" or "2") with the schema of this test as its current schema. */
    private static String url(String db) {
        String url = Cli.env("TEST_PG_URL" + db);
        return url + (url.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA;
    }

    private static void reset(String db, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url(db), Cli.env("TEST_PG_USER"), Cli.env("TEST_PG_PASSWORD"));
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA + ";" + sql);
        }
    }

    private static Database open(String db) throws Exception {
        return DatabaseFactory.getInstance().openDatabase(url(db), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"), null, null);
    }

    /** The host's diff command, run in-process (behind the command gate) on the given databases. */
    private static DiffResult diff(Database target, Database reference) throws Exception {
        return (DiffResult) new CommandScope(DiffCommandStep.COMMAND_NAME)
                .addArgumentValue("database", target)
                .addArgumentValue("referenceDatabase", reference)
                .setOutput(new ByteArrayOutputStream())
                .execute().getResult(DiffCommandStep.DIFF_RESULT.getName());
    }

    private static Set<String> names(Set<? extends DatabaseObject> objects) {
        return objects.stream().map(o -> o.getObjectTypeName() + ":" + o.getName()).collect(Collectors.toSet());
    }

    @Test
    void diffDriftReportAndDriftDetection() throws Exception {
        reset("2", REFERENCE);
        reset("", TARGET);
        Database target = open("");
        Database reference = open("2");
        try {
            DiffResult diffResult = diff(target, reference);

            // diff --format=JSON: the code behind the step's licence check
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            InternalFormattedDiffCommandStep.streamSerialize(InternalFormattedDiffCommandStep.buildFormattedDiffModel(diffResult), json);
            JsonNode root = new ObjectMapper().readTree(json.toByteArray()).get("diff");
            assertEquals("PostgreSQL", root.at("/databases/reference/name").asText());
            String missing = root.get("missingObjects").toString();
            assertTrue(missing.contains("{\"missingObject\":{\"name\":\"orders\",\"type\":\"table\""), missing);
            assertTrue(missing.contains("\"name\":\"idx_orders_customer\",\"type\":\"index\""), missing);
            assertTrue(root.get("unexpectedObjects").toString().contains("\"name\":\"old_log\",\"type\":\"table\""));
            String changed = root.get("changedObjects").toString();
            assertTrue(changed.contains("\"name\":\"name\",\"type\":\"column\",\"relationName\":\"customers\""), changed);
            assertTrue(changed.contains("\"field\":\"type\""), changed);

            // the drift report, written once the report arguments let it
            CommandScope scope = new CommandScope(DiffCommandStep.COMMAND_NAME)
                    .provideDependency(Database.class, target).provideDependency(ReferenceDatabase.class, reference);
            CommandResultsBuilder results = CommandResultsAccess.resultsFor(scope);
            results.addResult(DiffCommandStep.DIFF_RESULT.getName(), diffResult);
            ReportArguments reportArguments = new ReportArguments(true, "drift", dir.toString(), ReportFormat.HTML,
                    false, false, false, false, false);
            Scope.child(Map.of("liquibase.reports.open", false),
                    () -> new DriftReportCommandStep().writeReport(results, reportArguments));
            String html = Files.readString(dir.resolve("drift.html"), StandardCharsets.UTF_8);
            assertTrue(html.contains("<tr><th>Missing objects</th><td>"), html);
            assertTrue(html.contains("<li>v_orders</li>") && html.contains("<li>old_log</li>"), html);
            assertTrue(html.contains("+CREATE TABLE drift.orders ("), html);

            // drift detection: the exit code is the highest severity of the kinds of drift found
            ProDriftDetectCommandStep detect = new ProDriftDetectCommandStep();
            CommandFailedException failed = assertThrows(CommandFailedException.class,
                    () -> detect.detectDrift(results, new DriftDetectionArguments(1, null, 3, null)));
            assertEquals(3, failed.getExitCode());
            assertTrue(failed.getMessage().startsWith("ERROR: Liquibase detected drift of"), failed.getMessage());
            detect.detectDrift(results, new DriftDetectionArguments(null, 0, 0, 0));
            assertEquals(0, results.getResult(ProDriftDetectCommandStep.DRIFT_EXIT_CODE));
        } finally {
            target.close();
            reference.close();
        }
    }

    @Test
    void objectChangelogsUpdateAnEmptyDatabaseToTheReference() throws Exception {
        reset("2", REFERENCE);
        reset("", "");
        Database target = open("");
        Database reference = open("2");
        try {
            Path master = dir.resolve("master.xml");
            Resource masterResource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(master.toString());
            DiffToChangeLog diffToChangeLog = new ProGenerateChangelogCommandStep()
                    .createDiffToChangeLogObject(diff(target, reference), new DiffOutputControl(false, false, false, null), false);
            diffToChangeLog.setChangeSetPath(master.toString());
            ProChangelogPrintService printService = new ProChangelogPrintService();
            printService.setDiffToChangeLog(diffToChangeLog);
            Scope.child(Map.of("DiffToChangeLog.objectsChangelog", "table,view",
                            DiffToChangeLog.EXTERNAL_FILE_DIR_SCOPE_KEY, masterResource.resolveSibling("objects")),
                    () -> printService.printNew(ChangeLogSerializerFactory.getInstance().getSerializer("xml"), masterResource));

            assertTrue(Files.exists(dir.resolve("objects/tables/orders.xml")));
            assertTrue(Files.exists(dir.resolve("objects/views/v_orders.xml")));
            String masterXml = Files.readString(master);
            assertTrue(masterXml.contains("<include errorIfMissing=\"true\" file=\"objects/tables/customers.xml\""), masterXml);
            assertTrue(masterXml.indexOf("objects/tables/orders.xml") < masterXml.indexOf("objects/views/v_orders.xml"), masterXml);
            // on PostgreSQL a change set with uppercase names quotes them, so the update keeps their case
            assertTrue(Files.readString(dir.resolve("objects/tables/AuditLog.xml")).contains("objectQuotingStrategy=\"QUOTE_ALL_OBJECTS\""));

            Cli update = Cli.run(List.of("--url=" + url(""), "--username=" + Cli.env("TEST_PG_USER"),
                    "--password=" + Cli.env("TEST_PG_PASSWORD")), "--search-path=" + dir, "update", "--changelog-file=master.xml");
            assertEquals(0, update.exitCode, update.output);
            DiffResult again = diff(target, reference);
            assertEquals(Set.of(), names(again.getMissingObjects()));
            assertEquals(Set.of(), names(again.getUnexpectedObjects().stream()
                    .filter(o -> !target.isLiquibaseObject(o)).collect(Collectors.toSet())));
        } finally {
            target.close();
            reference.close();
        }
    }

    @Test
    void objectChangelogsHoldEveryAddedColumnOfATable() throws Exception {
        reset("2", "CREATE TABLE \"PARENT\" (id INT PRIMARY KEY);"
                + "CREATE TABLE child (id INT, a INT, b INT, parent_id INT REFERENCES \"PARENT\"(id))");
        reset("", "CREATE TABLE child (id INT)");
        Database target = open("");
        Database reference = open("2");
        try {
            Path master = dir.resolve("master.xml");
            Resource masterResource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(master.toString());
            DiffToChangeLog diffToChangeLog = new ProGenerateChangelogCommandStep()
                    .createDiffToChangeLogObject(diff(target, reference), new DiffOutputControl(false, false, false, null), false);
            diffToChangeLog.setChangeSetPath(master.toString());
            ProChangelogPrintService printService = new ProChangelogPrintService();
            printService.setDiffToChangeLog(diffToChangeLog);
            Scope.child(Map.of("DiffToChangeLog.objectsChangelog", "column",
                            DiffToChangeLog.EXTERNAL_FILE_DIR_SCOPE_KEY, masterResource.resolveSibling("objects")),
                    () -> printService.printNew(ChangeLogSerializerFactory.getInstance().getSerializer("xml"), masterResource));

            String columns = Files.readString(dir.resolve("objects/columns/child_columns.xml"));
            assertTrue(columns.contains("name=\"a\"") && columns.contains("name=\"b\""), columns);
            String masterXml = Files.readString(master);
            assertEquals(masterXml.indexOf("objects/columns/child_columns.xml"), masterXml.lastIndexOf("objects/columns/child_columns.xml"), masterXml);

            // on PostgreSQL the foreign key to the uppercase table is quoted, so the update finds that table
            Cli update = Cli.run(List.of("--url=" + url(""), "--username=" + Cli.env("TEST_PG_USER"),
                    "--password=" + Cli.env("TEST_PG_PASSWORD")), "--search-path=" + dir, "update", "--changelog-file=master.xml");
            assertEquals(0, update.exitCode, update.output);
            assertEquals(Set.of(), names(diff(target, reference).getMissingObjects()));
        } finally {
            target.close();
            reference.close();
        }
    }

    /** The value handler of --snapshot-filters is the licence check; the snapshot control behind it limits the types. */
    @Test
    void filteredSnapshotHoldsTheChosenTypesOnly() throws Exception {
        reset("2", REFERENCE);
        Database reference = open("2");
        try {
            SnapshotControl control = SnapshotControlUtil.createSnapshotControl(reference, "table,view");
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance()
                    .createSnapshot(reference.getDefaultSchema(), reference, control);
            assertEquals(Set.of("table:AuditLog", "table:customers", "table:orders", "table:products"), names(snapshot.get(Table.class)));
            assertEquals(Set.of("view:v_orders"), names(snapshot.get(View.class)));
            assertTrue(snapshot.get(Index.class).isEmpty() && snapshot.get(ForeignKey.class).isEmpty());

            UnexpectedLiquibaseException unknown = assertThrows(UnexpectedLiquibaseException.class,
                    () -> SnapshotControlUtil.createSnapshotControl(reference, "table,tabel"));
            assertTrue(unknown.getMessage().contains("tabel"), unknown.getMessage());
        } finally {
            reference.close();
        }
    }

    /** 4.33.0 does not call the force view service: this does the host's part on Oracle, where it applies. */
    @Test
    void viewsWithKnownColumnsAreCreatedByForceOnOracle() {
        View view = new View(null, null, "v_orders");
        view.setAttribute("columns", new ArrayList<>(List.of(new Column("id"))));
        ProForceViewCreationService service = new ProForceViewCreationService();
        assertTrue(service.shouldForceCreate(view, new OracleDatabase(), new OracleDatabase()));
        assertFalse(service.shouldForceCreate(view, new PostgresDatabase(), new PostgresDatabase()));
    }
}
