package com.dradedex.liquibase.ext.storedlogic.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.snapshot.ProCheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres.PostgresCheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DisableTriggerStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.EnableTriggerStatement;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.serializer.core.yaml.YamlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    @Test
    void triggerStatementsCheckTableAndScope() throws Exception {
        SqlGeneratorFactory generators = SqlGeneratorFactory.getInstance();
        try (Database db = open("PG", "URL")) {
            sql(db, "DROP TABLE IF EXISTS sl_orders CASCADE; CREATE TABLE sl_orders (id int); "
                    + "CREATE OR REPLACE FUNCTION sl_touch() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$; "
                    + "CREATE TRIGGER sl_trg_a AFTER INSERT ON sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch()");
            assertEquals(List.of("tableName is required"), generators.validate(new DropTriggerStatement(null, null, "sl_trg_a", null, null), db).getErrorMessages());
            db.execute(new SqlStatement[] {new DropTriggerStatement(null, null, "sl_trg_a", "sl_orders", "Cascade")}, null);
            assertEquals("", query(db, "SELECT tgname FROM pg_trigger WHERE tgname = 'sl_trg_a'"));
        }
        // MSSQL: scope TABLE in any case needs the table; scope CATALOG takes none
        DisableTriggerStatement disable = new DisableTriggerStatement(null, "app", null, "sl_trg_a");
        disable.setScope("table");
        EnableTriggerStatement enable = new EnableTriggerStatement(null, "app", "sl_orders", "sl_trg_a");
        enable.setScope("CATALOG");
        assertEquals(List.of("tableName is required if scope is TABLE or not set"), generators.validate(disable, new MSSQLDatabase()).getErrorMessages());
        assertEquals(List.of("Cannot specify tableName and scope != TABLE"), generators.validate(enable, new MSSQLDatabase()).getErrorMessages());
    }

    @Test
    void postgresCheckConstraintOfTableOutsideSearchPath() throws Exception {
        try (Database db = open("PG", "URL")) {
            sql(db, "CREATE SCHEMA IF NOT EXISTS sl_other", "DROP TABLE IF EXISTS sl_other.sl_items",
                    "CREATE TABLE sl_other.sl_items (qty int CONSTRAINT sl_ck_qty CHECK (qty > 0))");
            Table table = (Table) new Table().setName("sl_items").setSchema(new Schema((String) null, "sl_other"));
            CheckConstraint found = new PostgresCheckConstraintSnapshotGenerator()
                    .snapshotCheckConstraint(new CheckConstraint().setName("sl_ck_qty").setTable(table), db);
            assertEquals("sl_ck_qty ((qty > 0))", found.getName() + " " + found.getBody());
        }
    }

    @Test
    void snapshotAndDiffOnPostgres(@TempDir Path dir) throws Exception {
        try (Database ref = open("PG", "URL"); Database target = open("PG", "URL2")) {
            String function = "CREATE OR REPLACE FUNCTION sl_touch() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$";
            String triggerB = "CREATE TRIGGER sl_trg_b BEFORE UPDATE ON sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch()";
            sql(ref, "DROP TABLE IF EXISTS sl_orders, sl_items CASCADE", function, "CREATE TABLE sl_orders (id int, "
                    + "qty int CONSTRAINT sl_ck_qty CHECK (qty > 0), price int CONSTRAINT sl_ck_price CHECK (price >= 0))",
                    "CREATE TRIGGER sl_trg_a AFTER INSERT ON sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch()", triggerB,
                    "ALTER TABLE sl_orders DISABLE TRIGGER sl_trg_b");
            sql(target, "DROP TABLE IF EXISTS sl_orders, sl_items CASCADE", function,
                    "CREATE TABLE sl_orders (id int, qty int CONSTRAINT sl_ck_qty CHECK (qty > 1), price int)",
                    "CREATE TRIGGER sl_trg_a BEFORE INSERT ON sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch()", triggerB);
            DatabaseSnapshot refSnapshot = snapshot(ref);
            Schema refSchema = refSnapshot.get(Schema.class).iterator().next();
            assertEquals("[sl_trg_a enabled CREATE TRIGGER sl_trg_a AFTER INSERT ON public.sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch(), "
                    + "sl_trg_b disabled CREATE TRIGGER sl_trg_b BEFORE UPDATE ON public.sl_orders FOR EACH ROW EXECUTE FUNCTION sl_touch()]",
                    refSchema.getDatabaseObjects(Trigger.class).stream()
                            .map(t -> t.getName() + (t.isDisabled() ? " disabled " : " enabled ") + t.getBody()).sorted().toList().toString());
            assertEquals("[sl_ck_price on sl_orders ((price >= 0)), sl_ck_qty on sl_orders ((qty > 0))]",
                    refSnapshot.get(new Table(null, null, "sl_orders")).getAttribute("checkConstraints", List.class).stream()
                            .map(c -> c + " " + ((CheckConstraint) c).getBody()).toList().toString());

            DiffOutputControl control = new DiffOutputControl(false, false, false, null);
            DiffToChangeLog diff = diff(refSnapshot, snapshot(target), control);
            String changelog = print(diff);
            for (String expected : List.of("addCheckConstraint:\n        constraintBody: ((price >= 0))",
                    "dropCheckConstraint:\n        constraintName: sl_ck_qty", "addCheckConstraint:\n        constraintBody: ((qty > 0))",
                    "createTrigger:\n        replaceIfExists: true\n        tableName: sl_orders\n        triggerBody: CREATE TRIGGER sl_trg_a AFTER",
                    "disableTrigger:\n        tableName: sl_orders\n        triggerName: sl_trg_b")) {
                assertTrue(changelog.contains(expected), changelog);
            }
            for (ChangeSet changeSet : diff.generateChangeSets()) {
                run(changeSet, target);
            }
            assertEquals("databaseChangeLog: []", print(diff(refSnapshot, snapshot(target), control)).trim());

            // two constraints of one name on two tables are two objects
            sql(ref, "CREATE TABLE sl_items (qty int CONSTRAINT sl_ck_qty CHECK (qty > 0))");
            assertEquals("[sl_ck_price on sl_orders, sl_ck_qty on sl_items, sl_ck_qty on sl_orders]", snapshot(ref).get(Schema.class)
                    .iterator().next().getDatabaseObjects(CheckConstraint.class).stream().map(Object::toString).sorted().toList().toString());

            // with inline SQL off, the body goes to a file beside the changelog
            Trigger missing = refSchema.getDatabaseObjects(Trigger.class).stream().filter(t -> t.getName().equals("sl_trg_b")).findFirst().get();
            Resource filesDir = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(dir.toString());
            ObjectDifferences bodyChanged = new ObjectDifferences(new CompareControl());
            bodyChanged.addDifference("body", missing.getBody(), "old body");
            Change[] changes = Scope.child(Map.of(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), false,
                    DiffToChangeLog.DIFF_OUTPUT_CONTROL_SCOPE_KEY, control, DiffToChangeLog.EXTERNAL_FILE_DIR_SCOPE_KEY, filesDir),
                    () -> new Change[] {new MissingTriggerExternalFileChangeGenerator().fixMissing(missing, control, ref, target, null)[0],
                            new ChangedTriggerExternalFileChangeGenerator().fixChanged(missing, bodyChanged, control, ref, target, null)[0]});
            String[] paths = {"trigger/sl_orders_sl_trg_b-", "trigger/sl_trg_b-"};
            for (int i = 0; i < paths.length; i++) {
                CreateTriggerChange create = (CreateTriggerChange) changes[i];
                assertEquals(null, create.getTriggerBody());
                assertTrue(create.getPath().matches(dir.getFileName() + "/" + paths[i] + "\\w{8}\\.sql"), create.getPath());
                assertEquals(missing.getBody(), Files.readString(dir.resolveSibling(create.getPath())));
            }
        }
    }

    @Test
    void snapshotAndDiffOnMariaDb() throws Exception {
        try (Database ref = open("MARIADB", "URL"); Database target = open("MARIADB", "URL2")) {
            String triggerB = "CREATE TRIGGER sl_trg_b BEFORE UPDATE ON sl_orders FOR EACH ROW SET NEW.price = NEW.price";
            sql(ref, "DROP TABLE IF EXISTS sl_orders", "CREATE TABLE sl_orders (id int, qty int, price int, "
                    + "CONSTRAINT sl_ck_qty CHECK (qty > 0), CONSTRAINT sl_ck_price CHECK (price >= 0))",
                    "CREATE TRIGGER sl_trg_a BEFORE INSERT ON sl_orders FOR EACH ROW SET NEW.qty = NEW.qty + 1", triggerB);
            sql(target, "DROP TABLE IF EXISTS sl_orders", "CREATE TABLE sl_orders (id int, qty int, price int, CONSTRAINT sl_ck_qty CHECK (qty > 1))",
                    "CREATE TRIGGER sl_trg_a BEFORE INSERT ON sl_orders FOR EACH ROW SET NEW.qty = NEW.qty + 2", triggerB);
            DatabaseSnapshot refSnapshot = snapshot(ref);
            Schema schema = refSnapshot.get(Schema.class).iterator().next();
            assertEquals("[CREATE TRIGGER sl_trg_a BEFORE INSERT ON sl_orders FOR EACH ROW SET NEW.qty = NEW.qty + 1, "
                    + "CREATE TRIGGER sl_trg_b BEFORE UPDATE ON sl_orders FOR EACH ROW SET NEW.price = NEW.price]",
                    schema.getDatabaseObjects(Trigger.class).stream().map(t -> t.getBody().trim()).sorted().toList().toString());
            assertEquals("[sl_ck_price on sl_orders `price` >= 0, sl_ck_qty on sl_orders `qty` > 0]",
                    refSnapshot.get(new Table(null, null, "sl_orders")).getAttribute("checkConstraints", List.class).stream()
                            .map(c -> c + " " + ((CheckConstraint) c).getBody()).sorted().toList().toString());
            DatabaseObject one = new TriggerSnapshotGenerator().snapshotObject(new Trigger().setName("sl_trg_b").setSchema(schema), refSnapshot);
            assertEquals("sl_trg_b", one.getName());

            DiffOutputControl control = new DiffOutputControl(false, false, false, null);
            DiffToChangeLog diff = diff(refSnapshot, snapshot(target), control);
            String changelog = print(diff);
            for (String expected : List.of("replaceIfExists: true", "addCheckConstraint:\n        constraintBody: '`price` >= 0'",
                    "dropCheckConstraint:\n        constraintName: sl_ck_qty", "addCheckConstraint:\n        constraintBody: '`qty` > 0'")) {
                assertTrue(changelog.contains(expected), changelog);
            }
            for (ChangeSet changeSet : diff.generateChangeSets()) {
                run(changeSet, target);
            }
            assertEquals("databaseChangeLog: []", print(diff(refSnapshot, snapshot(target), control)).trim());
        }
    }

    @Test
    void sqlForOracleMssqlAndDb2() throws Exception {
        Map<Database, String> expected = Map.of(new OracleDatabase(), "createTrigger: DROP TRIGGER IF EXISTS sl_trg_a | "
                + "CREATE TRIGGER app.sl_trg_a AFTER INSERT ON app.sl_orders FOR EACH ROW BEGIN NULL; END; | ALTER TRIGGER app.sl_trg_a DISABLE\n"
                + "disableTrigger: ALTER TRIGGER app.sl_trg_a DISABLE\nenableTrigger: ALTER TRIGGER app.sl_trg_a ENABLE\n"
                + "dropTrigger: DROP TRIGGER app.sl_trg_a\n"
                + "addCheckConstraint: ALTER TABLE app.sl_orders ADD CONSTRAINT sl_ck_qty CHECK (qty > 0) DISABLE\n"
                + "addCheckConstraint: ALTER TABLE app.sl_orders ADD CONSTRAINT sl_ck_price CHECK (price >= 0) ENABLE NOVALIDATE\n"
                + "disableCheckConstraint: ALTER TABLE app.sl_orders DISABLE CONSTRAINT sl_ck_qty\n"
                + "enableCheckConstraint: ALTER TABLE app.sl_orders ENABLE CONSTRAINT sl_ck_qty\n"
                + "dropCheckConstraint: ALTER TABLE app.sl_orders DROP CONSTRAINT sl_ck_qty",
                new MSSQLDatabase(), "createTrigger: if object_id('app.sl_trg_a', 'tr') is null exec ('CREATE TRIGGER sl_trg_a on app.sl_orders "
                + "after insert as begin select ''STUB'' END') | ALTER TRIGGER app.sl_trg_a AFTER INSERT ON app.sl_orders FOR EACH ROW BEGIN NULL; END"
                + " | DISABLE TRIGGER app.sl_trg_a  ON app.sl_orders\n"
                + "disableTrigger: DISABLE TRIGGER app.sl_trg_a  ON app.sl_orders\nenableTrigger: ENABLE TRIGGER app.sl_trg_a  ON app.sl_orders\n"
                + "dropTrigger: DROP TRIGGER app.sl_trg_a\n"
                + "addCheckConstraint: ALTER TABLE app.sl_orders ADD CONSTRAINT sl_ck_qty CHECK (qty > 0) | ALTER TABLE app.sl_orders NOCHECK CONSTRAINT sl_ck_qty\n"
                + "addCheckConstraint: ALTER TABLE app.sl_orders ADD CONSTRAINT sl_ck_price CHECK (price >= 0)\n"
                + "disableCheckConstraint: ALTER TABLE app.sl_orders NOCHECK CONSTRAINT sl_ck_qty\n"
                + "enableCheckConstraint: ALTER TABLE app.sl_orders WITH CHECK CHECK CONSTRAINT sl_ck_qty\n"
                + "dropCheckConstraint: ALTER TABLE app.sl_orders DROP CONSTRAINT sl_ck_qty",
                new DB2Database(), "createTrigger: unsupported\ndisableTrigger: unsupported\nenableTrigger: unsupported\n"
                + "dropTrigger: DROP TRIGGER \"app\".sl_trg_a\n"
                + "addCheckConstraint: ALTER TABLE \"app\".sl_orders ADD CONSTRAINT sl_ck_qty CHECK (qty > 0) | ALTER TABLE \"app\".sl_orders ALTER CHECK sl_ck_qty NOT ENFORCED\n"
                + "addCheckConstraint: ALTER TABLE \"app\".sl_orders ADD CONSTRAINT sl_ck_price CHECK (price >= 0)\n"
                + "disableCheckConstraint: ALTER TABLE \"app\".sl_orders ALTER CHECK sl_ck_qty NOT ENFORCED\n"
                + "enableCheckConstraint: ALTER TABLE \"app\".sl_orders ALTER CHECK sl_ck_qty ENFORCED\n"
                + "dropCheckConstraint: ALTER TABLE \"app\".sl_orders DROP CONSTRAINT sl_ck_qty");
        SqlGeneratorFactory generators = SqlGeneratorFactory.getInstance();
        for (Map.Entry<Database, String> entry : expected.entrySet()) {
            Database db = entry.getKey();
            List<ChangeSet> changeSets = changeSets("changelogs/storedlogic/offline.yaml", db);
            List<String> lines = new ArrayList<>();
            for (Change change : changeSets.get(0).getChanges()) {
                String sql;
                try {
                    sql = String.join(" | ", Arrays.stream(generators.generateSql(change, db)).map(Sql::toSql).toList());
                } catch (IllegalStateException e) { // no generator for this database
                    sql = "unsupported";
                }
                lines.add(change.getSerializedObjectName() + ": " + sql);
            }
            assertEquals(entry.getValue(), String.join("\n", lines), db.getShortName());

            // a trigger without a body fails the generator's validation
            Change noBody = changeSets.get(1).getChanges().get(0);
            assertEquals(List.of("triggerBody is required"), generators.validate(noBody.generateStatements(db)[0], db).getErrorMessages());
        }
    }

    /** The host's part of a snapshot: the schema and its tables, then the gated generators add to them. */
    static DatabaseSnapshot snapshot(Database db) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(db.getDefaultSchema(), db,
                new SnapshotControl(db, Schema.class, Table.class, Column.class, Trigger.class, CheckConstraint.class));
        Schema schema = snapshot.get(Schema.class).iterator().next();
        new TriggerSnapshotGenerator().addTo(schema, snapshot);
        ProCheckConstraintSnapshotGenerator checks = new ProCheckConstraintSnapshotGenerator();
        SnapshotGeneratorChain chain = new SnapshotGeneratorChain(new TreeSet<>());
        checks.snapshot(schema, snapshot, chain);
        for (Table table : snapshot.get(Table.class)) {
            checks.snapshot(table, snapshot, chain);
        }
        return snapshot;
    }

    static String print(DiffToChangeLog diff) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        diff.print(new PrintStream(out, true, StandardCharsets.UTF_8), new YamlChangeLogSerializer());
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The host's part of a diff: compare the objects by the registered comparators, then the changelog of the differences. */
    static DiffToChangeLog diff(DatabaseSnapshot ref, DatabaseSnapshot target, DiffOutputControl control) throws Exception {
        CompareControl compareControl = new CompareControl(Set.of(Trigger.class, CheckConstraint.class));
        DiffResult result = new DiffResult(ref, target, compareControl);
        DatabaseObjectComparatorFactory comparators = DatabaseObjectComparatorFactory.getInstance();
        Schema targetSchema = target.get(Schema.class).iterator().next();
        for (Class<? extends DatabaseObject> type : compareControl.getComparedTypes()) {
            for (DatabaseObject object : ref.get(Schema.class).iterator().next().getDatabaseObjects(type)) {
                DatabaseObject other = targetSchema.getDatabaseObjects(type).stream()
                        .filter(o -> comparators.isSameObject(object, o, null, target.getDatabase())).findFirst().orElse(null);
                if (other == null) {
                    result.addMissingObject(object);
                } else {
                    ObjectDifferences differences = comparators.findDifferences(object, other, target.getDatabase(), compareControl);
                    if (differences.hasDifferences()) {
                        result.addChangedObject(object, differences);
                    }
                }
            }
        }
        return new DiffToChangeLog(result, control);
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
        Collections.reverse(changes);
        for (Change change : changes) {
            db.execute(change.generateRollbackStatements(db), null);
        }
        db.commit();
    }
}
