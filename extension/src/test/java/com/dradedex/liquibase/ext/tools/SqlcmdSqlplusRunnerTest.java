package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SqlplusFailOptions;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.OfflineConnection;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * runWith="sqlcmd" and "sqlplus" behind the executors' licence check, against the stand-ins under stubs/
 * (pointed at by liquibase.sqlcmd.path and liquibase.sqlplus.path).
 */
class SqlcmdSqlplusRunnerTest {

    @TempDir
    Path dir;

    private static String stub(String name) {
        return Paths.get("..", "stubs", name).toAbsolutePath().normalize().toString();
    }

    private static ChangeSet changeSet(String id, String runWith) {
        ChangeSet changeSet = new ChangeSet(id, "tester", false, false, "native.xml", null, null, null);
        changeSet.setRunWith(runWith);
        changeSet.addChange(new RawSQLChange("SELECT 1"));
        return changeSet;
    }

    private String read(String suffix) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            Path file = files.filter(f -> f.toString().endsWith(suffix)).findFirst().orElseThrow();
            return Files.readString(file);
        }
    }

    private static void with(Map<String, Object> settings, Scope.ScopedRunner runner) throws Exception {
        Scope.child(settings, runner);
    }

    @Test
    void sqlcmdExecutorRunsTheScriptAndFailsOnAnError() throws Exception {
        MSSQLDatabase database = new MSSQLDatabase();
        database.setConnection(new OfflineConnection("offline:mssql", new ClassLoaderResourceAccessor()));
        MssqlSqlcmdExecutor executor = new MssqlSqlcmdExecutor();
        executor.setDatabase(database);
        Map<String, Object> settings = new HashMap<>(Map.of("liquibase.sqlcmd.path", stub("sqlcmd"), "liquibase.sqlcmd.logFile", "sqlcmd.log",
                "liquibase.sqlcmd.keep.temp.path", dir.toString(), "liquibase.sqlcmd.catalogName", "lbcat"));

        executor.modifyChangeSet(changeSet("sqlcmd-1", "sqlcmd"));
        with(settings, () -> executor.execute(new RawSqlStatement("INSERT INTO t VALUES (1)"), List.of()));
        String log = read("-tester-sqlcmd-1.log");
        assertTrue(log.contains("Changed database context to 'lbcat'.\n"), log);
        assertTrue(log.contains("INSERT INTO t VALUES (1)\n(1 rows affected)"), log);

        executor.modifyChangeSet(changeSet("sqlcmd-2", "sqlcmd"));
        DatabaseException failed = assertThrows(DatabaseException.class, () -> with(settings,
                () -> executor.execute(new RawSqlStatement("RAISERROR('no such table', 16, 1)"), List.of())));
        assertTrue(failed.getMessage().contains("Msg 50000, Level 16, State 1, Server tcp:offline,1433, Line 1\nno such table"), failed.getMessage());

        settings.put("liquibase.sqlcmd.path", dir.resolve("no-such-sqlcmd").toString());
        DatabaseException missing = assertThrows(DatabaseException.class, () -> with(settings,
                () -> executor.execute(new RawSqlStatement("SELECT 1"), List.of())));
        assertTrue(missing.getMessage().contains("The 'sqlcmd' executable was not found at '" + dir.resolve("no-such-sqlcmd") + "'"), missing.getMessage());
    }

    @Test
    void sqlcmdRunnerKeepsThePortAndReadsAnAbsoluteLogInADirectoryWithASpace() throws Exception {
        MSSQLDatabase database = new MSSQLDatabase();
        database.setConnection(new OfflineConnection("offline:mssql", new ClassLoaderResourceAccessor()) {
            @Override
            public String getURL() {
                return "jdbc:sqlserver://db.example:1500";
            }
        });
        MssqlSqlcmdExecutor executor = new MssqlSqlcmdExecutor();
        executor.setDatabase(database);
        Path logs = Files.createDirectory(dir.resolve("sqlcmd logs"));
        Map<String, Object> settings = Map.of("liquibase.sqlcmd.path", stub("sqlcmd"), "liquibase.sqlcmd.logFile", logs.resolve("sqlcmd.log").toString(),
                "liquibase.sqlcmd.keep.temp.path", dir.toString());

        executor.modifyChangeSet(changeSet("sqlcmd-3", "sqlcmd"));
        DatabaseException failed = assertThrows(DatabaseException.class, () -> with(settings,
                () -> executor.execute(new RawSqlStatement("RAISERROR('no such table', 16, 1)"), List.of())));
        assertTrue(failed.getMessage().contains("Msg 50000, Level 16, State 1, Server tcp:db.example,1500, Line 1\nno such table"), failed.getMessage());
    }

    private static OracleDatabase oracle() {
        OracleDatabase database = new OracleDatabase();
        database.setConnection(new OfflineConnection("offline:oracle", new ClassLoaderResourceAccessor()) {
            @Override
            public String getURL() {
                return "jdbc:oracle:thin:@db.example:1521:ORCL";
            }
        });
        return database;
    }

    @Test
    void sqlplusRunnerChecksTheToolThenRunsTheScriptWithSpool() throws Exception {
        OracleDatabase database = oracle();
        ChangeSet changeSet = changeSet("sqlplus-1", "sqlplus");
        Map<String, Object> settings = Map.of("liquibase.sqlplus.path", stub("sqlplus"), "liquibase.sqlplus.username", "scott",
                "liquibase.sqlplus.password", "tiger", "liquibase.sqlplus.createSpool", "true", "liquibase.sqlplus.keep.temp", "true",
                "liquibase.sqlplus.keep.temp.path", dir.toString());
        with(settings, () -> {
            SqlPlusRunner check = new SqlPlusRunner(changeSet, null, true);
            check.addArg("-v");
            check.executeCommand(database);
            new SqlPlusRunner(changeSet, new Sql[]{new UnparsedSql("INSERT INTO t VALUES (1);"),
                    new UnparsedSql("CREATE OR REPLACE PROCEDURE p AS\nBEGIN\n  NULL;\nEND;")}, false).executeCommand(database);
        });
        // the slash that the procedure lacked was added (FIX), so sqlplus ran it instead of waiting for input
        assertEquals("WHENEVER SQLERROR EXIT FAILURE\nSPOOL " + dir, read(".sql").split("/liquibase-spool")[0]);
        assertTrue(read(".sql").endsWith("INSERT INTO t VALUES (1);\nCREATE OR REPLACE PROCEDURE p AS\nBEGIN\n  NULL;\nEND;\n/\nSPOOL OFF\nEXIT\n"), read(".sql"));
        assertEquals("1 row created.\n\nProcedure created.\n\n", read(".spool"));
    }

    @Test
    void sqlplusRunnerFailsOnErrorsAsTheSettingsSay() throws Exception {
        OracleDatabase database = oracle();
        ChangeSet changeSet = changeSet("sqlplus-2", "sqlplus");
        Sql[] failing = {new UnparsedSql("BEGIN\n  RAISE_APPLICATION_ERROR(-20001, 'bad data');\nEND;\n/")};
        Map<String, Object> settings = new HashMap<>(Map.of("liquibase.sqlplus.path", stub("sqlplus"), "liquibase.sqlplus.username", "scott",
                "liquibase.sqlplus.password", "tiger", "liquibase.sqlplus.failOptions", "errors"));

        Exception error = assertThrows(Exception.class, () -> with(settings, () -> new SqlPlusRunner(changeSet, failing, false).executeCommand(database)));
        assertTrue(error.getMessage().contains("returned a code of 1\nERROR at line 1:\nORA-20001: bad data"), error.getMessage());

        settings.put("liquibase.sqlplus.sqlerror", "CONTINUE");
        SqlPlusRunner continuing = new SqlPlusRunner(changeSet, failing, false);
        with(settings, () -> continuing.executeCommand(database));
        assertEquals(SqlplusFailOptions.ERRORS, continuing.getFailOptions());

        settings.put("liquibase.sqlplus.slashTerminatorValidation", "HALT");
        Sql[] noSlash = {new UnparsedSql("BEGIN\n  NULL;\nEND;")};
        Exception halted = assertThrows(Exception.class, () -> with(settings, () -> new SqlPlusRunner(changeSet, noSlash, false).executeCommand(database)));
        assertTrue(halted.getMessage().contains("Slash terminator issue in changeset 'sqlplus-2::tester': Detected: Anonymous PL/SQL block"), halted.getMessage());
    }

    @Test
    void slashAnalyzerNamesAProcedureOnceAndSeesAFunctionWhoseFirstEndPrecedesBegin() {
        String procedure = SqlPlusContentAnalyzer.analyzeSqlContent("CREATE OR REPLACE PROCEDURE p AS\nBEGIN\n  NULL;\nEND;").getDetectedConstructs();
        assertTrue(procedure.startsWith("CREATE stored object") && !procedure.contains("Anonymous"), procedure);
        SqlPlusContentAnalyzer.SlashAnalysisResult function = SqlPlusContentAnalyzer.analyzeSqlContent(
                "CREATE OR REPLACE FUNCTION f RETURN NUMBER IS x NUMBER := CASE WHEN 1 = 1 THEN 1 END; BEGIN RETURN x; END;");
        assertTrue(function.hasSlashIssues(), function.toString());
        assertEquals(SqlPlusContentAnalyzer.FixType.APPEND_SLASH, function.getFixType());
    }
}
