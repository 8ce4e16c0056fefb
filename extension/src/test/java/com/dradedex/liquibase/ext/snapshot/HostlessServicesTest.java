package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.bodytext.BodyTextHandle;
import liquibase.Scope;
import liquibase.database.core.PostgresDatabase;
import liquibase.datatype.DataTypeDescriptionParser;
import liquibase.datatype.ParsedDataType;
import liquibase.diff.compare.core.IndexIdentityService;
import liquibase.diff.output.changelog.core.PrimaryKeyBackingIndexService;
import liquibase.snapshot.CachedRowStorage;
import liquibase.snapshot.CachedRowStorageProvider;
import liquibase.structure.BodyTextStore;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.AttributeMapProvider;
import liquibase.util.UniqueKeyGenerator;
import org.junit.jupiter.api.Test;

/**
 * Providers and diff-output services that liquibase-core 4.33.0 never looks up: each is found through the service
 * lookup as a host would find it (the highest priority), then used as the host would use it.
 */
class HostlessServicesTest {

    private static <T> T best(Class<T> type) {
        List<T> found = Scope.getCurrentScope().getServiceLocator().findInstances(type);
        assertEquals(1, found.size(), type.getName());
        return found.get(0);
    }

    @Test
    void providersKeepWhatTheyAreGiven() throws Exception {
        DataTypeDescriptionParser parser = best(DataTypeDescriptionParser.class);
        ParsedDataType varchar = parser.parse("\"varchar\"(20 , 4) {charset:utf8}");
        assertEquals("varchar", varchar.getName());
        assertArrayEquals(new String[]{"20", "4"}, varchar.getParams());
        assertArrayEquals(new String[][]{{"charset", "utf8"}}, varchar.getProperties());
        ParsedDataType identity = parser.parse("int unsigned identity");
        assertTrue(identity.isAutoIncrement());
        assertEquals("unsigned", identity.getAdditionalInfo());
        assertTrue(parser.parse("${id.type}").isPlaceholder());
        assertEquals("character varying", parser.parse("character varying(10)").getName());

        Map<String, Object> attributes = best(AttributeMapProvider.class).createAttributeMap();
        for (int i = 0; i < 40; i++) {
            attributes.put("k" + i, i);
        }
        attributes.remove("k7");
        assertEquals(39, attributes.size());
        assertEquals(39, attributes.entrySet().stream().count());
        assertEquals(21, attributes.get("k21"));
        assertNull(attributes.get("k7"));
        // "ah" and "ap" share a home slot at the table's end, so "ap" wraps to its start: removing "ah" while
        // iterating must not hand "ap" out again
        Map<String, Object> wrapped = best(AttributeMapProvider.class).createAttributeMap();
        wrapped.put("ah", 1);
        wrapped.put("ap", 2);
        List<String> seen = new ArrayList<>();
        for (Iterator<Map.Entry<String, Object>> it = wrapped.entrySet().iterator(); it.hasNext(); ) {
            String key = it.next().getKey();
            seen.add(key);
            if (key.equals("ah")) {
                it.remove();
            }
        }
        assertEquals(List.of("ap", "ah"), seen);
        assertEquals(Map.of("ap", 2), wrapped);

        CachedRowStorage row = best(CachedRowStorageProvider.class).createFromColumns(new String[]{"A", "B"}, new Object[]{1, null});
        row.set("C", "c");
        assertEquals(1, row.get("A"));
        assertTrue(row.containsColumn("B") && row.containsColumn("C") && !row.containsColumn("D"));

        UniqueKeyGenerator keys = best(UniqueKeyGenerator.class);
        assertNotEquals(keys.nextKey(), keys.nextKey());

        BodyTextStore bodies = best(BodyTextStore.class);
        StoredProcedure small = new StoredProcedure();
        StoredProcedure large = new StoredProcedure();
        String longBody = "SELECT 1;\n".repeat(1000);
        bodies.setBody(small, "SELECT 1");
        bodies.setBody(large, longBody);
        assertEquals("SELECT 1", small.getAttribute("body", Object.class));
        assertInstanceOf(BodyTextHandle.class, large.getAttribute("body", Object.class), "a long body is kept in the file store");
        assertEquals(longBody, bodies.getBody(large));
    }

    @Test
    void diffOutputServicesOnPrimaryKeysAndIndexes() {
        PostgresDatabase pg = new PostgresDatabase();
        Table table = new Table(null, "public", "t");
        PrimaryKeyBackingIndexService backing = best(PrimaryKeyBackingIndexService.class);
        assertEquals(-1, backing.getPriority(pg), "unlicensed");
        PrimaryKey renamed = new PrimaryKey("pk_t", null, "public", "t", new liquibase.structure.core.Column("id"));
        renamed.setBackingIndex(new Index("t_idx"));
        List<Index> suppressed = backing.getAdditionalIndexesToSuppress(renamed);
        assertEquals("pk_t", suppressed.get(0).getName());
        assertFalse(backing.isBackingIndexClusteredReliable(renamed));
        PrimaryKey same = new PrimaryKey("pk_t", null, "public", "t", new liquibase.structure.core.Column("id"));
        same.setBackingIndex(new Index("PK_T"));
        assertTrue(backing.getAdditionalIndexesToSuppress(same).isEmpty());
        assertTrue(backing.isBackingIndexClusteredReliable(same));

        IndexIdentityService identity = best(IndexIdentityService.class);
        assertEquals(-1, identity.getPriority(pg), "unlicensed");
        UniqueConstraint uc = new UniqueConstraint("uq_t", null, "public", "t");
        assertTrue(identity.isBackingIndexForUniqueConstraint(new Index("UQ_T").setRelation(table), uc, pg));
        assertFalse(identity.isBackingIndexForUniqueConstraint(new Index("other").setRelation(table), uc, pg));
    }
}
