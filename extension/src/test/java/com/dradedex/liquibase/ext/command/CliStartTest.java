package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dradedex.liquibase.ext.test.Cli;
import org.junit.jupiter.api.Test;

class CliStartTest {

    @Test
    void updateCreatesTableAndHistoryListsChangeSet() {
        List<String> pg = Cli.db("PG");
        Cli.run(pg, "drop-all");
        Cli update = Cli.run(pg, "update", "--changelog-file=changelogs/basic.xml");
        assertEquals(0, update.exitCode, update.output);
        Cli select = Cli.run(pg, "execute-sql", "--sql=SELECT count(*) FROM basic_person");
        assertEquals(0, select.exitCode, select.output);
        Cli history = Cli.run(pg, "history");
        assertEquals(0, history.exitCode, history.output);
        assertTrue(history.output.matches("(?s).*changelogs/basic.xml \\| tester +\\| basic-1 .*"), history.output);
        Cli status = Cli.run(pg, "status", "--changelog-file=changelogs/basic.xml");
        assertTrue(status.output.contains("is up to date"), status.output);
    }

    /** Without a licence (none exists), the gate step that joins every command ends it with its refusal. */
    @Test
    void licenceGateRefusesCommandFromCli() throws Exception {
        String classpath = System.getProperty("java.class.path");
        StringBuilder mainOnly = new StringBuilder();
        for (String entry : classpath.split(File.pathSeparator)) {
            if (!entry.endsWith("test-classes")) {
                mainOnly.append(entry).append(File.pathSeparator);
            }
        }
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", mainOnly.toString(), "liquibase.integration.commandline.LiquibaseCommandLine"));
        command.addAll(Cli.db("PG"));
        command.addAll(List.of("--analytics-enabled=false", "update", "--changelog-file=changelogs/basic.xml"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .directory(new File("src/test/resources")).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.exitValue(), output);
        assertTrue(output.contains("Invalid license key!"), output);
        assertTrue(Files.exists(Path.of("pom.xml")));
    }
}
