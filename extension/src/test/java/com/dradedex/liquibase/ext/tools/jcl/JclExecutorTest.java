package com.dradedex.liquibase.ext.tools.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.core.EmptyChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * runWith="jcl" behind the executor's licence check. DB2 for z/OS cannot be had: the test's connection answers
 * the calls that the runner makes (JOB_JCL inserts, ADMIN_JOB_SUBMIT, ADMIN_JOB_QUERY, ADMIN_JOB_FETCH) with a
 * job output, so that the runner's handling of that output runs for real.
 */
class JclExecutorTest {

    private static final String JCL = "//LBJOB1 JOB (ACCT),'LIQUIBASE'\n//STEP1 EXEC PGM=IEFBR14";

    /** Lines inserted into SYSIBM.JOB_JCL, and the user and password of each submit. */
    private final List<Object> inserted = new ArrayList<>();
    private final List<String> submits = new ArrayList<>();
    private List<String> jobOutput;

    private Object fake(Class<?> type, Map<String, Object> answers) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String key = method.getName() + (args != null && args.length == 1 ? ":" + args[0] : "");
            Object answer = answers.containsKey(key) ? answers.get(key) : answers.get(method.getName());
            if (answer instanceof java.util.function.Function) {
                return ((java.util.function.Function<Object[], Object>) answer).apply(args);
            }
            if (answer != null || !method.getReturnType().isPrimitive()) {
                return answer;
            }
            return method.getReturnType() == boolean.class ? false : 0;
        });
    }

    private Object call(String sql) {
        if (sql.contains("ADMIN_JOB_SUBMIT")) {
            List<String> credentials = new ArrayList<>();
            return fake(java.sql.CallableStatement.class, Map.of("setString", (java.util.function.Function<Object[], Object>) a -> {
                if ((int) a[0] == 2) {
                    submits.add(credentials.get(0) + "/" + a[1]);
                }
                return credentials.add((String) a[1]);
            }, "getString:JOB_ID", "JOB00042"));
        }
        if (sql.contains("ADMIN_JOB_QUERY")) {
            return fake(java.sql.CallableStatement.class, Map.of("getInt:4", 3));
        }
        Iterator<String> lines = jobOutput.iterator();
        String[] current = new String[1];
        int[] row = {0};
        ResultSet output = (ResultSet) fake(ResultSet.class, Map.of("next", (java.util.function.Function<Object[], Object>) a -> {
            current[0] = lines.hasNext() ? lines.next() : null;
            row[0]++;
            return current[0] != null;
        }, "getString:TEXT", (java.util.function.Function<Object[], Object>) a -> current[0],
                "getInt:ROWNUM", (java.util.function.Function<Object[], Object>) a -> row[0]));
        return fake(java.sql.CallableStatement.class, Map.of("executeQuery", output));
    }

    private JclExecutor executor(ChangeSet changeSet) {
        DatabaseMetaData metaData = (DatabaseMetaData) fake(DatabaseMetaData.class, Map.of("getUserName", "LB@USER",
                "getURL", "jdbc:db2://localhost:446/LOC1"));
        Connection connection = (Connection) fake(Connection.class, Map.of("getMetaData", metaData,
                "createStatement", fake(java.sql.Statement.class, Map.of()),
                "prepareStatement", fake(java.sql.PreparedStatement.class, Map.of("setString", (java.util.function.Function<Object[], Object>) a -> inserted.add(a[1]),
                        "executeUpdate", 1)),
                "prepareCall", (java.util.function.Function<Object[], Object>) a -> call((String) a[0])));
        JdbcConnection jdbc = new JdbcConnection(connection);
        Db2zDatabase database = new Db2zDatabase() {
            @Override
            public DatabaseConnection getConnection() {
                return jdbc;
            }
        };
        JclExecutor executor = new JclExecutor();
        executor.setDatabase(database);
        executor.modifyChangeSet(changeSet);
        return executor;
    }

    private static String end(String rc) {
        return "12.00.02 JOB00042  $HASP395 LBJOB1   ENDED - RC=" + rc;
    }

    @Test
    void submitsTheJobWaitsAndWritesItsOutputToTheLog(@TempDir Path logs) throws Exception {
        ChangeSet changeSet = new ChangeSet("jcl-1", "tester", false, false, "native.xml", null, null, null);
        JclExecutor executor = executor(changeSet);
        jobOutput = List.of("12.00.01 JOB00042  $HASP373 LBJOB1   STARTED - INIT 1", end("0000"));
        Scope.child(Map.of("liquibase.jcl.createLogFile", true, "liquibase.jcl.logFilePath", logs.toString()), () -> {
            executor.execute(new RawSQLChange(JCL), List.of());
            // an empty change after it submits nothing
            executor.execute(new EmptyChange(), List.of());
        });
        assertEquals(List.of("//LBJOB1 JOB (ACCT),'LIQUIBASE'", "//STEP1 EXEC PGM=IEFBR14"), inserted);
        // the RACF user goes to DB2 as it is
        assertEquals(List.of("LB@USER/"), submits);
        assertEquals("1        12.00.01 JOB00042  $HASP373 LBJOB1   STARTED - INIT 1\n2        " + end("0000") + "\n",
                Files.readString(logs.resolve("jcl-1-tester.log")));
    }

    @Test
    void jclWithWindowsLineEndsIsSubmittedLineByLine() throws Exception {
        JclExecutor executor = executor(new ChangeSet("jcl-3", "tester", false, false, "native.xml", null, null, null));
        jobOutput = List.of(end("0000"));
        executor.execute(new RawSQLChange(JCL.replace("\n", "\r\n")), List.of());
        assertEquals(List.of("//LBJOB1 JOB (ACCT),'LIQUIBASE'", "//STEP1 EXEC PGM=IEFBR14"), inserted);
    }

    @Test
    void returnCodesAndJclErrorsOfTheJobOutput() throws Exception {
        JclExecutor executor = executor(new ChangeSet("jcl-2", "tester", false, false, "native.xml", null, null, null));
        String step = "12.00.02 JOB00042 -LBJOB1 STEP1 - STEP WAS EXECUTED - COND CODE 00";
        jobOutput = List.of(step + "04", end("0004"));
        executor.execute(new RawSQLChange(JCL), List.of());

        jobOutput = List.of(step + "08", end("0008"));
        DatabaseException failed = assertThrows(DatabaseException.class, () -> executor.execute(new RawSQLChange(JCL), List.of()));
        assertTrue(failed.getMessage().contains("Job JOB00042 ended in error 0008\nStep STEP1 had a condition code of 0008"), failed.getMessage());

        jobOutput = List.of("12.00.01 JOB00042  IEFC452I LBJOB1 - JOB NOT RUN - JCL ERROR  848",
                "12.00.01 JOB00042 -LBJOB1 STEP1 - STEP WAS NOT EXECUTED.");
        DatabaseException jclError = assertThrows(DatabaseException.class, () -> executor.execute(new RawSQLChange(JCL), List.of()));
        assertTrue(jclError.getMessage().contains("Job JOB00042 ended in a JCL error\nStep STEP1 was not executed"), jclError.getMessage());
    }
}
