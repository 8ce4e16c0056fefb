package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.test.Cli;
import com.dradedex.liquibase.ext.util.TroubleshootingDataCollector;
import liquibase.Scope;
import liquibase.command.CommandResultsAccess;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CommandValidationException;
import org.junit.jupiter.api.Test;

class OperationalStepsTest {

    @Test
    void troubleshootingBundleIsWrittenWithPasswordMasked() throws Exception {
        // the bundle must lie within the working directory
        Path bundle = Path.of("target", "troubleshooting", "bundle.zip");
        Files.deleteIfExists(bundle);
        System.setProperty("lbtest.db.password", "hunter2 --token=abc");
        Cli update = Cli.run(Cli.db("PG"), "--troubleshooting-enabled=true", "--troubleshooting-output-file=" + bundle,
                "--troubleshooting-include-system-properties=true", "update", "--changelog-file=changelogs/basic.xml");
        System.clearProperty("lbtest.db.password");
        assertEquals(0, update.exitCode, update.output);
        StringBuilder text = new StringBuilder();
        try (ZipFile zip = new ZipFile(bundle.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                text.append("== ").append(entry.getName()).append('\n')
                        .append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        String content = text.toString();
        assertTrue(content.contains("## LIQUIBASE CONFIGURATION"), content);
        assertTrue(content.contains("--password=***** "), content);
        assertFalse(content.contains("--password=" + Cli.env("TEST_PG_PASSWORD")), content);
        assertTrue(content.contains("lbtest.db.password = *****\n"), content);
    }

    @Test
    void troubleshootingBundleMasksASecretInAnArgumentWhateverItsCase() throws Exception {
        Path bundle = Path.of("target", "troubleshooting", "bundle-args.zip");
        Files.deleteIfExists(bundle);
        Scope.child(Map.of("commandArguments", new String[]{"--url=jdbc:sqlserver://db:1433;databaseName=lb;Password=hunter2", "update"},
                "liquibase.troubleshooting.outputFile", bundle.toString()), () -> TroubleshootingDataCollector.collectAndWriteData(null));
        try (ZipFile zip = new ZipFile(bundle.toFile())) {
            String data = new String(zip.getInputStream(zip.getEntry("troubleshooting-data.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(data.contains("liquibase --url=jdbc:sqlserver://db:1433;databaseName=lb;Password=***** update\n"), data);
        }
    }

    /** The step's validate() is its licence check; run() is called right behind it, as the host would. */
    @Test
    void forecastReportsRowsAndLeavesTableUnchanged() throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_PG_URL"), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"), null, Scope.getCurrentScope().getResourceAccessor());
        try (Statement sql = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().createStatement()) {
            database.getConnection().setAutoCommit(true);
            sql.execute("DROP TABLE IF EXISTS forecast_item");
            sql.execute("CREATE TABLE forecast_item (id int, qty int)");
            sql.execute("INSERT INTO forecast_item VALUES (1, 1), (2, 5), (3, 9)");

            CommandScope scope = new CommandScope(ForecastDMLCommandStep.COMMAND_NAME)
                    .provideDependency(Database.class, database)
                    .addArgumentValue(ForecastDMLCommandStep.DML_PREFIX_ARG, "UPDATE")
                    .addArgumentValue(ForecastDMLCommandStep.SQL_ARG, "UPDATE forecast_item SET qty = 0 WHERE qty > 2;\n"
                            + "update forecast_item SET qty = qty + 1;\nDELETE FROM forecast_item");
            CommandResultsBuilder results = CommandResultsAccess.resultsFor(scope);
            new ForecastDMLCommandStep().run(results);

            assertEquals(2, results.getResult("rowsAffected_UPDATE forecast_item SET qty = 0 WHERE qty > 2"));
            assertEquals(3, results.getResult("rowsAffected_update forecast_item SET qty = qty + 1"));
            assertEquals(null, results.getResult("rowsAffected_DELETE FROM forecast_item"));
            ResultSet rows = sql.executeQuery("SELECT string_agg(id || ':' || qty, ',' ORDER BY id) FROM forecast_item");
            rows.next();
            assertEquals("1:1,2:5,3:9", rows.getString(1));
        } finally {
            database.close();
        }
    }

    /** shouldRun() is the step's licence check; the code right behind it reads the file and builds the log data. */
    @Test
    @SuppressWarnings("unchecked")
    void customLogDataOfTheRunningCommandIsAddedToTheLogContext() throws Exception {
        Map<String, Object> settings = Map.of("liquibase.customLogDataFile", "logging/custom-log-data.yaml");
        Map<String, Object> metadata = Scope.child(settings, () -> {
            UserMetadataMdcCommandStep step = new UserMetadataMdcCommandStep();
            Field resource = UserMetadataMdcCommandStep.class.getDeclaredField("customLogDataResource");
            resource.setAccessible(true);
            resource.set(step, CustomLogDataFile.getResource());
            Method logMdcData = UserMetadataMdcCommandStep.class.getDeclaredMethod("logMdcData", CommandResultsBuilder.class, Map.class);
            logMdcData.setAccessible(true);
            logMdcData.invoke(step, CommandResultsAccess.resultsFor(new CommandScope("update")), CustomLogDataFile.getFileContents());
            Field result = UserMetadataMdcCommandStep.class.getDeclaredField("finalLogUserMetadata");
            result.setAccessible(true);
            return (Map<String, Object>) result.get(step);
        });
        assertEquals(Map.of("team", "payments", "ticket", "PAY-42", "reviewer", "ana", "pipeline", "nightly"), metadata);

        CommandValidationException missing = assertThrows(CommandValidationException.class, () ->
                Scope.child(Map.of("liquibase.customLogDataFile", "logging/none.yaml"), CustomLogDataFile::getResource));
        assertEquals("The custom log data file 'logging/none.yaml' does not exist.", missing.getMessage());
    }
}
