package com.dradedex.liquibase.ext.appdba.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeAttributeStatement;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeStatement;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorFactory;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Enum and composite types on PostgreSQL, run right behind the licence checks. */
class TypesTest {

    private static final ClassLoaderResourceAccessor RESOURCES = new ClassLoaderResourceAccessor();
    private final List<Database> opened = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        for (Database db : opened) {
            db.close();
        }
    }

    @Test
    void changelogChangesRunAndRollBack() throws Exception {
        Database db = open("TEST_PG_URL");
        List<ChangeSet> changeSets = update(db);
        assertEquals(List.of("mood [happy, sad, it's ok]", "point3 [x integer, y integer, z integer]"), types(db, "types_a"));
        assertEquals(List.of("address [zip character varying(10), city text C, country character(2)]"), types(db, "types_b"));

        Collections.reverse(changeSets);
        for (ChangeSet changeSet : changeSets) {
            List<Change> changes = new ArrayList<>(changeSet.getChanges());
            Collections.reverse(changes);
            for (Change change : changes) {
                if (change.supportsRollback(db)) {
                    execute(db, change.generateRollbackStatements(db));
                }
            }
        }
        assertEquals(List.of(), types(db, "types_a"));
        assertEquals(List.of(), types(db, "types_b"));
    }

    @Test
    void snapshotsCompareIntoTheChangeGeneratorsOutput() throws Exception {
        Database reference = open("TEST_PG_URL");
        update(reference);
        Database target = open("TEST_PG_URL2");
        execute(target, sql("DROP SCHEMA IF EXISTS types_a CASCADE", "DROP SCHEMA IF EXISTS types_b CASCADE",
                "CREATE SCHEMA types_a", "CREATE SCHEMA types_b", "CREATE TYPE types_a.mood AS ENUM ('happy', 'sad')",
                "CREATE TYPE types_b.address AS (zip varchar(5), city text, country char(2))"));

        List<Change> changes = writeAndParse(diff(reference, target), target);
        assertEquals(List.of("createCompositeType point3 [x integer, y integer, z integer]",
                "alterCompositeTypeAttributes address [zip character varying(10) null]",
                "alterCompositeTypeAttributes address [city text C]"), describe(changes));
        for (Change change : changes) {
            execute(target, change.generateStatements(target));
        }
        assertEquals(List.of(), diff(reference, target));
    }

    @Test
    void hostSnapshotAndDiffCompareTheAttributes() throws Exception {
        Database reference = open("TEST_PG_URL");
        Database target = open("TEST_PG_URL2");
        for (Database db : List.of(reference, target)) {
            execute(db, sql("DROP SCHEMA IF EXISTS types_h CASCADE", "CREATE SCHEMA types_h",
                    "CREATE TYPE types_h.mood AS ENUM ('happy', 'sad')", "CREATE TYPE types_h.pair AS (a integer, b text)",
                    "CREATE TYPE types_h.address AS (zip varchar(" + (db == reference ? 10 : 5) + "), city text)"));
        }
        SnapshotGeneratorFactory.getInstance().register(LICENSED_ENUMS);
        SnapshotGeneratorFactory.getInstance().register(LICENSED_COMPOSITES);
        ChangeGeneratorFactory.getInstance().register(LICENSED_CHANGED_ATTRIBUTES);
        try {
            DiffResult diff = hostDiff(reference, target);
            assertEquals(4, diff.getReferenceSnapshot().get(DataTypeAttribute.class).size());
            List<ChangeSet> changeSets = new DiffToChangeLog(diff, new DiffOutputControl(false, true, false, null)).generateChangeSets();
            List<Change> changes = changeSets.stream().flatMap(changeSet -> changeSet.getChanges().stream()).collect(Collectors.toList());
            assertEquals(List.of("alterCompositeTypeAttributes address [zip character varying(10) null]"), describe(changes));
            execute(target, changes.get(0).generateStatements(target));
            assertEquals(Map.of(), hostDiff(reference, target).getChangedObjects(DataTypeAttribute.class));
        } finally {
            SnapshotGeneratorFactory.getInstance().unregister(LICENSED_ENUMS);
            SnapshotGeneratorFactory.getInstance().unregister(LICENSED_COMPOSITES);
            ChangeGeneratorFactory.getInstance().unregister(LICENSED_CHANGED_ATTRIBUTES);
        }
    }

    @Test
    void renameStatementsRenameTypeAndAttribute() throws Exception {
        Database db = open("TEST_PG_URL2");
        execute(db, sql("DROP SCHEMA IF EXISTS types_a CASCADE", "CREATE SCHEMA types_a",
                "CREATE TYPE types_a.pair AS (a integer, b integer)"));
        execute(db, new RenameCompositeTypeStatement(null, "types_a", "pair", "couple"),
                new RenameCompositeTypeAttributeStatement(null, "types_a", "couple", "a", "first", "CASCADE"));
        assertEquals(List.of("couple [first integer, b integer]"), types(db, "types_a"));
    }

    private Database open(String url) throws Exception {
        Database db = DatabaseFactory.getInstance().openDatabase(Cli.env(url), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"), null, RESOURCES);
        opened.add(db);
        return db;
    }

    /** Parses changelogs/types.yaml with the host's parser and runs each change's SQL (the update's part). */
    private static List<ChangeSet> update(Database db) throws Exception {
        execute(db, sql("DROP SCHEMA IF EXISTS types_a CASCADE", "DROP SCHEMA IF EXISTS types_b CASCADE",
                "CREATE SCHEMA types_a", "CREATE SCHEMA types_b"));
        String file = "changelogs/types.yaml";
        DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(file, RESOURCES)
                .parse(file, new ChangeLogParameters(db), RESOURCES);
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            for (Change change : changeSet.getChanges()) {
                execute(db, change.generateStatements(db));
            }
        }
        return new ArrayList<>(changeLog.getChangeSets());
    }

    /** Writes the changes as an XML changelog (which names the extension's schema) and parses it back. */
    private static List<Change> writeAndParse(List<Change> changes, Database db) throws Exception {
        ChangeSet changeSet = new ChangeSet("diff", "tester", false, false, "types-diff.xml", null, null, null);
        changes.forEach(changeSet::addChange);
        Path dir = Files.createTempDirectory("types");
        try (OutputStream out = Files.newOutputStream(dir.resolve("types-diff.xml"))) {
            new XMLChangeLogSerializer().write(List.of(changeSet), out);
        }
        DirectoryResourceAccessor files = new DirectoryResourceAccessor(dir.toFile());
        return ChangeLogParserFactory.getInstance().getParser("types-diff.xml", files)
                .parse("types-diff.xml", new ChangeLogParameters(db), files).getChangeSets().get(0).getChanges();
    }

    private static SqlStatement[] sql(String... sql) {
        return java.util.Arrays.stream(sql).map(RawSqlStatement::new).toArray(SqlStatement[]::new);
    }

    private static void execute(Database db, SqlStatement... statements) throws Exception {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", db);
        for (SqlStatement statement : statements) {
            executor.execute(statement);
        }
        db.commit();
    }

    /** The enum and composite types of a schema, read by the two snapshot generators. */
    private static List<DatabaseObject> snapshot(Database db, String schemaName) throws Exception {
        Schema schema = new Schema((String) null, schemaName);
        EmptyDatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(db);
        new EnumTypeSnapshotGenerator().addTo(schema, snapshot);
        new CompositeTypeSnapshotGenerator().addTo(schema, snapshot);
        List<DatabaseObject> types = new ArrayList<>(schema.getDatabaseObjects(EnumType.class));
        types.addAll(schema.getDatabaseObjects(CompositeType.class));
        return types;
    }

    private static List<String> types(Database db, String schemaName) throws Exception {
        return snapshot(db, schemaName).stream().map(TypesTest::describe).sorted().collect(Collectors.toList());
    }

    private static String describe(Object type) {
        if (type instanceof EnumType enumType) {
            return enumType.getName() + " " + enumType.getEnumValues();
        }
        if (type instanceof CreateCompositeTypeChange create) {
            return "createCompositeType " + create.getTypeName() + " " + attributes(create.getTypeAttributes());
        }
        if (type instanceof AlterCompositeTypeAttributesChange alter) {
            return "alterCompositeTypeAttributes " + alter.getTypeName() + " " + alter.getAlterAttributes().stream()
                    .map(a -> a.getName() + " " + a.getNewType() + " " + a.getCollation()).collect(Collectors.toList());
        }
        return ((CompositeType) type).getName() + " " + attributes(((CompositeType) type).getTypeAttributes());
    }

    private static List<String> attributes(List<DataTypeAttribute> attributes) {
        return attributes.stream()
                .map(a -> a.getName() + " " + a.getType() + (a.getCollation() == null ? "" : " " + a.getCollation()))
                .collect(Collectors.toList());
    }

    private static List<String> describe(List<Change> changes) {
        return changes.stream().map(TypesTest::describe).collect(Collectors.toList());
    }

    /**
     * The host diff's part: matches the snapshotted types with the comparators and hands the missing composite
     * types and the changed attributes to the change generators.
     */
    private static List<Change> diff(Database reference, Database target) throws Exception {
        DatabaseObjectComparatorFactory comparators = DatabaseObjectComparatorFactory.getInstance();
        CompareControl compare = new CompareControl();
        DiffOutputControl output = new DiffOutputControl(false, true, false, null);
        List<Change> changes = new ArrayList<>();
        List<DatabaseObject> targetTypes = new ArrayList<>(snapshot(target, "types_a"));
        targetTypes.addAll(snapshot(target, "types_b"));
        List<DatabaseObject> referenceTypes = new ArrayList<>(snapshot(reference, "types_a"));
        referenceTypes.addAll(snapshot(reference, "types_b"));
        for (DatabaseObject type : referenceTypes) {
            DatabaseObject match = find(type, targetTypes, compare, reference);
            if (match == null) {
                changes.addAll(List.of(new MissingCompositeTypeChangeGenerator().fixMissing(type, output, reference, target, null)));
                continue;
            }
            assertTrue(!comparators.findDifferences(type, match, reference, compare).hasDifferences(), type.getName());
            if (type instanceof CompositeType compositeType) {
                List<DatabaseObject> targetAttributes = new ArrayList<>(((CompositeType) match).getTypeAttributes());
                for (DataTypeAttribute attribute : compositeType.getTypeAttributes()) {
                    DatabaseObject other = find(attribute, targetAttributes, compare, reference);
                    ObjectDifferences differences = comparators.findDifferences(attribute, other, reference, compare);
                    if (differences.hasDifferences()) {
                        changes.addAll(List.of(new ChangedDataTypeAttributeChangeGenerator()
                                .fixChanged(attribute, differences, output, reference, target, null)));
                    }
                }
            }
        }
        return changes;
    }

    private static DatabaseObject find(DatabaseObject object, List<DatabaseObject> candidates, CompareControl compare,
                                       Database database) {
        return candidates.stream().filter(candidate -> DatabaseObjectComparatorFactory.getInstance()
                .isSameObject(object, candidate, compare.getSchemaComparisons(), database)).findFirst().orElse(null);
    }

    /** The host's full snapshot of schema types_h in both databases, with the three object types, and its diff. */
    private static DiffResult hostDiff(Database reference, Database target) throws Exception {
        CatalogAndSchema schema = new CatalogAndSchema(null, "types_h");
        List<DatabaseSnapshot> snapshots = new ArrayList<>();
        for (Database db : List.of(reference, target)) {
            SnapshotControl control = new SnapshotControl(db);
            List.of(EnumType.class, CompositeType.class, DataTypeAttribute.class).forEach(type -> control.addType(type, db));
            snapshots.add(SnapshotGeneratorFactory.getInstance().createSnapshot(schema, db, control));
        }
        return DiffGeneratorFactory.getInstance().compare(snapshots.get(0), snapshots.get(1), new CompareControl(new CompareControl.SchemaComparison[]{
                new CompareControl.SchemaComparison(schema, schema)}, snapshots.get(0).getSnapshotControl().getTypesToInclude()));
    }

    // Test-only: each answers the priority that the code right behind its generator's licence check answers.
    private static final EnumTypeSnapshotGenerator LICENSED_ENUMS = new EnumTypeSnapshotGenerator() {
        @Override
        public int getPriority(Class<? extends DatabaseObject> type, Database db) {
            return EnumType.class.isAssignableFrom(type) ? PRIORITY_DEFAULT : Schema.class.isAssignableFrom(type) ? PRIORITY_ADDITIONAL : PRIORITY_NONE;
        }
    };

    private static final CompositeTypeSnapshotGenerator LICENSED_COMPOSITES = new CompositeTypeSnapshotGenerator() {
        @Override
        public int getPriority(Class<? extends DatabaseObject> type, Database db) {
            return CompositeType.class.isAssignableFrom(type) || DataTypeAttribute.class.isAssignableFrom(type) ? PRIORITY_DEFAULT
                    : Schema.class.isAssignableFrom(type) ? PRIORITY_ADDITIONAL : PRIORITY_NONE;
        }
    };

    private static final ChangedDataTypeAttributeChangeGenerator LICENSED_CHANGED_ATTRIBUTES = new ChangedDataTypeAttributeChangeGenerator() {
        @Override
        public int getPriority(Class<? extends DatabaseObject> type, Database db) {
            return DataTypeAttribute.class.isAssignableFrom(type) ? PRIORITY_DEFAULT : PRIORITY_NONE;
        }
    };
}
