package com.dradedex.liquibase.ext.storedlogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.ChangedPackageChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.MissingPackageBodyChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.MissingPackageChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.UnexpectedPackageChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import com.dradedex.liquibase.ext.storedlogic.storedproc.MySQLStoredProcedureSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.PostgresStoredProcedureSnapshotGenerator;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.DB2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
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
import liquibase.serializer.core.yaml.YamlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FunctionProcedurePackageTest {

    private static final ClassLoaderResourceAccessor CLASSPATH = new ClassLoaderResourceAccessor();
    private static final DiffOutputControl CONTROL = new DiffOutputControl(false, false, false, null);

    @Test
    void createFunctionIsRefusedByItsLicenceCheckFromCli() {
        Cli update = Cli.run(Cli.db("PG"), "update", "--changelog-file=changelogs/functions/pg.yaml");
        assertNotEquals(0, update.exitCode);
        assertTrue(update.output.contains("Change type 'createFunction' requires a valid PRO license key."), update.output);
    }

    @Test
    void postgresOverloadsSnapshotAndDiff(@TempDir Path dir) throws Exception {
        try (Database ref = open("PG", "URL"); Database target = open("PG", "URL2")) {
            String drop = "DROP FUNCTION IF EXISTS sl_fn(integer), sl_fn(text); DROP PROCEDURE IF EXISTS sl_pr(integer), sl_pr(text)";
            sql(ref, drop);
            sql(target, drop, "CREATE FUNCTION sl_fn(a integer) RETURNS integer LANGUAGE sql AS $$ SELECT a + 2 $$",
                    "CREATE PROCEDURE sl_pr(a integer) LANGUAGE sql AS $$ SELECT a + 2 $$");
            run(changeSets("changelogs/functions/pg.yaml", ref).get(0), ref);

            // overloads stay apart: each is named with its arguments
            Snapshot refSnapshot = snapshot(ref);
            assertEquals("Function sl_fn(a integer) [a integer] CREATE OR REPLACE FUNCTION public.sl_fn(a integer) ... AS $function$ SELECT a + 1 $function$\n"
                    + "Function sl_fn(t text) [t text] CREATE OR REPLACE FUNCTION public.sl_fn(t text) ... AS $function$ SELECT t || '!' $function$\n"
                    + "StoredProcedure sl_pr(IN a integer) [IN a integer] CREATE OR REPLACE PROCEDURE public.sl_pr(IN a integer) ... AS $procedure$ SELECT a $procedure$\n"
                    + "StoredProcedure sl_pr(IN t text) [IN t text] CREATE OR REPLACE PROCEDURE public.sl_pr(IN t text) ... AS $procedure$ SELECT t $procedure$",
                    describe(refSnapshot.objects()));

            // with inline SQL off, each body goes to a file beside the changelog
            String external = Scope.child(Map.of(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), false,
                    DiffToChangeLog.DIFF_OUTPUT_CONTROL_SCOPE_KEY, CONTROL, DiffToChangeLog.EXTERNAL_FILE_DIR_SCOPE_KEY,
                    Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(dir.toString())),
                    () -> print(diff(refSnapshot, snapshot(target))));
            Matcher path = Pattern.compile("path: (\\S+)").matcher(external);
            List<String> files = new ArrayList<>();
            while (path.find()) {
                assertTrue(path.group(1).matches(dir.getFileName() + "/(function|storedprocedure)/sl_(fn|pr)-\\w{8}\\.sql"), path.group(1));
                files.add(Files.readString(dir.resolveSibling(path.group(1))).lines().findFirst().get());
            }
            assertEquals("[CREATE OR REPLACE FUNCTION public.sl_fn(a integer), CREATE OR REPLACE FUNCTION public.sl_fn(t text), "
                    + "CREATE OR REPLACE PROCEDURE public.sl_pr(IN a integer), CREATE OR REPLACE PROCEDURE public.sl_pr(IN t text)]",
                    files.stream().sorted().toList().toString(), external);

            // inline: the missing and the changed ones, which bring the target in line with the reference
            DiffToChangeLog diff = diff(refSnapshot, snapshot(target));
            String changelog = print(diff);
            for (String expected : List.of("createFunction:\n        functionBody: |\n          CREATE OR REPLACE FUNCTION public.sl_fn(t text)",
                    "createFunction:\n        functionBody: |\n          CREATE OR REPLACE FUNCTION public.sl_fn(a integer)",
                    "procedureName: sl_pr\n        procedureText: |\n          CREATE OR REPLACE PROCEDURE public.sl_pr(IN t text)",
                    "procedureName: sl_pr\n        procedureText: |\n          CREATE OR REPLACE PROCEDURE public.sl_pr(IN a integer)")) {
                assertTrue(changelog.contains(expected), changelog);
            }
            for (ChangeSet changeSet : diff.generateChangeSets()) {
                run(changeSet, target);
            }
            assertEquals("databaseChangeLog: []", print(diff(refSnapshot, snapshot(target))).trim());
        }
    }

    @Test
    void postgresCompositeTypeIsQualifiedOnlyWhereItIsAType() throws Exception {
        try (Database db = open("PG", "URL")) {
            sql(db, "DROP FUNCTION IF EXISTS sl_ct_fn(sl_fpt); DROP TYPE IF EXISTS sl_fpt; CREATE TYPE sl_fpt AS (x int)",
                    "CREATE FUNCTION sl_ct_fn(sl_fpt sl_fpt) RETURNS int LANGUAGE sql AS $$ SELECT (sl_fpt).x $$");
            Schema schema = snapshot(db).snapshot().get(Schema.class).iterator().next();
            assertEquals("Function sl_ct_fn(sl_fpt public.sl_fpt) [sl_fpt public.sl_fpt] CREATE OR REPLACE FUNCTION "
                    + "public.sl_ct_fn(sl_fpt public.sl_fpt) ... AS $function$ SELECT (sl_fpt).x $function$", describe(schema
                    .getDatabaseObjects(Function.class).stream().filter(f -> f.getName().startsWith("sl_ct_fn")).<StoredDatabaseLogic<?>>map(f -> f).toList()));
        }
    }

    @Test
    void mariaDbSnapshotAndDiff() throws Exception {
        try (Database ref = open("MARIADB", "URL"); Database target = open("MARIADB", "URL2")) {
            String[] drop = {"DROP FUNCTION IF EXISTS sl_fn", "DROP FUNCTION IF EXISTS sl_fn2", "DROP PROCEDURE IF EXISTS sl_pr", "DROP PROCEDURE IF EXISTS sl_pr2"};
            sql(ref, drop);
            sql(target, drop);
            sql(target, "CREATE FUNCTION sl_fn(a INT) RETURNS INT DETERMINISTIC RETURN a + 2", "CREATE PROCEDURE sl_pr(a INT) SELECT a + 2");
            run(changeSets("changelogs/functions/mariadb.yaml", ref).get(0), ref);

            Snapshot refSnapshot = snapshot(ref);
            assertEquals("Function sl_fn [null] CREATE FUNCTION `sl_fn`(a INT) RETURNS int(11) ... RETURN a + 1\n"
                    + "Function sl_fn2 [null] CREATE FUNCTION `sl_fn2`(a INT, b INT) RETURNS int(11) ... RETURN a * b\n"
                    + "StoredProcedure sl_pr [null] CREATE PROCEDURE `sl_pr`(a INT) ... SELECT a\n"
                    + "StoredProcedure sl_pr2 [null] CREATE PROCEDURE `sl_pr2`(t VARCHAR(20)) ... SELECT t", describe(refSnapshot.objects()));

            // the changed ones replace the existing objects, the missing ones are created
            DiffToChangeLog diff = diff(refSnapshot, snapshot(target));
            String changelog = print(diff);
            for (String expected : List.of("functionName: sl_fn\n        replaceIfExists: true", "functionName: sl_fn2\n-",
                    "SELECT a\n        replaceIfExists: true", "procedureName: sl_pr2\n")) {
                assertTrue(changelog.contains(expected), changelog);
            }
            for (ChangeSet changeSet : diff.generateChangeSets()) {
                run(changeSet, target);
            }
            assertEquals("databaseChangeLog: []", print(diff(refSnapshot, snapshot(target))).trim());
        }
    }

    @Test
    void packagesOnOracleEdbAndDb2() throws Exception {
        String spec = "PACKAGE %1$ssl_pkg AS\n  FUNCTION total(a NUMBER) RETURN NUMBER;\nEND sl_pkg%2$s";
        String body = "PACKAGE BODY %1$ssl_pkg AS\n  FUNCTION total(a NUMBER) RETURN NUMBER IS BEGIN RETURN a + 1; END;\nEND sl_pkg%2$s";
        Map<Database, String[]> schemaAndEnd = Map.of(new OracleDatabase(), new String[] {"app.", ";"},
                new EnterpriseDBDatabase(), new String[] {"app.", ""}, new DB2Database(), new String[] {"\"app\".", ";"});
        for (Map.Entry<Database, String[]> entry : schemaAndEnd.entrySet()) {
            Database db = entry.getKey();
            String app = entry.getValue()[0];
            List<ChangeSet> changeSets = changeSets("changelogs/functions/packages.yaml", db);
            List<String> lines = new ArrayList<>();
            for (Change change : changeSets.get(0).getChanges()) {
                lines.add(change.getSerializedObjectName() + ": " + sql(change.generateStatements(db), db));
            }
            lines.add(sql(new SqlStatement[] {new DropPackageBodyStatement(null, "app", "sl_pkg"), new DropFunctionStatement(null, "app", "sl_fn")}, db));
            assertEquals(String.format("createPackage: CREATE OR REPLACE " + spec + "\ncreatePackageBody: CREATE OR REPLACE " + body
                    + "\ndropPackage: DROP PACKAGE %1$ssl_pkg\nDROP PACKAGE BODY %1$ssl_pkg | DROP FUNCTION %1$ssl_fn", app, entry.getValue()[1]),
                    String.join("\n", lines), db.getShortName());

            // a package body without its text fails the generator's validation
            Change noText = changeSets.get(1).getChanges().get(0);
            assertEquals(List.of("packageBodyText is required"), SqlGeneratorFactory.getInstance().validate(noText.generateStatements(db)[0], db).getErrorMessages());
        }

        // changelog output of the package generators (Oracle): missing, changed, missing body, unexpected
        Database oracle = new OracleDatabase();
        Schema schema = new Schema("APP", null);
        DatabasePackage pkg = new DatabasePackage().setName("sl_pkg").setSchema(schema).setBody(String.format("CREATE " + spec, "", ";"));
        DatabasePackageBody pkgBody = new DatabasePackageBody().setName("sl_pkg").setSchema(schema).setBody(String.format("CREATE OR REPLACE " + body, "", ";"));
        ObjectDifferences bodyChanged = new ObjectDifferences(new CompareControl());
        bodyChanged.addDifference("body", pkg.getBody(), "old body");
        List<Change> changes = new ArrayList<>(List.of(new MissingPackageChangeGenerator().fixMissing(pkg, CONTROL, oracle, oracle, null)));
        changes.addAll(List.of(new ChangedPackageChangeGenerator().fixChanged(pkg, bodyChanged, CONTROL, oracle, oracle, null)));
        changes.addAll(List.of(new MissingPackageBodyChangeGenerator().fixMissing(pkgBody, CONTROL, oracle, oracle, null)));
        DiffOutputControl control = new DiffOutputControl(false, false, false, null);
        changes.addAll(List.of(new UnexpectedPackageChangeGenerator().fixUnexpected(pkg, control, oracle, oracle, null)));
        assertEquals("createPackage: " + String.format("CREATE " + spec, "", ";") + "\ncreatePackage: " + String.format("CREATE OR REPLACE " + spec, "", ";")
                + "\ncreatePackageBody: " + pkgBody.getBody() + "\ndropPackage: DROP PACKAGE sl_pkg",
                String.join("\n", changes.stream().map(c -> c.getSerializedObjectName() + ": " + sql(c.generateStatements(oracle), oracle)).toList()));
        assertTrue(control.alreadyHandledUnexpected(pkgBody, oracle), "dropping a package drops its body");
    }

    private static String sql(SqlStatement[] statements, Database db) {
        return String.join(" | ", Arrays.stream(SqlGeneratorFactory.getInstance().generateSql(statements, db)).map(Sql::toSql).toList());
    }

    /** Each object: its type, name, arguments, and the first and last line of its body. */
    private static String describe(List<StoredDatabaseLogic<?>> objects) {
        return String.join("\n", objects.stream().map(o -> o.getClass().getSimpleName() + " " + o.getName() + " ["
                + o.getAttribute("arguments", o.getAttribute("arg", String.class)) + "] " + o.getBody().lines().findFirst().get()
                + " ... " + o.getBody().lines().reduce((a, b) -> b).get().trim()).sorted().toList());
    }

    /** The host's part of a snapshot: the schema, then the gated generators add their objects to it and fill each in. */
    record Snapshot(DatabaseSnapshot snapshot, List<StoredDatabaseLogic<?>> objects) {
    }

    static Snapshot snapshot(Database db) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(db.getDefaultSchema(), db,
                new SnapshotControl(db, Schema.class, Function.class, StoredProcedure.class));
        Schema schema = snapshot.get(Schema.class).iterator().next();
        List<StoredDatabaseLogic<?>> objects = new ArrayList<>();
        AbstractStoredDatabaseLogicSnapshotGenerator procedures = db instanceof PostgresDatabase
                ? new PostgresStoredProcedureSnapshotGenerator() : new MySQLStoredProcedureSnapshotGenerator();
        for (AbstractStoredDatabaseLogicSnapshotGenerator generator : List.of(new FunctionSnapshotGenerator(), procedures)) {
            generator.snapshot(schema, snapshot, chain());
            Class<? extends DatabaseObject> type = generator == procedures ? StoredProcedure.class : Function.class;
            for (DatabaseObject found : schema.getDatabaseObjects(type)) {
                if (found.getName().matches("sl_(fn|pr).*")) { // only this test's objects
                    objects.add((StoredDatabaseLogic<?>) generator.snapshot(found, snapshot, chain()));
                }
            }
        }
        return new Snapshot(snapshot, objects);
    }

    /** The host's chain before the gated generators: it hands the example on as found. */
    static SnapshotGeneratorChain chain() {
        SortedSet<SnapshotGenerator> found = new TreeSet<>((a, b) -> 0);
        found.add(new SnapshotGenerator() {
            public int getPriority(Class<? extends DatabaseObject> type, Database db) {
                return PRIORITY_DEFAULT;
            }

            public <T extends DatabaseObject> T snapshot(T example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain) {
                return example;
            }

            public Class<? extends DatabaseObject>[] addsTo() {
                return new Class[0];
            }

            public Class<? extends SnapshotGenerator>[] replaces() {
                return new Class[0];
            }
        });
        return new SnapshotGeneratorChain(found);
    }

    /** The host's part of a diff: compare the objects by the registered comparators, then print the changelog of the differences. */
    static DiffToChangeLog diff(Snapshot ref, Snapshot target) throws Exception {
        CompareControl compareControl = new CompareControl();
        DiffResult result = new DiffResult(ref.snapshot(), target.snapshot(), compareControl);
        DatabaseObjectComparatorFactory comparators = DatabaseObjectComparatorFactory.getInstance();
        Database targetDb = target.snapshot().getDatabase();
        for (StoredDatabaseLogic<?> object : ref.objects()) {
            DatabaseObject other = target.objects().stream().filter(o -> comparators.isSameObject(object, o, null, targetDb)).findFirst().orElse(null);
            if (other == null) {
                result.addMissingObject(object);
            } else {
                ObjectDifferences differences = comparators.findDifferences(object, other, targetDb, compareControl);
                if (differences.hasDifferences()) {
                    result.addChangedObject(object, differences);
                }
            }
        }
        return new DiffToChangeLog(result, CONTROL);
    }

    static String print(DiffToChangeLog diff) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        diff.print(new PrintStream(out, true, StandardCharsets.UTF_8), new YamlChangeLogSerializer());
        return out.toString(StandardCharsets.UTF_8);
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

    static List<ChangeSet> changeSets(String path, Database db) throws Exception {
        return ChangeLogParserFactory.getInstance().getParser(path, CLASSPATH).parse(path, new ChangeLogParameters(db), CLASSPATH).getChangeSets();
    }

    /** The host's part of an update: each change's statements, run on the database. */
    static void run(ChangeSet changeSet, Database db) throws Exception {
        for (Change change : changeSet.getChanges()) {
            db.execute(change.generateStatements(db), null);
        }
        db.commit();
    }
}
