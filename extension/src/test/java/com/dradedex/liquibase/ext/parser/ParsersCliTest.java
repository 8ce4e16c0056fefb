package com.dradedex.liquibase.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dradedex.liquibase.ext.test.Cli;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** The extension's changelog parsers, snapshot serializer and parsers and path handlers, through the CLI. */
class ParsersCliTest {

    private static void ok(Cli result) {
        assertEquals(0, result.exitCode, result.output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"PG", "MARIADB"})
    void updateReadsFormattedSqlYamlAndJsonChangelogs(String db) {
        ok(Cli.run(Cli.db(db), "drop-all"));
        for (String changelog : List.of("parsers/formatted.sql", "parsers/changelog.yaml", "parsers/changelog.json")) {
            ok(Cli.run(Cli.db(db), "update", "--changelog-file=" + changelog));
        }
        String history = Cli.run(Cli.db(db), "history").output;
        for (String id : List.of("sql-1", "sql-3", "yaml-1", "yaml-3", "json-1", "json-3")) {
            assertTrue(history.contains("| " + id + " "), id + " in " + history);
        }
    }

    @ParameterizedTest
    @CsvSource({"PG,postgresql,json", "PG,postgresql,yaml", "MARIADB,mariadb,json"})
    void snapshotFileIsTheReferenceOfADiff(String db, String shortName, String format) {
        ok(Cli.run(Cli.db(db), "drop-all"));
        ok(Cli.run(Cli.db(db), "update", "--changelog-file=changelogs/basic.xml"));
        String file = "target/parsers-snapshot-" + db + "." + format;
        ok(Cli.run(Cli.db(db), "snapshot", "--snapshot-format=" + format, "--output-file=" + file));
        ok(Cli.run(Cli.db(db), "update", "--changelog-file=parsers/changelog.yaml"));

        Cli diff = Cli.run(Cli.db(db), "diff", "--reference-url=offline:" + shortName + "?snapshot=" + file);
        ok(diff);
        assertTrue(diff.output.matches("(?s).*Missing Table\\(s\\): NONE.*"), diff.output);
        assertTrue(diff.output.matches("(?s).*Unexpected Table\\(s\\): \\s*yaml_item\\s+Changed.*"), diff.output);
    }

    @Test
    void s3AndAzurePathsAnswerWithTheMissingExtension() {
        Cli s3 = Cli.run(Cli.db("PG"), "--search-path=s3://bucket/", "update", "--changelog-file=x.xml");
        assertNotEquals(0, s3.exitCode);
        assertTrue(s3.output.contains("The AWS s3 extension JAR is not available on the classpath"), s3.output);
        Cli az = Cli.run(Cli.db("PG"), "snapshot", "--output-file=az://container/x.json");
        assertTrue(az.output.contains("The Azure extension JAR is not available on the classpath"), az.output);
    }

    @Test
    void formattedSqlIncludeAndBadHeaderAreRefused() {
        Cli include = Cli.run(Cli.db("PG"), "update", "--changelog-file=parsers/include.sql");
        assertNotEquals(0, include.exitCode);
        assertTrue(include.output.contains("Using 'include' with formatted SQL requires a valid "),
                include.output);
        Cli bad = Cli.run(Cli.db("PG"), "update", "--changelog-file=parsers/bad-header.sql");
        assertNotEquals(0, bad.exitCode);
        assertTrue(bad.output.contains("Unexpected formatting in formatted changelog 'parsers/bad-header.sql' at line 3"),
                bad.output);
    }
}
