package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.diff.output.changelog.ProPrimaryKeyIndexService;
import com.dradedex.liquibase.ext.metadata.ProOracleDatabaseMetadataService;
import com.dradedex.liquibase.ext.sqlgenerator.ProUsingIndexClauseService;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.IndexExpressionService;
import liquibase.snapshot.IndexWhereClauseService;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.VirtualColumnExpressionService;
import liquibase.snapshot.jvm.ForeignKeyValidateService;
import liquibase.snapshot.jvm.IndexEnrichmentService;
import liquibase.snapshot.jvm.IndexTypeService;
import liquibase.snapshot.jvm.PostgresDefaultValueService;
import liquibase.snapshot.jvm.StandardColumnAutoIncrementService;
import liquibase.snapshot.jvm.StandardColumnDataTypeService;
import liquibase.sqlgenerator.core.UsingIndexClauseService;
import liquibase.statement.DatabaseFunction;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The snapshot enrichment services that liquibase-core 4.33.0 never calls. Each test does the host's part: it finds the
 * service where the host would (the service lookup; unlicensed its priority is -1), reads the metadata rows as the
 * host's snapshot reads them, and calls the service method right behind the licence check.
 */
class EnrichmentServicesTest {

    @AfterEach
    void close() throws Exception {
        SnapshotDiffTestSupport.closeAll();
    }


    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, Class<? extends T> implementation, Database database) throws Exception {
        T found = Scope.getCurrentScope().getServiceLocator().findInstances(type).stream()
                .filter(implementation::isInstance).findFirst().orElseThrow();
        assertEquals(-1, (int) type.getMethod("getPriority", Database.class).invoke(found, database), "unlicensed");
        return found;
    }

    private static List<CachedRow> rows(Database database, String table, String kind) throws Exception {
        JdbcDatabaseSnapshot snapshot = (JdbcDatabaseSnapshot) SnapshotDiffTestSupport.snapshot(database);
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = snapshot.getMetaDataFromCache();
        String schema = database.getDefaultSchemaName();
        return "index".equals(kind) ? metaData.getIndexInfo(null, schema, table, null)
                : metaData.getColumns(null, schema, table, null);
    }

    @Test
    void postgresIndexes() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        SnapshotDiffTestSupport.exec(pg, "DROP TABLE IF EXISTS enr_idx",
                "CREATE TABLE enr_idx (id int, name varchar(20), active boolean)",
                "CREATE UNIQUE INDEX enr_active ON enr_idx (id) WHERE active",
                "CREATE INDEX enr_named ON enr_idx USING hash (name) WHERE name IS NOT NULL",
                "CREATE INDEX enr_lower ON enr_idx (lower(name), id DESC)");
        DatabaseSnapshot snapshot = SnapshotDiffTestSupport.snapshot(pg);
        List<Index> indexes = new ArrayList<>(snapshot.get(new Table(null, "public", "enr_idx")).getIndexes());
        service(IndexWhereClauseService.class, ProPostgresIndexWhereClauseService.class, pg).enrichIndexes(indexes, pg, snapshot);
        Map<String, String> where = new HashMap<>();
        indexes.forEach(i -> where.put(i.getName(), i.getAttribute("where", String.class)));
        assertEquals("active", where.get("enr_active"));
        assertEquals("(name IS NOT NULL)", where.get("enr_named"));
        assertNull(where.get("enr_lower"));

        IndexEnrichmentService enrichment = service(IndexEnrichmentService.class, ProIndexEnrichmentService.class, pg);
        Map<String, Index> found = new HashMap<>();
        for (CachedRow row : rows(pg, "enr_idx", "index")) {
            Index index = found.computeIfAbsent(row.getString("INDEX_NAME"),
                    name -> new Index(name).setRelation(new Table(null, "public", "enr_idx")));
            enrichment.enrichIndex(index, row, pg);
            enrichment.handleColumn(index, row.getString("COLUMN_NAME"), "D".equals(row.getString("ASC_OR_DESC")), row, pg);
        }
        enrichment.postProcessIndexes(found, pg);
        assertTrue(found.get("enr_active").isUnique());
        assertFalse(found.get("enr_named").isUnique());
        assertEquals("hash", found.get("enr_named").getUsing());
        List<Column> lower = found.get("enr_lower").getColumns();
        assertEquals("lower((name)::text)", lower.get(0).getName());
        assertTrue(lower.get(0).getComputed());
        assertTrue(lower.get(1).getDescending());
        assertNull(lower.get(1).getComputed());
    }

    @Test
    void postgresColumnsAndForeignKeys() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        SnapshotDiffTestSupport.exec(pg, "DROP TABLE IF EXISTS enr_child", "DROP TABLE IF EXISTS enr_col",
                "DROP SEQUENCE IF EXISTS enr_free_seq", "DROP DOMAIN IF EXISTS enr_pos",
                "CREATE DOMAIN enr_pos AS int CHECK (VALUE > 0)", "CREATE SEQUENCE enr_free_seq",
                "CREATE TABLE enr_col (id serial PRIMARY KEY, other int DEFAULT nextval('enr_free_seq'), "
                        + "created timestamp DEFAULT now(), label varchar(10) DEFAULT 'x', tags text[], amount enr_pos)",
                "CREATE TABLE enr_child (id int, a int, b int)",
                "ALTER TABLE enr_child ADD CONSTRAINT enr_fk_valid FOREIGN KEY (a) REFERENCES enr_col (id)",
                "ALTER TABLE enr_child ADD CONSTRAINT enr_fk_later FOREIGN KEY (b) REFERENCES enr_col (id) NOT VALID");
        Map<String, CachedRow> columns = new HashMap<>();
        rows(pg, "enr_col", "column").forEach(row -> columns.put(row.getString("COLUMN_NAME"), row));

        StandardColumnAutoIncrementService autoIncrement =
                service(StandardColumnAutoIncrementService.class, ProColumnAutoIncrementService.class, pg);
        Column owned = autoIncrement.enableColumnAutoIncrementIfAvailable(new Column("id"), pg, columns.get("id"),
                null, "public", "enr_col", "id");
        Column free = new Column("other");
        free.setAutoIncrementInformation(new Column.AutoIncrementInformation());
        free = autoIncrement.enableColumnAutoIncrementIfAvailable(free, pg, columns.get("other"), null, "public", "enr_col", "other");
        assertNotNull(owned.getAutoIncrementInformation(), "serial: its sequence is owned by the column");
        assertNull(free.getAutoIncrementInformation(), "nextval of a sequence the column does not own");

        PostgresDefaultValueService defaults = service(PostgresDefaultValueService.class, ProPostgresDefaultValueService.class, pg);
        assertInstanceOf(DatabaseFunction.class, defaults.processDefaultValue(columns.get("created").get("COLUMN_DEF")));
        assertEquals("'x'::character varying", defaults.processDefaultValue(columns.get("label").get("COLUMN_DEF")));

        StandardColumnDataTypeService types = service(StandardColumnDataTypeService.class, ProColumnDataTypeService.class, pg);
        assertTrue(types.isDataTypeNotModifiable(columns.get("tags").getString("TYPE_NAME") + "[]", pg));
        assertTrue(types.isDataTypeNotModifiable(columns.get("amount").getString("TYPE_NAME"), pg));
        assertFalse(types.isDataTypeNotModifiable(columns.get("label").getString("TYPE_NAME"), pg));

        ForeignKeyValidateService validate = service(ForeignKeyValidateService.class, ProForeignKeyValidateService.class, pg);
        Map<String, Boolean> shouldValidate = new HashMap<>();
        for (ForeignKey fk : SnapshotDiffTestSupport.snapshot(pg).get(new Table(null, "public", "enr_child")).getOutgoingForeignKeys()) {
            validate.setValidateStatus(pg, fk, null);
            shouldValidate.put(fk.getName(), fk.shouldValidate());
        }
        assertEquals(Map.of("enr_fk_valid", true, "enr_fk_later", false), shouldValidate);
    }

    /** PostgreSQL names a foreign key per table: two tables of a schema may each have one of the same name. */
    @Test
    void postgresForeignKeyStatusIsItsOwnTables() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        SnapshotDiffTestSupport.exec(pg, "DROP TABLE IF EXISTS enr_fk_a, enr_fk_b, enr_fk_parent",
                "CREATE TABLE enr_fk_parent (id int PRIMARY KEY)", "CREATE TABLE enr_fk_a (p int)", "CREATE TABLE enr_fk_b (p int)",
                "ALTER TABLE enr_fk_a ADD CONSTRAINT enr_fk_same FOREIGN KEY (p) REFERENCES enr_fk_parent (id) NOT VALID",
                "ALTER TABLE enr_fk_b ADD CONSTRAINT enr_fk_same FOREIGN KEY (p) REFERENCES enr_fk_parent (id)");
        ForeignKeyValidateService validate = service(ForeignKeyValidateService.class, ProForeignKeyValidateService.class, pg);
        DatabaseSnapshot snapshot = SnapshotDiffTestSupport.snapshot(pg);
        Map<String, Boolean> shouldValidate = new HashMap<>();
        for (String table : List.of("enr_fk_a", "enr_fk_b")) {
            ForeignKey fk = snapshot.get(new Table(null, "public", table)).getOutgoingForeignKeys().get(0);
            validate.setValidateStatus(pg, fk, null);
            shouldValidate.put(table, fk.shouldValidate());
        }
        assertEquals(Map.of("enr_fk_a", false, "enr_fk_b", true), shouldValidate);
    }

    @Test
    void mariadbIndexTypesAndPrimaryKeyIndex() throws Exception {
        Database maria = SnapshotDiffTestSupport.open("MARIADB", false);
        SnapshotDiffTestSupport.exec(maria, "DROP TABLE IF EXISTS enr_text",
                "CREATE TABLE enr_text (a int, b int, body text, title varchar(40), place point NOT NULL, "
                        + "PRIMARY KEY (a, b DESC), FULLTEXT INDEX enr_body (body), FULLTEXT INDEX enr_title (title), "
                        + "SPATIAL INDEX enr_place (place), INDEX enr_plain (b, title))");
        Table table = SnapshotDiffTestSupport.snapshot(maria).get(new Table(maria.getDefaultCatalogName(), null, "enr_text"));
        IndexTypeService types = service(IndexTypeService.class, ProMySqlIndexTypeService.class, maria);
        types.enrichIndexTypes(table.getIndexes(), table, maria);
        Map<String, String> using = new HashMap<>();
        table.getIndexes().forEach(i -> using.put(i.getName(), i.getUsing()));
        assertEquals("FULLTEXT", using.get("enr_body"));
        assertEquals("FULLTEXT", using.get("enr_title"));
        assertEquals("SPATIAL", using.get("enr_place"));
        assertNull(using.get("enr_plain"));
        assertEquals("FULLTEXT", types.getCreateIndexTypeKeyword("fulltext", maria));
        assertNull(types.getCreateIndexTypeKeyword("BTREE", maria));

        ProPrimaryKeyIndexService primaryKeys = (ProPrimaryKeyIndexService)
                service(liquibase.diff.output.changelog.PrimaryKeyIndexService.class, ProPrimaryKeyIndexService.class, maria);
        PrimaryKey pk = table.getPrimaryKey();
        assertEquals("a, b DESC", primaryKeys.buildPrimaryKeyColumnNames(pk, maria));
        assertTrue(primaryKeys.shouldSkipMissingIndex(new Index("PRIMARY"), maria));
        assertFalse(primaryKeys.shouldSkipMissingIndex(new Index("enr_plain"), maria));
    }

    /** Oracle can't be had here: its services are shown on the expressions that Oracle's metadata holds. */
    @Test
    void oracleExpressionsLoseTheDefaultSchema() throws Exception {
        OracleDatabase oracle = new OracleDatabase();
        oracle.setDefaultSchemaName("APP");
        IndexExpressionService indexExpressions = service(IndexExpressionService.class, ProIndexExpressionService.class, oracle);
        assertEquals("\"UPPER_NAME\"(\"NAME\")", indexExpressions.processExpression("\"APP\".\"UPPER_NAME\"(\"NAME\")", oracle));
        assertEquals("\"OTHER\".\"F\"(\"NAME\")", indexExpressions.processExpression("\"OTHER\".\"F\"(\"NAME\")", oracle));
        VirtualColumnExpressionService virtualColumns =
                service(VirtualColumnExpressionService.class, ProVirtualColumnExpressionService.class, oracle);
        assertEquals("\"CODES\"(\"A\") + \"OTHER\".\"B\"", virtualColumns.processExpression("\"app\".\"CODES\"(\"A\") + \"OTHER\".\"B\"", oracle));
        UsingIndexClauseService usingIndex = service(UsingIndexClauseService.class, ProUsingIndexClauseService.class, oracle);
        assertEquals("PK_T", usingIndex.escapeIndexName(oracle, null, "APP", "PK_T"));
        assertEquals("OTHER.PK_T", usingIndex.escapeIndexName(oracle, null, "OTHER", "PK_T"));
    }

    /** The Oracle metadata service's queries that are not Oracle's own, run on PostgreSQL's catalog. */
    @Test
    void metadataServiceStreamsRows() throws Exception {
        Database pg = SnapshotDiffTestSupport.open("PG", false);
        SnapshotDiffTestSupport.exec(pg, "DROP TABLE IF EXISTS enr_meta", "CREATE TABLE enr_meta (id int, label char(6))");
        DatabaseMetadataService metadata = service(DatabaseMetadataService.class, ProOracleDatabaseMetadataService.class, pg);
        List<CachedRow> columns = metadata.getColumns("SELECT column_name AS \"COLUMN_NAME\", data_type || '  ' AS \"TYPE_NAME\" "
                + "FROM information_schema.columns WHERE table_name = 'enr_meta' ORDER BY ordinal_position", pg);
        assertEquals(List.of("id", "label"), columns.stream().map(r -> r.getString("COLUMN_NAME")).toList());
        assertEquals("character", columns.get(1).getString("TYPE_NAME"), "string values are trimmed");
        List<Map<String, ?>> rows = metadata.executeQuery("SELECT count(*) AS n FROM information_schema.columns "
                + "WHERE table_name = ? AND column_name = ?", List.of("enr_meta", "label"), pg);
        assertEquals(1L, ((Number) rows.get(0).get("N")).longValue());
    }
}
