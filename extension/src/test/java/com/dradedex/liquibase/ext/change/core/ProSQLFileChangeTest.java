package com.dradedex.liquibase.ext.change.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.dradedex.liquibase.ext.test.Cli;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** sqlFile through the CLI on PostgreSQL: a file over 1 MiB (streamed and split) and a small one (the host's path). */
class ProSQLFileChangeTest {

    @TempDir
    Path dir;

    @Test
    void largeAndSmallSqlFilesAreAppliedByUpdate() throws Exception {
        StringBuilder big = new StringBuilder("-- rows; many of them\nCREATE TABLE i9_sqlfile_big (id int, txt varchar(200));\n");
        int rows = 12000;
        for (int i = 0; i < rows; i++) {
            big.append("INSERT INTO i9_sqlfile_big VALUES (").append(i).append(", 'row ").append(i)
                    .append("; with a semicolon inside the literal, padded to make the file large ........');\n");
        }
        Files.writeString(dir.resolve("big.sql"), big);
        assertTrue(Files.size(dir.resolve("big.sql")) > ProSQLFileChange.STREAMING_THRESHOLD_BYTES);
        Files.writeString(dir.resolve("small.sql"), "CREATE TABLE i9_sqlfile_small (id int);\nINSERT INTO i9_sqlfile_small VALUES (1);\nINSERT INTO i9_sqlfile_small VALUES (2);\n");
        Files.writeString(dir.resolve("changelog.yaml"), "databaseChangeLog:\n"
                + "  - changeSet: {id: big, author: tester, changes: [sqlFile: {path: big.sql, relativeToChangelogFile: true}]}\n"
                + "  - changeSet: {id: small, author: tester, changes: [sqlFile: {path: small.sql, relativeToChangelogFile: true}]}\n");

        assertEquals(0, Cli.run(Cli.db("PG"), "drop-all").exitCode);
        Cli update = Cli.run(Cli.db("PG"), "--search-path=" + dir, "update", "--changelog-file=changelog.yaml");
        assertEquals(0, update.exitCode, update.output);

        try (Connection c = DriverManager.getConnection(Cli.env("TEST_PG_URL"), Cli.env("TEST_PG_USER"), Cli.env("TEST_PG_PASSWORD"));
             Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT count(*), max(txt) FILTER (WHERE id = 7) FROM i9_sqlfile_big");
            rs.next();
            assertEquals(rows, rs.getInt(1));
            assertTrue(rs.getString(2).startsWith("row 7; with a semicolon"), rs.getString(2));
            rs = st.executeQuery("SELECT count(*) FROM i9_sqlfile_small");
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void largeSqlFileWithStripCommentsLosesItsComments() throws Exception {
        Files.writeString(dir.resolve("big.sql"), "CREATE TABLE i28_strip (id int); -- a line comment\n/* padding "
                + "x".repeat((int) ProSQLFileChange.STREAMING_THRESHOLD_BYTES) + " */\nINSERT INTO i28_strip VALUES (1);\n");
        Files.writeString(dir.resolve("changelog.yaml"), "databaseChangeLog:\n"
                + "  - changeSet: {id: strip, author: tester, changes: [sqlFile: {path: big.sql, relativeToChangelogFile: true, stripComments: true}]}\n");

        assertEquals(0, Cli.run(Cli.db("PG"), "drop-all").exitCode);
        Cli updateSql = Cli.run(Cli.db("PG"), "--search-path=" + dir, "update-sql", "--changelog-file=changelog.yaml");
        assertEquals(0, updateSql.exitCode);
        assertTrue(updateSql.output.contains("INSERT INTO i28_strip VALUES (1);"));
        assertFalse(updateSql.output.contains("a line comment") || updateSql.output.contains("padding"));
    }
}
