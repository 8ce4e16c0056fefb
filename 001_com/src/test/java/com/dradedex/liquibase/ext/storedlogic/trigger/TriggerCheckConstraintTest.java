package com.dradedex.liquibase.ext.storedlogic.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.dradedex.liquibase.ext.test.Cli;
import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.Test;

class TriggerCheckConstraintTest {

    private static final ResourceAccessor CLASSPATH = new ClassLoaderResourceAccessor();

    @Test
    void createTriggerIsRefusedByItsOwnLicenceCheckFromCli() {
        Cli update = Cli.run(Cli.db("PG"), "update", "--changelog-file=changelogs/storedlogic/licensed-trigger.yaml");
        assertNotEquals(0, update.exitCode);
        assertTrue(update.output.contains("Change type 'createTrigger' requires a valid PRO license key."), update.output);
    }

    @Test
    void changesFromChangelogRunAndRollBackOnPostgres() throws Exception {
        try (Database db = open("PG", "URL")) {
            sql(db, "DROP TABLE IF EXISTS sl_orders CASCADE; CREATE TABLE sl_orders (id int, qty int, price int); "
                    + "CREATE OR REPLACE FUNCTION sl_touch() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$");
            String triggers = "SELECT tgname || ':' || tgenabled::text FROM pg_trigger WHERE tgrelid = 'sl_orders'::regclass AND NOT tgisinternal ORDER BY 1";
            String checks = "SELECT conname FROM pg_constraint WHERE conrelid = 'sl_orders'::regclass AND contype = 'c' ORDER BY 1";
            List<ChangeSet> changeSets = changeSets("changelogs/storedlogic/pg.yaml", db);
            run(changeSets.get(0), db);
            assertEquals("sl_trg_a:O,sl_trg_b:D sl_ck_price,sl_ck_qty", query(db, triggers) + " " + query(db, checks));
            run(changeSets.get(1), db);
            assertEquals("sl_trg_a:D,sl_trg_b:O", query(db, triggers));
            rollback(changeSets.get(1), db);
            assertEquals("sl_trg_a:O,sl_trg_b:D", query(db, triggers));
            run(changeSets.get(2), db);
            assertEquals("CREATE TRIGGER sl_trg_a AFTER INSERT ON public.sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch()",
                    query(db, "SELECT pg_get_triggerdef(oid) FROM pg_trigger WHERE tgname = 'sl_trg_a'"));
            run(changeSets.get(3), db);
            assertEquals("sl_trg_a:O sl_ck_qty", query(db, triggers) + " " + query(db, checks));
            db.execute(changeSets.get(0).getChanges().get(2).generateRollbackStatements(db), null);
            assertEquals("", query(db, checks));
        }
    }

    @Test
    void changesFromChangelogRunOnMariaDb() throws Exception {
        try (Database db = open("MARIADB", "URL")) {
            sql(db, "DROP TABLE IF EXISTS sl_orders", "CREATE TABLE sl_orders (id int, qty int, price int)");
            String triggers = "SELECT CONCAT(trigger_name, ':', action_statement) FROM information_schema.triggers WHERE trigger_schema = DATABASE() ORDER BY 1";
            String checks = "SELECT CONCAT(constraint_name, ':', check_clause) FROM information_schema.check_constraints WHERE constraint_schema = DATABASE() ORDER BY 1";
            List<ChangeSet> changeSets = changeSets("changelogs/storedlogic/mariadb.yaml", db);
            run(changeSets.get(0), db);
            assertEquals("sl_trg_a:SET NEW.qty = NEW.qty + 1,sl_trg_b:SET NEW.price = NEW.price sl_ck_price:`price` >= 0,sl_ck_qty:`qty` > 0",
                    query(db, triggers) + " " + query(db, checks));
            run(changeSets.get(1), db);
            run(changeSets.get(2), db);
            assertEquals("sl_trg_a:SET NEW.qty = NEW.qty + 2 sl_ck_qty:`qty` > 0", query(db, triggers) + " " + query(db, checks));
        }
    }

    static Database open(String db, String url) throws Exception {
        return DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_" + db + "_" + url), Cli.env("TEST_" + db + "_USER"),
                Cli.env("TEST_" + db + "_PASSWORD"), null, CLASSPATH);
    }

    static void sql(Database db, String... sql) throws Exception {
        try (Statement statement = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
    }

    static String query(Database db, String sql) throws Exception {
        Connection connection = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return String.join(",", rows);
    }

    static List<ChangeSet> changeSets(String path, Database db) throws Exception {
        DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(path, CLASSPATH)
                .parse(path, new ChangeLogParameters(db), CLASSPATH);
        return changeLog.getChangeSets();
    }

    /** The host's part of an update: each change's statements, run on the database. */
    static void run(ChangeSet changeSet, Database db) throws Exception {
        for (Change change : changeSet.getChanges()) {
            db.execute(change.generateStatements(db), null);
        }
        db.commit();
    }

    /** The host's part of a rollback: each change's inverse, last change first. */
    static void rollback(ChangeSet changeSet, Database db) throws Exception {
        List<Change> changes = new ArrayList<>(changeSet.getChanges());
        java.util.Collections.reverse(changes);
        for (Change change : changes) {
            db.execute(change.generateRollbackStatements(db), null);
        }
        db.commit();
    }
}
