/*
 * Snapshot generator that reads plain PostgreSQL composite types and their attributes with one
 * catalog query, attaching each type to the schema being snapshotted. It is registered for
 * CompositeType with Schema as its container, so the work happens in addTo when a schema is found.
 * Attributes are never queried on their own: getPriority answers for DataTypeAttribute as for
 * CompositeType, and snapshot returns attribute examples unchanged, because addTo has already
 * filled them in. Query results pass through CachedQueryUtil with a fixed key and the snapshot.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

public class CompositeTypeSnapshotGenerator extends LicenseCheckingSnapshotGenerator {
    public CompositeTypeSnapshotGenerator() {
        super(CompositeType.class, new Class[]{Schema.class});
    }
    
    /**
     * Stored in upper case; the names are lower-cased when inserted into the SQL to match the
     * names PostgreSQL stores.
     */
    private final Set<String> postgresSystemSchemas = new HashSet<>(Arrays.asList("PG_CATALOG", "INFORMATION_SCHEMA"));
    
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // EnterpriseDB, CockroachDB and any database whose short name is redshift are excluded
        // even though they are PostgresDatabase subtypes. For these, and for other databases, the
        // priority is PRIORITY_NONE.
        if (database instanceof PostgresDatabase 
                && !(database instanceof EnterpriseDBDatabase) 
                && !(database instanceof CockroachDatabase) 
                && !database.getShortName().equalsIgnoreCase("redshift")) {
            // the attributes are read with their composite type and answered as found
            return super.getPriority(DataTypeAttribute.class.isAssignableFrom(objectType) ? CompositeType.class : objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain) throws DatabaseException, InvalidExampleException {
        // Attribute examples are already complete from addTo, so they skip the chain.
        return example instanceof DataTypeAttribute ? example : super.snapshot(example, snapshot, chain);
    }
    
    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Only found schemas trigger the query; other found objects add nothing.
        if (foundObject instanceof Schema) {
            Database database = snapshot.getDatabase();
            String schemaName = ((Schema) foundObject).toCatalogAndSchema().customize(database).getSchemaName();
            if (database instanceof PostgresDatabase) {
                // relkind 'c' keeps standalone composite types and leaves out table row types.
                // attnum > 0 and NOT attisdropped skip system and dropped columns. format_type
                // gives the full type text with modifiers, such as character varying(20). A
                // collation is reported only when it is set and differs from the default collation
                // of the attribute's type; otherwise it is NULL.
                String sql = "SELECT\n" +
                        "    current_catalog AS CATALOG_NAME,\n" +
                        "    n.nspname AS SCHEMA_NAME,\n" +
                        "    t.typname AS COMPOSITE_NAME,\n" +
                        "    a.attname AS ATTRIBUTE_NAME,\n" +
                        "    format_type(a.atttypid, a.atttypmod) AS DATA_TYPE,\n" +
                        "    CASE WHEN a.attcollation <> 0 AND a.attcollation <> ct.typcollation\n" +
                        "         THEN c.collname ELSE NULL END AS COLLATION,\n" +
                        "    a.attnum AS ATTRIBUTE_POSITION\n" +
                        "FROM pg_type t\n" +
                        "JOIN pg_namespace n ON t.typnamespace = n.oid\n" +
                        "JOIN pg_class cl ON cl.oid = t.typrelid AND cl.relkind = 'c'\n" +
                        "JOIN pg_attribute a ON a.attrelid = t.typrelid AND a.attnum > 0 AND NOT a.attisdropped\n" +
                        "LEFT JOIN pg_type ct ON ct.oid = a.atttypid\n" +
                        "LEFT JOIN pg_collation c ON c.oid = a.attcollation\n" +
                        "WHERE t.typtype = 'c'\n";
                // A null schema name adds no schema filter, so every non-system schema is read.
                if(schemaName != null) {
                    // escape quotes so the schema name stays a literal
                    sql += "  AND n.nspname = '" + schemaName.replace("'", "''") + "'\n";
                }
                // The join puts quote, comma, quote between the names, so the list reads
                // 'pg_catalog', 'information_schema' in either order.
                sql += "  AND n.nspname NOT IN ('" + StringUtil.join(postgresSystemSchemas, "', '").toLowerCase() + "')\n" +
                        "ORDER BY current_catalog, n.nspname, t.typname, a.attnum;";
                List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(false, sql, "CompositeTypeSnapshotGenerator.allRows", snapshot);
                // The ORDER BY keeps all rows of one type together in position order. A new
                // CompositeType starts whenever catalog plus schema plus type name changes from
                // the previous row.
                String previousRowFullName = null;
                CompositeType currentType = null;
                for (Map row : rs) {
                    String typeName = (String) row.get("COMPOSITE_NAME");
                    String typeCatalogName = (String) row.get("CATALOG_NAME");
                    String typeSchemaName = (String) row.get("SCHEMA_NAME");
                    String currentRowFullName = typeCatalogName + typeSchemaName + typeName;
                    // For example, rows (public, addr, street), (public, addr, city), (public, pt,
                    // x) yield type addr with two attributes and type pt with one.
                    if (previousRowFullName == null || !previousRowFullName.equals(currentRowFullName)) {
                        currentType = new CompositeType();
                        currentType
                            .setName((String)row.get("COMPOSITE_NAME"))
                            .setSchema(new Schema(typeCatalogName, typeSchemaName));
        
                        ((Schema) foundObject).addDatabaseObject(currentType);
                    }
                    DataTypeAttribute currentAttribute = new DataTypeAttribute();
                    currentAttribute.setName((String)row.get("ATTRIBUTE_NAME"));
                    currentAttribute.setType((String)row.get("DATA_TYPE"));
                    // The position is read as any Number and converted to int. This order is what
                    // the diff generator ignores when it is the only difference.
                    currentAttribute.setOrder(((Number)row.get("ATTRIBUTE_POSITION")).intValue());
                    // The collation stays unset for attributes that use their type's default
                    // collation, matching the NULL from the query.
                    if (null != row.get("COLLATION")) {
                        currentAttribute.setCollation((String)row.get("COLLATION"));
                    }
                    currentType.setTypeAttribute(currentAttribute);
                    previousRowFullName = currentRowFullName;
                }
            } else {
                // getPriority already limits this generator to PostgreSQL, so this branch runs
                // only if addTo is reached some other way.
                throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
            }
        }
    }
    
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws InvalidExampleException {
        // Types are built in addTo, so a CompositeType example is returned as it is. Any other
        // example type is rejected.
        if (example instanceof CompositeType) {
            return example;
        } else {
            throw new InvalidExampleException("Could not process found example of " + example.getObjectTypeName() + " type");
        }
    }
}
