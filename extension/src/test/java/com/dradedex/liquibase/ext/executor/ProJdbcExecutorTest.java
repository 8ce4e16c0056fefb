package com.dradedex.liquibase.ext.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.test.Cli;

import liquibase.Scope;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.statement.core.RawParameterizedSqlStatement;

import org.junit.jupiter.api.Test;

/**
 * The Oracle path of the executor (behind its licence-checked priority). No Oracle server is here: an
 * OracleDatabase is given a connection to the local PostgreSQL, which runs the same prepared statement.
 */
class ProJdbcExecutorTest {

    @Test
    void listParametersTakeOnePlaceholderEach() throws Exception {
        try (Connection connection = DriverManager.getConnection(Cli.env("TEST_PG_URL"), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"))) {
            Scope.child(Map.of(), () -> {
                OracleDatabase database = new OracleDatabase();
                database.setConnection(new JdbcConnection(connection));
                ProJdbcExecutor executor = new ProJdbcExecutor();
                executor.setDatabase(database);
                List<Map<String, ?>> rows = executor.queryForList(new RawParameterizedSqlStatement(
                        "SELECT v FROM (VALUES ('a'), ('b'), ('c'), ('d')) t(v) WHERE v IN (?, ?) OR v = ? ORDER BY v",
                        new ArrayList<>(List.of("a", "b")), "d"));
                assertEquals(List.of("a", "b", "d"), rows.stream().map(r -> r.get("V")).collect(Collectors.toList()));
            });
        }
    }
}
