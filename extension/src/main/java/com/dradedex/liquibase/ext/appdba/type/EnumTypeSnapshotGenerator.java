/*
 * Reads PostgreSQL enum types from the system catalogs while Liquibase snapshots a schema, and
 * attaches each one to that Schema as an EnumType. The generator is registered for EnumType with
 * Schema as the type it adds to. addTo runs one query ordered by schema, type and sort order, then
 * groups consecutive rows into one EnumType per type with its labels in order. snapshotObject
 * returns the example unchanged, because each EnumType is fully built in addTo.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.List;
import java.util.Map;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class EnumTypeSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    public EnumTypeSnapshotGenerator() {
        super(EnumType.class, new Class[]{liquibase.structure.core.Schema.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Databases that are not PostgreSQL get no priority, and so does a PostgresDatabase whose
        // short name is redshift.
        if (!(database instanceof PostgresDatabase) || database.getShortName().equalsIgnoreCase("redshift")) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot)
        throws DatabaseException, InvalidExampleException {

        if (foundObject instanceof liquibase.structure.core.Schema) {

            Database database = snapshot.getDatabase();
            // The schema is adjusted for this database before its name is used as a filter.
            CatalogAndSchema schema = ((Schema) foundObject).toCatalogAndSchema().customize(database);
            String schemaName = schema.getSchemaName();

            String query;
            if (database instanceof PostgresDatabase) {
                query = "SELECT\n"
                    + "    current_database() AS CATALOG_NAME,\n"
                    + "    n.nspname AS SCHEMA_NAME,\n"
                    + "    t.typname AS ENUM_NAME,\n"
                    + "    e.enumlabel AS ENUM_VALUE,\n"
                    + "    e.enumsortorder AS SORT_ORDER\n"
                    + "FROM pg_catalog.pg_type t\n"
                    + "JOIN pg_catalog.pg_enum e ON t.oid = e.enumtypid\n"
                    + "JOIN pg_catalog.pg_namespace n ON t.typnamespace = n.oid\n"
                    + "WHERE t.typtype = 'e'\n"
                    + "  AND n.nspname NOT IN ('pg_catalog', 'information_schema')\n";

                // With a null schema name the filter is left out, so enums from every schema
                // except pg_catalog and information_schema are returned.
                if (schemaName != null) {
                    query += "  AND n.nspname = '" + database.escapeStringForDatabase(schemaName) + "'\n";
                }

                // The grouping loop below depends on this order: all rows for one type must be
                // adjacent, with labels in declaration order.
                query += "ORDER BY n.nspname, t.typname, e.enumsortorder";
            } else {
                throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
            }

            // The rows come back as maps keyed by the upper-case column aliases used in the query.
            List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(false, query, "EnumTypeSnapshotGenerator.allRows", snapshot);
            String tableRowFullName = null;
            EnumType curEnum = null;

            for (Map<String, ?> row : rs) {
                String name = (String) row.get("ENUM_NAME");
                String catalog = (String) row.get("CATALOG_NAME");
                String schem = (String) row.get("SCHEMA_NAME");
                // The key is catalog, schema and name joined directly: db, public and mood give
                // "dbpublicmood". When this key changes from the previous row, a new EnumType is
                // started.
                String currentRowFullName = catalog + schem + name;
                if (tableRowFullName == null || !tableRowFullName.equals(currentRowFullName)) {
                    //when we hit a new enum type, create it and add it to the schema
                    curEnum = new EnumType();
                    curEnum.setName(name).setSchema(new Schema(catalog, schem));
                    ((Schema) foundObject).addDatabaseObject(curEnum);
                }

                String enumValue = (String) row.get("ENUM_VALUE");
                // A row without a label still creates its type but adds no value to it.
                if (enumValue != null) {
                    curEnum.addEnumValue(enumValue);
                }
                tableRowFullName = currentRowFullName;
            }
        }
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot)
        throws InvalidExampleException {
        if (example instanceof EnumType) {
            // The example was already completed in addTo, so it is returned as it is.
            return example;
        } else {
            throw new InvalidExampleException("Could not process found example of " + example.getObjectTypeName() + " type");
        }
    }
}
