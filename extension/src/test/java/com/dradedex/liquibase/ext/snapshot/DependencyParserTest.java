package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.diff.output.changelog.DatabaseDependencyParser;
import liquibase.diff.output.changelog.Db2DatabaseDependencyParser;
import liquibase.diff.output.changelog.MysqlDatabaseDependencyParser;
import liquibase.diff.output.changelog.PostgresDatabaseDependencyParser;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The PostgreSQL dependency parser orders a generated changelog. Its supports() is false without a licence, so the
 * test does the host's part of DiffToChangeLog's sorting: snapshots in the scope, the parser fills the host's graph,
 * the graph gives the order.
 */
class DependencyParserTest {

    @AfterEach
    void close() throws Exception {
        SnapshotDiffTestSupport.closeAll();
    }


    @Test
    void postgresViewsAndFunctionsComeAfterWhatTheyUse() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        SnapshotDiffTestSupport.exec(pg, "DROP VIEW IF EXISTS dep_v3, dep_v2, dep_v1", "DROP TABLE IF EXISTS dep_t",
                "DROP FUNCTION IF EXISTS dep_top(int), dep_base(int)",
                "CREATE FUNCTION dep_base(i int) RETURNS int AS 'SELECT i + 1' LANGUAGE sql",
                "CREATE FUNCTION dep_top(i int) RETURNS int AS 'SELECT dep_base(i) * 2' LANGUAGE sql",
                "CREATE TABLE dep_t (id int PRIMARY KEY, n int DEFAULT dep_top(1))",
                "CREATE VIEW dep_v1 AS SELECT id FROM dep_t",
                "CREATE VIEW dep_v2 AS SELECT v.id FROM dep_v1 v",
                "CREATE VIEW dep_v3 AS SELECT id FROM dep_v2");
        DatabaseSnapshot snapshot = SnapshotDiffTestSupport.snapshot(pg);
        // liquibase-core 4.33.0 does not snapshot PostgreSQL functions: add them as a stored-logic snapshot would
        DatabaseObjectCollection objects = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("objects");
        for (String name : List.of("dep_base", "dep_top")) {
            objects.add(new Function().setName(name).setSchema(new Schema(pg.getDefaultCatalogName(), "public"))
                    .setBody(SnapshotDiffTestSupport.query(pg, "SELECT pg_get_functiondef(?::regproc)", name)));
        }

        PostgresDatabaseDependencyParser parser = new PostgresDatabaseDependencyParser();
        assertFalse(parser.supports(pg), "unlicensed: the parser declines");
        List<String> order = new ArrayList<>();
        DependencyUtil.DependencyGraph<String> graph = new DependencyUtil.DependencyGraph<>(order::add);
        List<String> schemas = List.of("public");
        Scope.child(Map.of("referenceSnapshot", snapshot, "comparisonSnapshot", snapshot), () -> {
            parser.addViewDependencies(graph, schemas);
            parser.addStoredProcedureDependencies(graph, schemas);
            parser.calculateDependencyLevels(graph, schemas);
        });
        graph.computeDependencies();

        assertTrue(order.indexOf("public.dep_v1") < order.indexOf("public.dep_v2"), order.toString());
        assertTrue(order.indexOf("public.dep_v2") < order.indexOf("public.dep_v3"), order.toString());
        assertTrue(order.indexOf("public.dep_base") < order.indexOf("public.dep_top"), order.toString());
        assertTrue(order.indexOf("public.dep_top") < order.indexOf("public.dep_t"), order.toString());

        View v1 = snapshot.get(new View(null, "public", "dep_v1"));
        View v3 = snapshot.get(new View(null, "public", "dep_v3"));
        assertEquals(2, v3.getAttribute("viewDependencyLevel", Integer.class));
        assertTrue(parser.getTypeRank(v1) < parser.getTypeRank(v3));
        Table table = snapshot.get(new Table(null, "public", "dep_t"));
        assertTrue(parser.getTypeRank(table) < parser.getTypeRank(new PrimaryKey()));
        assertTrue(parser.getTypeRank(new ForeignKey()) < parser.getTypeRank(v1), "keys before views");
    }

    /** The edges that a parser adds for the views and routines of a snapshot. */
    private static Set<String> edges(DatabaseDependencyParser parser, DatabaseSnapshot snapshot, String schema) throws Exception {
        Set<String> edges = new HashSet<>();
        DependencyUtil.DependencyGraph<String> graph = new DependencyUtil.DependencyGraph<>(name -> { }) {
            @Override
            public void add(String first, String after) {
                edges.add(first + " -> " + after);
                super.add(first, after);
            }
        };
        Scope.child(Map.of("referenceSnapshot", snapshot, "comparisonSnapshot", snapshot), () -> {
            parser.addViewDependencies(graph, List.of(schema));
            parser.addStoredProcedureDependencies(graph, List.of(schema));
        });
        return edges;
    }

    /** Views and routines with upper-case letters in their names, referred to in their own case or another. */
    @Test
    void mysqlFindsReferencesWhateverTheirCase() throws Exception {
        Database maria = SnapshotDiffTestSupport.open("MARIADB", false);
        SnapshotDiffTestSupport.exec(maria, "DROP VIEW IF EXISTS Dep_V2, Dep_V1", "DROP TABLE IF EXISTS dep_t",
                "CREATE TABLE dep_t (id int)", "CREATE VIEW Dep_V1 AS SELECT id FROM dep_t",
                "CREATE VIEW Dep_V2 AS SELECT id FROM Dep_V1");
        DatabaseSnapshot snapshot = SnapshotDiffTestSupport.snapshot(maria);
        String schema = maria.getDefaultSchemaName();
        DatabaseObjectCollection objects = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("objects");
        Schema mariaSchema = snapshot.get(Schema.class).iterator().next();
        objects.add(new Function().setName("dep_Base").setSchema(mariaSchema).setBody("RETURN i + 1"));
        objects.add(new Function().setName("dep_top").setSchema(mariaSchema).setBody("RETURN DEP_BASE(i) * 2"));
        assertEquals(Set.of(schema + ".Dep_V1 -> " + schema + ".Dep_V2", schema + ".dep_Base -> " + schema + ".dep_top"),
                edges(new MysqlDatabaseDependencyParser(), snapshot, schema));
    }

    /** DB2 can't be had: its catalog keeps unquoted names in upper case, the definitions keep the text as written. */
    @Test
    void db2FindsReferencesWrittenInLowerCaseOrQualified() throws Exception {
        DB2Database db2 = new DB2Database();
        DatabaseSnapshot db2Snapshot = new EmptyDatabaseSnapshot(db2);
        DatabaseObjectCollection db2Objects = (DatabaseObjectCollection) db2Snapshot.getSerializableFieldValue("objects");
        Schema app = new Schema((String) null, "APP");
        for (String[] view : new String[][] {{"V1", "select id from t"}, {"V2", "select id from app.v1"}, {"V3", "select id from v2 x"}}) {
            View v = new View(null, "APP", view[0]);
            v.setDefinition(view[1]);
            db2Objects.add(v);
        }
        db2Objects.add(new Sequence(null, "APP", "SEQ1"));
        db2Objects.add(new Function().setName("BASE").setSchema(app).setBody("begin return 1; end"));
        db2Objects.add(new Function().setName("TOP").setSchema(app).setBody("begin call app.base; return next value for seq1; end"));
        assertEquals(Set.of("APP.V1 -> APP.V2", "APP.V2 -> APP.V3", "APP.BASE -> APP.TOP", "APP.SEQ1 -> APP.TOP"),
                edges(new Db2DatabaseDependencyParser(), db2Snapshot, "APP"));
    }
}
