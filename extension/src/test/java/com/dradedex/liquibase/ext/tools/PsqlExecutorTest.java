package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.MigrationFailedException;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * runWith="psql" against the local PostgreSQL. From the CLI the executor's validation refuses it (licence);
 * behind that check the host's own change set execution runs each change set through the executor and psql.
 */
class PsqlExecutorTest {

    private static final String CHANGELOG = "changelogs/native-psql.xml";

    private static String readString(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void cliRefusesRunWithWithoutLicence() {
        Cli update = Cli.run(Cli.db("PG"), "update", "--changelog-file=" + CHANGELOG);
        assertEquals(1, update.exitCode);
        assertTrue(update.output.contains("Using 'psql' in the 'runWith' parameter requires a valid "), update.output);
    }

    @Test
    void changeSetsRunThroughPsqlWithLogFiles(@TempDir Path logs, @TempDir Path scripts) throws Exception {
        ResourceAccessor resources = new ClassLoaderResourceAccessor();
        // a URL without a port: psql gets the host alone and uses its default port
        String url = Cli.env("TEST_PG_URL").replaceFirst(":5432/", "/");
        Database database = DatabaseFactory.getInstance().openDatabase(url, Cli.env("TEST_PG_USER"), Cli.env("TEST_PG_PASSWORD"), null, resources);
        try {
            Scope.child(Scope.Attr.resourceAccessor.name(), resources, () -> {
                DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(CHANGELOG, resources)
                        .parse(CHANGELOG, new ChangeLogParameters(database), resources);
                List<ChangeSet> changeSets = changeLog.getChangeSets();
                changeSets.get(0).execute(changeLog, database);
                Scope.child(Map.of("liquibase.psql.logFile", logs.toString(), "liquibase.psql.args", "--echo-all",
                        "liquibase.psql.keep.temp", true, "liquibase.psql.keep.temp.path", scripts.toString()), () -> {
                    changeSets.get(1).execute(changeLog, database);
                    assertThrows(MigrationFailedException.class, () -> changeSets.get(2).execute(changeLog, database));
                });
            });
            List<Integer> ids = new ArrayList<>();
            try (ResultSet rows = ((JdbcConnection) database.getConnection()).createStatement()
                    .executeQuery("SELECT id FROM native_psql ORDER BY id")) {
                while (rows.next()) {
                    ids.add(rows.getInt(1));
                }
            }
            // psql stops at the failing statement (ON_ERROR_STOP): 4 is never inserted
            assertEquals(List.of(1, 2, 3), ids);
            List<String> logTexts = new ArrayList<>();
            try (var files = Files.list(logs)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    logTexts.add(Files.readString(file));
                }
            }
            assertEquals(2, logTexts.size(), logTexts.toString());
            // the extra argument --echo-all shows the script in the log
            assertTrue(logTexts.stream().anyMatch(t -> t.contains("INSERT INTO native_psql VALUES (2);\nINSERT 0 1\n\\echo echoed-by-psql\nechoed-by-psql\n")), logTexts.toString());
            assertTrue(logTexts.stream().anyMatch(t -> t.contains("relation \"no_such_table\" does not exist")), logTexts.toString());
            // the run scripts are kept where the settings say
            try (var kept = Files.list(scripts)) {
                assertTrue(kept.anyMatch(f -> readString(f).equals("SET SEARCH_PATH TO public;\nINSERT INTO native_psql VALUES (2);\n\\echo echoed-by-psql\n;\n")));
            }
        } finally {
            database.close();
        }
    }
}
