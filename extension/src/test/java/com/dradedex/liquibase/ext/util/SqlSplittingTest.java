package com.dradedex.liquibase.ext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.parser.ProSqlParser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.parser.LiquibaseSqlParser;
import liquibase.parser.SqlParserFactory;

import org.junit.jupiter.api.Test;

/** The streaming splitter and the parameter-expanding reader that sqlFile uses for large files; the SQL parser. */
class SqlSplittingTest {

    private static List<String> split(String sql, boolean backslashEscapes) {
        return split(sql, ";", backslashEscapes);
    }

    private static List<String> split(String sql, String delimiter, boolean backslashEscapes) {
        List<String> statements = new ArrayList<>();
        new StreamingSqlStatementSplitter(new StringReader(sql), delimiter, backslashEscapes).forEachRemaining(statements::add);
        return statements;
    }

    @Test
    void blocksTransactionsAndCommentsSplitWhereTheStatementsEnd() {
        String procedure = "CREATE PROCEDURE p() BEGIN IF x THEN SELECT 1; END IF; SELECT CASE WHEN y THEN 2 END; END";
        assertEquals(List.of(procedure, "SELECT 3"), split(procedure + ";\nSELECT 3;", true));
        assertEquals(List.of("BEGIN", "INSERT INTO t VALUES (1)", "COMMIT"), split("BEGIN;\nINSERT INTO t VALUES (1);\nCOMMIT;", false));
        assertEquals(List.of("SELECT 1 FROM dual -- one", "DECLARE\n/* none */\n  x NUMBER;\nBEGIN\n  NULL;\nEND;"),
                split("SELECT 1 FROM dual -- one\n/\nDECLARE\n/* none */\n  x NUMBER;\nBEGIN\n  NULL;\nEND;\n/\n", "/", false));
    }

    @Test
    void backslashEscapesAQuoteOnlyWhereTheDatabaseSaysSo() {
        String sql = "INSERT INTO t VALUES ('C:\\dir\\');\nINSERT INTO t VALUES ('it''s; here');\n";
        assertEquals(List.of("INSERT INTO t VALUES ('C:\\dir\\')", "INSERT INTO t VALUES ('it''s; here')"),
                split(sql, false));
        assertEquals(List.of("INSERT INTO t VALUES ('it\\'s; here')", "SELECT 1"),
                split("INSERT INTO t VALUES ('it\\'s; here');\nSELECT 1;", true));
    }

    @Test
    void theHostParsesSqlWithTheExtensionsParserWhichAlsoFormats() throws Exception {
        Scope.child(Map.of(), () -> {
            LiquibaseSqlParser parser = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser();
            assertEquals(ProSqlParser.class, parser.getClass());
            assertEquals("select\n  a\nfrom\n  t\nwhere\n  y = 'q;r'", ((ProSqlParser) parser).format("select a from t where y = 'q;r'"));
        });
    }

    @Test
    void parametersAreExpandedAsTheHostExpandsThem() throws Exception {
        Scope.child(Map.of(), () -> {
            ChangeLogParameters parameters = new ChangeLogParameters();
            DatabaseChangeLog changeLog = new DatabaseChangeLog("x.sql");
            parameters.set("x", "VAL", (String) null, (String) null, (String) null, true, changeLog);
            for (String text : List.of("a$${x}b", "$$${x}", "${x}$", "$ {x}", "${unset}")) {
                Reader reader = new ParameterExpandingReader(new StringReader(text), parameters, changeLog);
                StringBuilder read = new StringBuilder();
                for (int c; (c = reader.read()) != -1; ) {
                    read.append((char) c);
                }
                assertEquals(parameters.expandExpressions(text, changeLog), read.toString(), text);
            }
        });
    }
}
