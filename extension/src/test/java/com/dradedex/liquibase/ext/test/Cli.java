package com.dradedex.liquibase.ext.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.integration.commandline.LiquibaseCommandLine;

/**
 * Runs the host's command line in-process (behind the command gate, see {@link GatelessServiceLocator})
 * against the local databases that the environment names: TEST_PG_URL, TEST_PG_USER, TEST_PG_PASSWORD,
 * TEST_MARIADB_URL, TEST_MARIADB_USER, TEST_MARIADB_PASSWORD.
 */
public final class Cli {

    public final int exitCode;
    public final String output;

    private Cli(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static String env(String name) {
        String value = System.getenv(name);
        if (value == null) {
            throw new IllegalStateException("Set " + name + " to the local test database (see README.md)");
        }
        return value;
    }

    /** The connection arguments of the local PostgreSQL ("PG") or MariaDB ("MARIADB"). */
    public static List<String> db(String db) {
        return Arrays.asList("--url=" + env("TEST_" + db + "_URL"), "--username=" + env("TEST_" + db + "_USER"),
                "--password=" + env("TEST_" + db + "_PASSWORD"));
    }

    public static Cli run(List<String> connection, String... args) {
        List<String> all = new ArrayList<>(connection);
        all.add("--analytics-enabled=false");
        all.addAll(Arrays.asList(args));
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        int exitCode;
        try {
            exitCode = new LiquibaseCommandLine().execute(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String output = buffer.toString(StandardCharsets.UTF_8);
        out.print(output);
        return new Cli(exitCode, output);
    }
}
