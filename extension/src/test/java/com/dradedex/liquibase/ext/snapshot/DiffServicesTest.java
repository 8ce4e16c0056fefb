package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.diff.FormattedChangeObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabase;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabases;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.diff.FormattedDiffObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffSerializer;
import com.dradedex.liquibase.ext.diff.FormattedDifference;
import com.dradedex.liquibase.ext.test.Cli;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.database.Database;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiffServicesTest {

    @AfterEach
    void close() throws Exception {
        SnapshotDiffTestSupport.closeAll();
    }


    private static final String[] PG_TABLES = {
            "CREATE TABLE cmp_t (id int PRIMARY KEY, a int, b int GENERATED ALWAYS AS (a * 2) STORED, name varchar(20))",
            "CREATE INDEX cmp_lower ON cmp_t (lower(name))"};

    /** diff through the CLI behind the command gate: computed columns compare through ProColumnComparator. */
    @Test
    void diffOfSchemasWithComputedColumns() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        Database pg2 = SnapshotDiffTestSupport.open("PG", true);
        SnapshotDiffTestSupport.exec(pg, "DROP TABLE IF EXISTS cmp_t");
        SnapshotDiffTestSupport.exec(pg, PG_TABLES);
        SnapshotDiffTestSupport.exec(pg2, "DROP TABLE IF EXISTS cmp_t",
                "CREATE TABLE cmp_t (id int PRIMARY KEY, a int, b int GENERATED ALWAYS AS (a * 3) STORED, name varchar(20), c int)",
                "CREATE INDEX cmp_lower ON cmp_t (lower(name))");
        Cli diff = Cli.run(Cli.db("PG"), "diff", "--reference-url=" + Cli.env("TEST_PG_URL2"),
                "--reference-username=" + Cli.env("TEST_PG_USER"), "--reference-password=" + Cli.env("TEST_PG_PASSWORD"));
        assertEquals(0, diff.exitCode, diff.output);
        assertTrue(diff.output.contains("public.cmp_t.c"), diff.output);
        assertTrue(diff.output.matches("(?s).*public\\.cmp_t\\.b\\s+defaultValue changed from 'GENERATED ALWAYS AS \\(a \\* 3\\) STORED'.*"), diff.output);
        assertTrue(diff.output.contains("Changed Index(s): NONE"), diff.output);

        Database maria = SnapshotDiffTestSupport.open("MARIADB", false);
        Database maria2 = SnapshotDiffTestSupport.open("MARIADB", true);
        SnapshotDiffTestSupport.exec(maria, "DROP TABLE IF EXISTS cmp_t", "CREATE TABLE cmp_t (id int PRIMARY KEY, a int, b int AS (a * 2) VIRTUAL)");
        SnapshotDiffTestSupport.exec(maria2, "DROP TABLE IF EXISTS cmp_t", "CREATE TABLE cmp_t (id int PRIMARY KEY, a int, b int AS (a * 2) VIRTUAL, c int)");
        Cli mariaDiff = Cli.run(Cli.db("MARIADB"), "diff", "--reference-url=" + Cli.env("TEST_MARIADB_URL2"),
                "--reference-username=" + Cli.env("TEST_MARIADB_USER"), "--reference-password=" + Cli.env("TEST_MARIADB_PASSWORD"));
        assertEquals(0, mariaDiff.exitCode, mariaDiff.output);
        assertTrue(mariaDiff.output.matches("(?s).*Missing Column\\(s\\): [^:]*\\.cmp_t\\.c\\s.*Changed Column\\(s\\): NONE.*"), mariaDiff.output);

        // what the comparator adds to the host's: computed columns match by name alone, a missing relation is no difference
        Column withTable = new Column().setName("lower(name)", true).setRelation(new Table(null, "public", "cmp_t"));
        Column bare = new Column().setName("LOWER(name)", true);
        DatabaseObjectComparatorFactory comparators = DatabaseObjectComparatorFactory.getInstance();
        assertTrue(comparators.isSameObject(withTable, bare, null, pg));
        assertFalse(comparators.findDifferences(withTable, bare, pg, new CompareControl()).isDifferent("relation"));
    }

    /** The formatted diff model of two schemas that differ, written as JSON by its serializer. */
    @Test
    void formattedDiffModelWrittenAsJson() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        Database pg2 = SnapshotDiffTestSupport.open("PG", true);
        SnapshotDiffTestSupport.exec(pg, "DROP TABLE IF EXISTS fmt_t", "CREATE TABLE fmt_t (id int, name varchar(20))");
        SnapshotDiffTestSupport.exec(pg2, "DROP TABLE IF EXISTS fmt_t", "CREATE TABLE fmt_t (id int, name varchar(40), extra int)");
        DiffResult diff = DiffGeneratorFactory.getInstance().compare(pg2, pg, new CompareControl());

        FormattedDiffModel model = new FormattedDiffModel();
        model.created = "today";
        model.databases = new FormattedDiffDatabases();
        model.databases.reference = database(pg2);
        model.databases.target = database(pg);
        for (Column missing : diff.getMissingObjects(Column.class)) {
            if (missing.getRelation().getName().equals("fmt_t")) {
                model.missingObjects.add(new FormattedDiffObject(missing, "missingObject"));
            }
        }
        for (Map.Entry<? extends DatabaseObject, ObjectDifferences> changed : diff.getChangedObjects(Column.class).entrySet()) {
            if (!((Column) changed.getKey()).getRelation().getName().equals("fmt_t")) {
                continue;
            }
            FormattedChangeObject change = new FormattedChangeObject(new FormattedDiffObject(changed.getKey(), ""));
            changed.getValue().getDifferences().forEach(d -> change.differences.add(FormattedDifference.fromDifference(d)));
            model.changedObjects.add(change);
        }
        // written as InternalFormattedDiffCommandStep.serialize writes it: the serializer, then the type tags stripped
        String json = new FormattedDiffSerializer().serialize(model, true).replaceAll("!!com.dradedex.liquibase.[^\\s]+ (.*)", "$1");

        JsonNode root = new ObjectMapper().readTree(json).get("diff");
        assertEquals(List.of("diffFormat", "created", "databases", "missingObjects", "changedObjects"),
                iterableToList(root.fieldNames()), json);
        assertEquals(pg.getConnection().getURL(), root.at("/databases/target/url").asText(), json);
        assertTrue(json.matches("(?s).*\"missingObject\": \\{\\s*\"name\": \"extra\",\\s*\"type\": \"column\",\\s*\"relationName\": \"fmt_t\".*"), json);
        JsonNode difference = root.at("/changedObjects/0/changedObject/differences/0/difference");
        assertEquals("type", difference.get("field").asText(), json);
        assertEquals(40, difference.at("/referenceValue/columnSize").asInt(), json);
        assertEquals(20, difference.at("/comparedValue/columnSize").asInt(), json);
    }

    private static FormattedDiffDatabase database(Database database) throws Exception {
        FormattedDiffDatabase formatted = new FormattedDiffDatabase();
        formatted.name = database.getDatabaseProductName();
        formatted.majorVersion = String.valueOf(database.getDatabaseMajorVersion());
        formatted.minorVersion = String.valueOf(database.getDatabaseMinorVersion());
        formatted.url = database.getConnection().getURL();
        return formatted;
    }

    private static List<String> iterableToList(java.util.Iterator<String> names) {
        List<String> list = new java.util.ArrayList<>();
        names.forEachRemaining(list::add);
        return list;
    }
}
