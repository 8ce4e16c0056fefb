package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ProShowSummaryGenerator;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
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
import liquibase.changelog.ChangeSetStatus;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.changelog.visitor.UpdateVisitor;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.report.RollbackReportParameters;
import liquibase.report.UpdateReportParameters;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.ui.ConsoleUIService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Update and rollback commands: their reports, rollback on error, the update summary, tag rows on rollback. */
class UpdateRollbackReportsTest {

    private static final String CHANGELOG = "changelogs/update-rollback-reports.xml";
    private static final String FAILING = "changelogs/update-rollback-failing.xml";

    @TempDir
    Path reportDir;

    /** Behind the report's licence check: the update and rollback reports of real runs list their change sets. */
    @Test
    void updateAndRollbackReportsListChangeSets() throws Exception {
        Cli.run(Cli.db("PG"), "drop-all");
        UpdateReportParameters update = (UpdateReportParameters) execute("update").getResult("updateReport");
        String html = writeReport(new UpdateReportGenerator(), update, reportDir.toString());
        assertTrue(html.contains("rep-1") && html.contains("rep-2") && html.contains("rep-3"), html);
        assertTrue(html.contains("CREATE TABLE public.rep_three"), html);
        assertTrue(Files.exists(reportDir.resolve("Update-report.html")));

        RollbackReportParameters rollback = (RollbackReportParameters) execute("rollbackCount", "count", 2)
                .getResult("rollbackReport");
        html = writeReport(new RollbackReportGenerator(), rollback, reportDir.toString(), true);
        assertTrue(html.contains("rep-3") && html.contains("rep-2") && !html.contains("rep-1"), html);
        assertFalse(html.contains("DROP TABLE"), html);
    }

    /** Each report argument comes from the command, else from the liquibase.reports.* settings, else its default. */
    @Test
    void reportArgumentsMergeCommandAndGlobalSettings() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("liquibase.reports.path", "/global/path");
        settings.put("liquibase.reports.suppressSql", true);
        ReportArguments merged = Scope.child(settings, () -> ReportCommandArguments.getReportArguments(
                new CommandScope("updateTestingRollback").addArgumentValue("reportEnabled", false)));
        assertEquals("Update-testing-rollback-report-dd-MMM-yyyy-HHmmss", merged.getName());
        assertEquals("/global/path", merged.getPath());
        assertTrue(merged.isPathSetGlobally() && !merged.isNameSetGlobally() && merged.isSuppressSql());
        assertEquals(Boolean.FALSE, merged.getEnabled());
        assertEquals(ReportFormat.HTML, merged.getFormat());

        settings.put("liquibase.reports.name", "Global-name");
        assertEquals("Global-name", Scope.child(settings, () -> ReportCommandArguments.getReportArguments(
                new CommandScope("update")).getName()));
        assertEquals("Mine", Scope.child(settings, () -> ReportCommandArguments.getReportArguments(
                new CommandScope("update").addArgumentValue("reportName", "Mine")).getName()));
    }

    /** A report path that is a file: no report, a message, and the command goes on. */
    @Test
    void reportPathThatIsAFileGivesMessage() throws Exception {
        Path file = Files.createFile(reportDir.resolve("plain-file"));
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        ConsoleUIService uiService = new ConsoleUIService();
        uiService.setOutputStream(new PrintStream(ui, true, StandardCharsets.UTF_8));
        Scope.child(Scope.Attr.ui.name(), uiService, () ->
                writeReport(new UpdateReportGenerator(), new UpdateReportParameters(), file.toString()));
        assertTrue(ui.toString(StandardCharsets.UTF_8).contains(AbstractReport.REPORT_NOT_CREATED_MESSAGE), ui.toString());
        assertEquals(0, Files.size(file));
    }

    @Test
    void rollbackOnErrorRollsBackTheRunAndStillFails() {
        List<String> pg = Cli.db("PG");
        Cli.run(pg, "drop-all");
        Cli update = Cli.run(pg, "update", "--changelog-file=" + FAILING, "--rollback-on-error=true");
        assertNotEquals(0, update.exitCode, update.output);
        assertTrue(update.output.contains("fail_no_such_table"), update.output);
        assertTrue(update.output.contains("Rolling Back Changeset: " + FAILING + "::fail-1::tester"), update.output);
        Cli history = Cli.run(pg, "history");
        assertFalse(history.output.contains("fail-1"), history.output);
        assertNotEquals(0, Cli.run(pg, "execute-sql", "--sql=SELECT count(*) FROM fail_one").exitCode);

        Cli plain = Cli.run(pg, "update", "--changelog-file=" + FAILING);
        assertNotEquals(0, plain.exitCode, plain.output);
        assertTrue(Cli.run(pg, "history").output.contains("fail-2"));
    }

    /** Behind the summary's licence priority: the failed change set and the one skipped after it. */
    @Test
    void summaryListsFailedAndSkippedChangeSets() throws Exception {
        Cli.run(Cli.db("PG"), "drop-all");
        try (Database database = openDatabase()) {
            ResourceAccessor accessor = new ClassLoaderResourceAccessor();
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(FAILING, accessor)
                    .parse(FAILING, new ChangeLogParameters(database), accessor);
            historyService(database).init();
            ChangeLogIterator iterator = new ChangeLogIterator(changeLog);
            assertThrows(Exception.class, () -> iterator.run(new UpdateVisitor(database, new DefaultChangeExecListener()),
                    new RuntimeEnvironment(database, new Contexts(), new LabelExpression())));

            ProShowSummaryGenerator generator = new ProShowSummaryGenerator();
            List<ChangeSetStatus> statuses = generator.getAllAdditionalChangeSetStatus(iterator);
            assertEquals(List.of("fail-3", "fail-4"),
                    statuses.stream().map(s -> s.getChangeSet().getId()).collect(Collectors.toList()));
            assertEquals("Changeset failed to deploy", statuses.get(0).getFilterResults().iterator().next().getMessage());
            StringBuilder summary = new StringBuilder();
            generator.appendAdditionalSummaryMessages(summary, iterator);
            assertTrue(summary.toString().matches("Failed deployment: +2\\s*"), summary.toString());
        }
    }

    /** rollback to a tag from the CLI; behind its licence check, the tag rows back to that tag are removed. */
    @Test
    void rollbackToTagRemovesTagRows() throws Exception {
        List<String> pg = Cli.db("PG");
        Cli.run(pg, "drop-all");
        assertEquals(0, Cli.run(pg, "update", "--changelog-file=" + CHANGELOG).exitCode);
        try (Database database = openDatabase()) {
            ChangeLogHistoryService history = historyService(database);
            history.setExecType(ProTagCommandStep.getEmptyTagChangeSet(), ChangeSet.ExecType.EXECUTED);
            history.tag("rel-1");
        }
        Cli rollback = Cli.run(pg, "rollback", "--tag=rel-1", "--changelog-file=" + CHANGELOG);
        assertEquals(0, rollback.exitCode, rollback.output);

        try (Database database = openDatabase()) {
            CommandScope scope = new CommandScope("rollback").provideDependency(Database.class, database);
            Method removeTagOrphans = ProRollbackCommandStep.class.getDeclaredMethod("removeTagOrphans", CommandScope.class, String.class);
            removeTagOrphans.setAccessible(true);
            removeTagOrphans.invoke(new ProRollbackCommandStep(), scope, "rel-1");
            historyService(database).reset();
            List<String> ids = database.getRanChangeSetList().stream().map(RanChangeSet::getId).collect(Collectors.toList());
            assertEquals(List.of("rep-1", "rep-2", "rep-3"), ids);
        }
    }

    private static String writeReport(UpdateReportGenerator generator, Object parameters, String path) throws Exception {
        return writeReport(generator, parameters, path, false);
    }

    private static String writeReport(UpdateReportGenerator generator, Object parameters, String path, boolean suppressSql)
            throws Exception {
        ReportArguments arguments = new ReportArguments(true, generator.getReportTypeName() + "-report", path,
                ReportFormat.HTML, false, false, false, suppressSql, false);
        Scope.child("liquibase.reports.open", false, () -> generator.createReport(
                (liquibase.report.UpdateRollbackReportParameters) parameters, arguments).generateReport());
        Path report = Path.of(path, arguments.getName() + ".html");
        return Files.exists(report) ? Files.readString(report) : "";
    }

    private static liquibase.command.CommandResults execute(String command, Object... arguments) throws Exception {
        CommandScope scope = new CommandScope(command).addArgumentValue("url", Cli.env("TEST_PG_URL"))
                .addArgumentValue("username", Cli.env("TEST_PG_USER")).addArgumentValue("password", Cli.env("TEST_PG_PASSWORD"))
                .addArgumentValue("changelogFile", CHANGELOG);
        for (int i = 0; i < arguments.length; i += 2) {
            scope.addArgumentValue((String) arguments[i], arguments[i + 1]);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("liquibase.analytics.enabled", false);
        return Scope.child(values, scope::execute);
    }

    private static Database openDatabase() throws Exception {
        return DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_PG_URL"), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"), null, new ClassLoaderResourceAccessor());
    }

    private static ChangeLogHistoryService historyService(Database database) {
        return Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
    }
}
