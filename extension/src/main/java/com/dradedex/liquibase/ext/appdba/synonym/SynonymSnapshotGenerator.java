/*
 * Builds Synonym objects during a schema snapshot on Oracle, DB2 and DB2 for z/OS, SQL Server, and
 * EnterpriseDB when the Redwood check passes, and only while a pro license is valid. Liquibase
 * calls addTo for each snapshotted Schema. On Oracle, a single ALL_SYNONYMS query builds every
 * synonym and flags it "snapshotComplete". On the other databases, a per-schema catalog query is
 * read through CachedQueryUtil. snapshotObject then resolves each synonym with a single-row
 * lookup, but returns flagged Oracle synonyms unchanged after clearing the flag, while
 * isSystemObject drops Oracle synonyms that point into system schemas.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;
import com.dradedex.liquibase.ext.util.SnapshotQueryUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

/**
 * Registered for the Synonym type with Schema as its parent type, so synonyms are discovered
 * through addTo whenever a Schema is snapshotted rather than listed on their own.
 */
public class SynonymSnapshotGenerator extends LicenseCheckingSnapshotGenerator {
    /**
     * Attribute key under which snapshotObject stores a SQL Server synonym's target database name,
     * taken from the third part of BASE_OBJECT_NAME or from the synonym's catalog when that part
     * is absent.
     */
    public static final String ACTUAL_OBJECT_CATALOG_NAME = "_actualObjectCatalogName";

    public SynonymSnapshotGenerator() {
        super(Synonym.class, new Class[]{
                Schema.class,
        });
    }

    private final Pattern MSSQL_NAME_AND_SCHEMA_PATTERN = Pattern.compile("\\[(.*)\\]\\.\\[(.*)\\]");
    private final Pattern MSSQL_NAME_ONLY_PATTERN = Pattern.compile("\\[([^\\[\\]]*)\\]");

    /**
     * Upper-case Oracle schema names whose synonyms count as system objects; isSystemObject
     * upper-cases the target schema before testing membership and also matches the APEX_ and
     * FLOWS_ prefixes.
     */
    private Set<String> oracleSystemSchemas = new HashSet<>(Arrays.asList(
            "APPQOSSYS", "BI", "CTXSYS", "DBMS_PRIVILEGE_CAPTURE", "DBSNMP",
            "DIP", "DMSYS", "DVSYS", "EXFSYS", "FLOWS_FILES", "LBACSYS",
            "MDDATA", "MDSYS", "MGMT_VIEW", "ODM", "ODM_MTR", "OLAPSYS",
            "ORACLE_OCM", "ORDDATA", "ORDSYS", "OUTLN", "SYS", "SYSMAN",
            "SYSTEM", "WMSYS", "XDB"));

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {

        // The license test comes before any database test, so without a pro license this generator
        // never competes, whatever the database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        // Because && binds tighter than ||, the Redwood check applies only to EnterpriseDB;
        // Oracle, any AbstractDb2Database and SQL Server qualify without it.
        if (!(database instanceof OracleDatabase ||
              database instanceof AbstractDb2Database ||
              database instanceof MSSQLDatabase ||
              database instanceof EnterpriseDBDatabase && SnapshotQueryUtil.isRedwoodEnabled(database))) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // addTo can be handed any found object, but synonyms are only attached to schemas.
        if (!(foundObject instanceof Schema)) {
            return;
        }
        Database database = snapshot.getDatabase();
        // Oracle leaves here, so the SQL below covers only DB2, DB2 for z/OS, SQL Server and
        // EnterpriseDB.
        if (database instanceof OracleDatabase) {
            // Special optimized Oracle path - load ALL synonyms in one query
            loadAllOracleSynonyms(database, (Schema) foundObject, snapshot);
            return;
        }
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // Owner is the schema name after customize(database); this value is spliced into each
        // WHERE clause below.
        String owner = ((Schema) foundObject).toCatalogAndSchema().customize(database).getSchemaName();

        String querySql;
        // DB2Database is tested before Db2zDatabase. The query also returns SYSPUBLIC rows, so
        // public synonyms come back with every schema, and decode turns the type codes 'A', 'q'
        // and 'u' into TABLE, SEQUENCE and MODULE.
        if (database instanceof DB2Database) {
            querySql = "select a.TABSCHEMA AS SYNONYM_SCHEMA_NAME, a.TABNAME as SYNONYM_NAME, " +
                    "a.BASE_TABNAME as OBJECT_NAME, a.TABSCHEMA AS OBJECT_SCHEMA_NAME, " +
                    "decode(a.type, 'A', 'TABLE', 'q', 'SEQUENCE', 'u', 'MODULE') as OBJECT_TYPE " +
                    "from syscat.tables a where a.type in ('A', 'q', 'u') and (a.TABSCHEMA='" + owner + "' OR a.TABSCHEMA='SYSPUBLIC') " +
                    "and (a.OWNER != 'SYSIBM' OR a.OWNER IS NULL)";
        } else if (database instanceof Db2zDatabase) {
            // The z/OS query returns no OBJECT_TYPE or SYSPUBLIC rows, so objectType stays null
            // and every synonym it finds is private.
            querySql = "SELECT CREATOR AS SYNONYM_SCHEMA_NAME, NAME AS SYNONYM_NAME, " +
                    "TBNAME AS OBJECT_NAME, TBCREATOR AS OBJECT_SCHEMA_NAME " +
                    "FROM SYSIBM.SYSTABLES " +
                    "WHERE CREATOR ='" + owner + "'" +
                    "AND TYPE='A'";
        } else if (database instanceof MSSQLDatabase) {
            // PARSENAME splits the dotted BASE_OBJECT_NAME from the right: for [db].[dbo].[T] part
            // 1 is T, part 2 dbo and part 3 db; parts that are absent come back NULL.
            querySql = "SELECT NULL AS SYNONYM_CATALOG_NAME, SCHEMA_NAME(SCHEMA_ID) as SYNONYM_SCHEMA_NAME, name as SYNONYM_NAME, " +
                    "NULL AS OBJECT_CATALOG_NAME, NULL AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,1) AS OBJECT_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,2) AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,3) AS OBJECT_CATALOG_NAME " +
                    "FROM sys.synonyms " +
                    "WHERE SCHEMA_NAME(SCHEMA_ID)='" + owner + "' AND IS_MS_SHIPPED='false'";
        } else if (database instanceof EnterpriseDBDatabase) {
            // The shared EnterpriseDB query ends with the schema filter and a trailing space, so
            // this OR clause also adds public synonyms.
            querySql = getEnterpriseDBSql(owner) + "OR SCHEMA_NAME='PUBLIC'";
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
        }
        // Rows are fetched through CachedQueryUtil under the key
        // "SynonymSnapshotGenerator.allRows" and then mapped one by one into Synonym objects.
        List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(false, querySql, "SynonymSnapshotGenerator.allRows", snapshot);

        for (Map<String, ?> row : rs) {
            String synonymSchema = (String) row.get("SYNONYM_SCHEMA_NAME");
            boolean isPrivate;
            // SQL Server rows are always private. Elsewhere a PUBLIC or SYSPUBLIC owner makes the
            // synonym public with a null schema; for example, a DB2 row owned by SYSPUBLIC gives
            // isPrivate=false and schema null.
            if (!(database instanceof MSSQLDatabase) && (synonymSchema.equals("PUBLIC") || synonymSchema.equals("SYSPUBLIC"))) {
                isPrivate = false;
                synonymSchema = null;
            } else {
                isPrivate = true;
            }
            String synonymCatalog = (String) row.get("SYNONYM_CATALOG_NAME");
            Synonym synonym = new Synonym(synonymCatalog, synonymSchema, (String) row.get("SYNONYM_NAME"));

            String objectSchemaCatalog = (String) row.get("OBJECT_CATALOG_NAME");
            String objectSchema = (String) row.get("OBJECT_SCHEMA_NAME");
            // A one-part SQL Server base name such as [T] leaves catalog and schema null, so both
            // default to the synonym's own catalog and schema.
            if (database instanceof MSSQLDatabase) {
                if (objectSchemaCatalog == null) {
                    objectSchemaCatalog = synonymCatalog;
                }
                if (objectSchema == null) {
                    objectSchema = synonymSchema;
                }
            } else {
                // When only a schema is known, it doubles as the catalog; a DB2 row with
                // OBJECT_SCHEMA_NAME APP becomes setObjectSchema("APP", "APP").
                if (objectSchemaCatalog == null && objectSchema != null) {
                    objectSchemaCatalog = objectSchema;
                }
            }
            synonym.setObjectSchema(objectSchemaCatalog, objectSchema);

            synonym.setObjectName((String) row.get("OBJECT_NAME"));
            synonym.setPrivate(isPrivate);
            synonym.setObjectType((String) row.get("OBJECT_TYPE"));
            // The same filter as the Oracle path; as written, isSystemObject returns false for
            // every database that reaches this loop.
            if (!isSystemObject(synonym, database)) {
                ((Schema) foundObject).addDatabaseObject(synonym);
            }
        }

    }

    /**
     * Only Oracle synonyms can be system objects: those pointing into a system schema,
     * named with a leading slash, or reported as system objects by the database.
     * Synonyms without an object schema are marked with the "missingSchema" attribute.
     */
    protected boolean isSystemObject(Synonym synonym, Database database) {
        if (!(database instanceof OracleDatabase)) {
            return false;
        }
        // The target schema's name is preferred and its catalog is used when the name is null. The
        // Oracle bulk load builds Schema(name, name), so either one holds TABLE_OWNER. For
        // example, a target of "sys" upper-cases to SYS and is a system object, and "apex_x"
        // matches the APEX_ prefix.
        if (synonym.getObjectSchema() != null && (synonym.getObjectSchema().getName() != null
                || synonym.getObjectSchema().getCatalogName() != null)) {
            String objectSchema;
            if (synonym.getObjectSchema().getName() != null) {
                objectSchema = synonym.getObjectSchema().getName().toUpperCase();
            } else {
                objectSchema = synonym.getObjectSchema().getCatalogName().toUpperCase();
            }
            if (oracleSystemSchemas.contains(objectSchema) || objectSchema.startsWith("APEX_")
                    || objectSchema.startsWith("FLOWS_")) {
                return true;
            }
        } else {
            // This check also has a side effect: a synonym with no target schema is tagged here,
            // and snapshotObject later copies that tag onto the synonym it returns.
            synonym.setAttribute("missingSchema", Boolean.TRUE);
        }
        // A synonym with a non-system target can still be dropped when its name starts with "/" or
        // when the database's own isSystemObject reports it.
        return synonym.getName().startsWith("/") || database.isSystemObject(synonym);
    }

    /**
     * Loads all synonyms of a schema using a single query.
     */
    private void loadAllOracleSynonyms(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        long startTime = System.currentTimeMillis();

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        String schemaName = schema.toCatalogAndSchema().customize(database).getSchemaName();

        // When this scratch value exists, the load switches to multi-schema mode. It is spliced
        // unchanged after a quoted schema name inside the IN lists, so it has to be a
        // comma-separated list of SQL literals.
        String databaseSchemaNamesString = (String) snapshot.getScratchData("DatabaseSnapshot.allCatalogsString");
        boolean allSchemas = (databaseSchemaNamesString != null);

        // Pre-cache schemas to avoid repeated lookups
        Map<String, Schema> schemaCache = new HashMap<>();
        // Seeding the cache with the current schema makes synonyms it owns resolve to this same
        // Schema instance without a snapshot lookup.
        schemaCache.put(schemaName, schema);

        String querySql = "SELECT ALL_SYNONYMS.OWNER AS SYNONYM_SCHEMA_NAME, " +
                "SYNONYM_NAME, " +
                "TABLE_OWNER AS OBJECT_SCHEMA_NAME, " +
                "TABLE_NAME AS OBJECT_NAME " +
                "FROM ALL_SYNONYMS ";

        RawParameterizedSqlStatement statement;
        if (!allSchemas) {
            // Single-schema mode keeps synonyms the schema owns plus public synonyms whose target
            // lives in it; both placeholders bind schemaName.
            querySql = querySql + "WHERE (ALL_SYNONYMS.OWNER = ? OR (ALL_SYNONYMS.OWNER = 'PUBLIC' AND ALL_SYNONYMS.TABLE_OWNER = ?))";
            statement = new RawParameterizedSqlStatement(querySql, schemaName, schemaName);
        } else {
            // Multi-schema mode widens both the owner test and the public-target test to the
            // schema plus every name in the scratch list; rows outside the current schema are
            // filtered again further down.
            querySql = querySql + "WHERE (ALL_SYNONYMS.OWNER IN ('" + schemaName + "', " + databaseSchemaNamesString + ") OR " +
                    "(ALL_SYNONYMS.OWNER = 'PUBLIC' AND ALL_SYNONYMS.TABLE_OWNER IN ('" + schemaName + "', " + databaseSchemaNamesString + ")))";
            statement = new RawParameterizedSqlStatement(querySql);
        }

        Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + querySql);

        // A one-element array serves as the counter because the row-mapper lambda can only capture
        // effectively final locals.
        final int[] totalSynonyms = {0};
        long queryStartTime = System.nanoTime();

        ((JdbcExecutor) executor).query(statement, (rs, rowNum) -> {
            try {
                totalSynonyms[0]++;
                // Progress is logged every 10,000 rows, timed from method entry; for example,
                // reaching row 20000 after 3.5 s logs "Processed 20000 synonyms ... (3.50 sec)".
                if (totalSynonyms[0] % 10000 == 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format(
                            "Processed %d synonyms for Oracle schema %s (%.2f sec)",
                            totalSynonyms[0], schemaName, elapsed / 1000.0));
                }

                String synonymSchema = rs.getString("SYNONYM_SCHEMA_NAME");
                boolean isPrivate;
                // On Oracle only the owner PUBLIC marks a public synonym.
                if ("PUBLIC".equals(synonymSchema)) {
                    isPrivate = false;
                    synonymSchema = null;
                } else {
                    isPrivate = true;
                }

                String synonymName = rs.getString("SYNONYM_NAME");
                String objectSchemaCatalog = rs.getString("OBJECT_SCHEMA_NAME");
                String objectName = rs.getString("OBJECT_NAME");

                // Resolve schemas from cache
                Schema localSchema;
                // Private synonyms are assigned to their owner's Schema, and public ones to the
                // schema being snapshotted.
                if (isPrivate && synonymSchema != null) {
                    localSchema = resolveSchema(synonymSchema, schemaCache, snapshot);
                } else {
                    localSchema = schema; // Public synonyms belong to the current schema
                }

                // Create the synonym with all necessary attributes
                Synonym synonym = new Synonym();
                synonym.setName(synonymName);
                synonym.setSchema(localSchema);
                // Resolve object schema and set it as object schema on the synonym
                Schema objectSchema = resolveSchema(objectSchemaCatalog, schemaCache, snapshot);
                synonym.setAttribute("objectSchema", objectSchema);
                synonym.setObjectName(objectName);
                synonym.setPrivate(isPrivate);
                synonym.setObjectType(null);

                // Check if we should process this synonym
                if (allSchemas && !StringUtil.trimToEmpty(synonym.getSchema().getCatalogName()).equalsIgnoreCase(schemaName)) {
                    if (isPrivate || !StringUtil.trimToEmpty(objectSchemaCatalog).equalsIgnoreCase(schemaName)) {
                        // Of synonyms outside the specified schema, only public ones pointing into it are kept.
                        return null;
                    }
                }

                if (!isSystemObject(synonym, database)) {
                    // Every kept synonym is attached to the schema passed in, even when its own
                    // Schema instance names another owner.
                    schema.addDatabaseObject(synonym);

                    // Mark as complete so snapshotObject returns it without another query
                    synonym.setAttribute("snapshotComplete", Boolean.TRUE);
                }
                return null;

            } catch (SQLException e) {
                // An SQLException wraps as unchecked, ending the whole query with the cause
                // attached.
                throw new RuntimeException("Error processing Oracle synonym row", e);
            }
        });

        long queryEndTime = System.nanoTime();
        // The nanosecond difference is integer-divided into milliseconds, so 2,499,999 ns logs as
        // 2 ms.
        Scope.getCurrentScope().getLog(getClass()).fine("Executing bulk synonym query took " + (queryEndTime - queryStartTime) / 1_000_000 + " ms");

        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "Oracle bulk synonym load completed for schema %s: %d synonyms processed in %.2f sec",
                schemaName, totalSynonyms[0], elapsed / 1000.0));
    }

    /**
     * Helper method to resolve a schema from cache or snapshot.
     */
    private Schema resolveSchema(String schemaName, Map<String, Schema> cache, DatabaseSnapshot snapshot) {
        // Each name is resolved at most once per bulk load. Schema(name, name) serves as the
        // example for snapshot.get, and when the snapshot lacks that schema the example itself is
        // cached and reused for later rows.
        return cache.computeIfAbsent(schemaName, name -> {
            // First try to get from snapshot
            Schema tempSchema = new Schema(name, name);
            Schema fromSnapshot = snapshot.get(tempSchema);
            if (fromSnapshot != null) {
                return fromSnapshot;
            }

            // If not in snapshot, just return a basic schema object
            return tempSchema;
        });
    }


    /**
     * Looks up a single synonym by its schema and name and builds a Synonym from the one row
     * found.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Database database = snapshot.getDatabase();

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        String sql;
        List<String> params = new ArrayList<>();
        String schema;
        // Private examples use their own customized schema name. Public ones use PUBLIC on Oracle
        // and EnterpriseDB, SYSPUBLIC on the DB2 family, and throw for anything else, which
        // includes a public example on SQL Server.
        if (((Synonym) example).isPrivate()) {
            schema = example.getSchema().toCatalogAndSchema().customize(database).getSchemaName();
        } else {
            if (database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase) {
                schema = "PUBLIC";
            } else if (database instanceof AbstractDb2Database) {
                schema = "SYSPUBLIC";
            } else {
                throw new UnexpectedLiquibaseException("Unknown public synonym schema for " + database.getShortName());
            }
        }
        if (database instanceof OracleDatabase) {
            // Synonyms built by the bulk load come back as they are; clearing the flag means a
            // later snapshot of the same example runs the query below.
            if (example.getAttribute("snapshotComplete", Boolean.FALSE)) {
                example.setAttribute("snapshotComplete", null);
                return example;
            }
            // TABLE_OWNER comes back as OBJECT_CATALOG_NAME with a null schema, and the schema is
            // filled from it further down only when the database reports no schema support.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, OWNER AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, TABLE_OWNER AS OBJECT_CATALOG_NAME, NULL AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME, NULL AS OBJECT_TYPE FROM ALL_SYNONYMS WHERE OWNER=? AND SYNONYM_NAME=?";
            params.add(schema);
            params.add(example.getName());
        } else if (database instanceof DB2Database) {
            // This matches exactly one DB2 name, so a public example looks under SYSPUBLIC.
            sql = "select a.TABSCHEMA AS SYNONYM_SCHEMA_NAME, a.TABNAME as SYNONYM_NAME, " +
                    "a.BASE_TABNAME as OBJECT_NAME, a.TABSCHEMA AS OBJECT_SCHEMA_NAME, " +
                    "decode(a.type, 'A', 'TABLE', 'q', 'SEQUENCE', 'u', 'MODULE') as OBJECT_TYPE " +
                    "from syscat.tables a where a.type in ('A', 'q', 'u') and (a.TABSCHEMA=?) " +
                    "and a.TABNAME=?";
            params.add(schema);
            params.add(example.getName());
        } else if (database instanceof Db2zDatabase) {
            sql = "SELECT CREATOR AS SYNONYM_SCHEMA_NAME, NAME AS SYNONYM_NAME, " +
                    "TBNAME AS OBJECT_NAME, TBCREATOR AS OBJECT_SCHEMA_NAME " +
                    "FROM SYSIBM.SYSTABLES " +
                    "WHERE CREATOR =?" +
                    " AND NAME =?" +
                    " AND TYPE='A'";
            params.add(schema);
            params.add(example.getName());
        } else if (database instanceof MSSQLDatabase) {
            // The schema is formatted into the SQL text while only the synonym name is bound,
            // which is why SQL Server adds a single parameter.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, SCHEMA_NAME(SCHEMA_ID) as SYNONYM_SCHEMA_NAME, name as SYNONYM_NAME, " +
                    "NULL AS OBJECT_CATALOG_NAME, NULL AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,1) AS OBJECT_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,2) AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,3) AS OBJECT_CATALOG_NAME " +
                    "FROM sys.synonyms " +
                    String.format("WHERE SCHEMA_NAME(SCHEMA_ID)='%s' ", schema) +
                    "AND name=? " +
                    "AND IS_MS_SHIPPED='false'";
            params.add(example.getName());
        } else if (database instanceof EnterpriseDBDatabase) {
            // The shared EnterpriseDB query filters on the schema and this clause narrows it to
            // the example's name.
            sql = getEnterpriseDBSql(schema) +
                    "AND SYNONYM_NAME=?";
            params.add(example.getName());
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
        }
        // Parameters bind in the order they were added: schema first, then name, or name alone
        // where the schema is already in the SQL text.
        List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(sql, params.toArray()));

        // No row means the synonym does not exist and null is returned; more than one row for a
        // schema and name pair raises a DatabaseException.
        if (rs.size() == 0) {
            return null;
        } else if (rs.size() > 1) {
            throw new DatabaseException("Too many rows returned for " + example);
        } else {
            Map<String, ?> row = rs.get(0);
            String synonymSchema;
            // A public example yields a schemaless synonym even though the row carries PUBLIC or
            // SYSPUBLIC as its owner.
            if (((Synonym) example).isPrivate()) {
                synonymSchema = (String) row.get("SYNONYM_SCHEMA_NAME");
            } else {
                synonymSchema = null;
            }
            String synonymName = (String) row.get("SYNONYM_NAME");

            Synonym synonym = new Synonym((String) row.get("SYNONYM_CATALOG_NAME"), synonymSchema, synonymName);
            // Every SQL Server synonym is private, whatever the example said.
            if (database instanceof MSSQLDatabase) {
                synonym.setPrivate(true);
            } else {
                synonym.setPrivate(((Synonym) example).isPrivate());
            }
            String objectName = (String) row.get("OBJECT_NAME");

            String objectSchemaCatalog = (String) row.get("OBJECT_SCHEMA_NAME");
            synonym.setObjectName(objectName);

            String catalogName = (String) row.get("OBJECT_CATALOG_NAME");
            // A one-part or two-part SQL Server base name falls back to the synonym's own catalog
            // and schema, and the resulting database name is also kept under
            // ACTUAL_OBJECT_CATALOG_NAME.
            if (database instanceof MSSQLDatabase) {
                if (catalogName == null) {
                    catalogName = (String) row.get("SYNONYM_CATALOG_NAME");
                }
                if (objectSchemaCatalog == null) {
                    objectSchemaCatalog = (String) row.get("SYNONYM_SCHEMA_NAME");
                }
                // Keep the catalog name of the target object on the synonym
                synonym.setAttribute(ACTUAL_OBJECT_CATALOG_NAME, catalogName);

            }
            // When the database reports no schema support, the catalog doubles as the schema; an
            // Oracle TABLE_OWNER of HR would give setObjectSchema("HR", "HR").
            if (! database.supportsSchemas() && (objectSchemaCatalog == null && catalogName != null)) {
                objectSchemaCatalog = catalogName;
            }
            synonym.setObjectSchema(catalogName, objectSchemaCatalog);

            // trimToNull turns a blank type into null; the z/OS and EnterpriseDB queries select no
            // OBJECT_TYPE, so their synonyms get null.
            String objectType = StringUtil.trimToNull((String) row.get("OBJECT_TYPE"));
            synonym.setObjectType(objectType);

            // The tag set by isSystemObject on the example carries over to the fresh synonym.
            synonym.setAttribute("missingSchema", example.getAttribute("missingSchema", Boolean.class));

            return synonym;
        }
    }

    /**
     * Base EnterpriseDB query shared by addTo and snapshotObject. It ends with a space so callers
     * can append a clause: getEnterpriseDBSql("APP") + "AND SYNONYM_NAME=?" reads "... WHERE
     * SCHEMA_NAME='APP' AND SYNONYM_NAME=?".
     */
    private String getEnterpriseDBSql(String schema) {
        String temp = "SELECT OWNER AS SYNONYM_CATALOG_NAME, SCHEMA_NAME AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, " +
                        "TABLE_OWNER AS OBJECT_CATALOG_NAME, TABLE_SCHEMA_NAME AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME " +
                        "FROM ALL_SYNONYMS ";
        temp += String.format("WHERE SCHEMA_NAME='%s' ", schema);
        return temp;
    }
}
