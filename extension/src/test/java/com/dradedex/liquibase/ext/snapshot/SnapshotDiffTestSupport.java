package com.dradedex.liquibase.ext.snapshot;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.dradedex.liquibase.ext.test.Cli;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;

/** Opens the local test databases (TEST_PG_URL, TEST_MARIADB_URL, their "2" twins) and snapshots them. */
final class SnapshotDiffTestSupport {

    private SnapshotDiffTestSupport() {
    }

    private static final List<Database> OPENED = new ArrayList<>();

    /** @param db "PG" or "MARIADB"; @param second the second database (URL2) */
    static Database open(String db, boolean second) throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_" + db + "_URL" + (second ? "2" : "")),
                Cli.env("TEST_" + db + "_USER"), Cli.env("TEST_" + db + "_PASSWORD"), null,
                new ClassLoaderResourceAccessor());
        OPENED.add(database);
        return database;
    }

    /** Closes what the test opened, so that no open transaction holds locks for the next test. */
    static void closeAll() throws Exception {
        for (Database database : OPENED) {
            database.close();
        }
        OPENED.clear();
    }

    static void exec(Database database, String... sql) throws Exception {
        try (Statement statement = ((JdbcConnection) database.getConnection()).createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
        database.commit();
    }

    /** The first column of the first row of a query with one parameter. */
    static String query(Database database, String sql, String parameter) throws Exception {
        try (PreparedStatement statement = ((JdbcConnection) database.getConnection()).prepareStatement(sql)) {
            statement.setString(1, parameter);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static DatabaseSnapshot snapshot(Database database) throws Exception {
        return SnapshotGeneratorFactory.getInstance().createSnapshot(database.getDefaultSchema(), database,
                new SnapshotControl(database));
    }
}
