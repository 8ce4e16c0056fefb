/*
 * Snapshots stored database logic such as procedures, functions and packages for the database
 * types that getPriority accepts, using each platform's catalog views. Listing a schema goes
 * through addTo: on Oracle and MSSQL a single query gathers every object's full source, groups the
 * rows by name, builds the final body and sets a liquibaseComplete flag; on other databases only
 * names are collected. snapshotObject returns flagged objects as they are and clears the flag. For
 * all other objects it runs a per-object query and joins the body rows, falling back to
 * getCLRBody, which rebuilds a CREATE … EXTERNAL NAME statement from SQL Server catalog metadata.
 * Subclasses supply the object type string and the empty result object.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageBodySnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageSnapshotGenerator;
import com.dradedex.liquibase.ext.util.SnapshotQueryUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractStoredDatabaseLogicSnapshotGenerator extends JdbcSnapshotGenerator {

    /**
     * Strips one trailing CRLF or LF from a source row before the code appends its own "\n", so
     * "BEGIN\r\n" becomes "BEGIN\n" and is not doubled.
     */
    protected static final Pattern TRAILING_NEWLINE = Pattern.compile("\\r?\\n$");
    /**
     * Column aliases that the catalog queries project; the object name, status and body columns
     * are read by label from each row.
     */
    protected static final String OBJECT_NAME_FIELD = "OBJECT_NAME";
    protected static final String STATUS_FIELD = "STATUS";
    protected static final String OBJECT_BODY_FIELD = "OBJECT_BODY";
    protected static final String OBJECT_ARG_FIELD = "OBJECT_ARG";
    protected static final String OBJECT_ARG_NO_DEFAULTS_FIELD =  "OBJECT_ARG_NO_DEFAULTS";
    protected static final String ORDER_FIELD = "ORDER";
    protected static final String TYPE_FIELD = "TYPE";

    protected static final String PARAMETER_NAME = "PARAMETER_NAME";
    protected static final String DATA_TYPE = "DATA_TYPE";
    protected static final String DTD_IDENTIFIER = "DTD_IDENTIFIER";
    protected static final String PARAMETER_MODE = "PARAMETER_MODE";
    protected static final String NUMERIC_PRECISION = "NUMERIC_PRECISION";
    protected static final String NUMERIC_SCALE = "NUMERIC_SCALE";
    protected static final String CHAR_LENGTH = "CHAR_LENGTH";


    /**
     * Trimmed values of sys.all_objects.type that getCLRBody matches to choose the CREATE keyword
     * and the shape of the statement.
     */
    private static final String CLR_TYPE_AGGREGATE_FUNCTION = "AF";
    private static final String CLR_TYPE_SCALAR_FUNCTION = "FS";
    private static final String CLR_TYPE_TABLE_VALUED_FUNCTION = "FT";
    private static final String CLR_TYPE_INLINE_TABLE_FUNCTION = "IF";
    private static final String CLR_TYPE_PROCEDURE = "PC";

    /**
     * An object of this type makes getCLRBody log a warning and return null, so the object is left
     * out of the snapshot.
     */
    private static final String MSSQL_TYPE_ENCRYPTED_PROCEDURE = "P";

    /**
     * Attribute key under which addTo stores, as a Boolean, the uses_quoted_identifier column of
     * each MSSQL object.
     */
    public static final String USES_QUOTED_IDENTIFIER = "usesQuotedIdentifier";

    private Class<? extends DatabaseObject> localDefaultFor;

    /**
     * Passes the handled type and its parent types to JdbcSnapshotGenerator; defaultFor is also
     * kept in localDefaultFor.
     */
    public AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
        this.localDefaultFor = defaultFor;
    }

    /**
     * Returns -1, meaning this generator does not apply, unless the database type is supported and
     * a pro license is valid; otherwise the base class decides the priority.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Accepts Oracle, MSSQL, MySQL, DB2, Db2z and Snowflake, plus Postgres types except
        // CockroachDatabase and a database whose short name is redshift in any letter case.
        if (!(database instanceof OracleDatabase) && !(database instanceof MSSQLDatabase) && !(database instanceof MySQLDatabase) &&
                !(database instanceof DB2Database) && !(database instanceof Db2zDatabase) &&
                !(database instanceof SnowflakeDatabase) &&
                (!(database instanceof PostgresDatabase) || (database instanceof CockroachDatabase) ||
                database.getShortName().equalsIgnoreCase("redshift"))) {
            return -1;
        }

        // Checked after the database test, so the license lookup is skipped for unsupported
        // databases.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        return super.getPriority(objectType, database);
    }

    /**
     * Filters through shouldInclude before anything else, so an excluded name returns null even
     * when addTo already built its body.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException, InvalidExampleException {
        StoredDatabaseLogic returnObject;
        Database database = databaseSnapshot.getDatabase();

        if (!shouldInclude((StoredDatabaseLogic)databaseObject, database)) {
            return null;
        }

        // addTo sets this flag on Oracle and MSSQL objects whose body it already built, so no
        // second query is made for them.
        if (databaseObject.getAttribute("liquibaseComplete", false)) {
            // Clearing the flag keeps the marker off the returned object, and a later call with
            // the same object runs the per-object query.
            databaseObject.setAttribute("liquibaseComplete", null);

            return databaseObject;
        }

        StoredDatabaseLogic storedDatabaseLogicExample = (StoredDatabaseLogic) databaseObject;
        returnObject = performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
        return returnObject;
    }

    /**
     * Runs the query from getSnapshotObjectSql and appends each row's body as one line. On Oracle
     * a row is one source line in LINE order; on MSSQL a row holds the whole definition. Name and
     * status come from the first row only. An empty result falls back to getCLRBody, and a null
     * from that makes this method return null.
     */
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String body = getSnapshotObjectSql(storedDatabaseLogicExample, database);
        StoredDatabaseLogic returnObject = null;

        Scope.getCurrentScope().getLog(this.getClass()).fine("Executing SQL for " + getObjectType(database) + " snapshot: " + body);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        StringBuilder bodyBuilder = new StringBuilder();
        // Single-element arrays give the row lambda mutable slots, because a lambda can only
        // capture effectively final locals.
        final String[] name = {null};
        final Boolean[] valid = {null};
        final int[] rowCount = {0};
        final long startTime = System.currentTimeMillis();
        final String objectName = storedDatabaseLogicExample.getName();
        final String schemaName = storedDatabaseLogicExample.getSchema() != null ? storedDatabaseLogicExample.getSchema().getName() : "unknown";
        
        Scope.getCurrentScope().getLog(this.getClass()).fine("Starting snapshot for " + getObjectType(database) + " " + schemaName + "." + objectName);

        SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement(body), rs -> {
            try {
                rowCount[0]++;
                // The first row wins; later rows of the same object repeat the name, so they are
                // not read again.
                if (name[0] == null) {
                    name[0] = rs.getString(OBJECT_NAME_FIELD);
                }
                if (valid[0] == null) {
                    // Valid only when STATUS is exactly "VALID"; the MSSQL query always emits that
                    // constant.
                    valid[0] = "VALID".equals(rs.getString(STATUS_FIELD));
                }

                String s;
                // A row with a null body still counts and still supplies name and status; the
                // outer join gives a null body when no source row matches.
                if ((s = rs.getString(OBJECT_BODY_FIELD)) == null) {
                    return;
                }

                // Example: rows "PROCEDURE p\n" and "BEGIN" yield "PROCEDURE p\nBEGIN\n".
                bodyBuilder.append(TRAILING_NEWLINE.matcher(s).replaceFirst("")).append("\n");

                // Progress logging for large objects
                if (rowCount[0] % 1000 == 0) {
                    long elapsedMs = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).
                            info(String.format("Processed %d source lines for %s %s.%s (%.2f sec)",
                                    rowCount[0], getObjectType(database), schemaName, objectName, elapsedMs / 1000.0));
                }
            } catch (SQLException e) {
                // The row callback cannot throw the checked SQLException, so it is wrapped in a
                // RuntimeException.
                throw new RuntimeException("Error processing stored logic row", e);
            }
        });
        
        long elapsedMs = System.currentTimeMillis() - startTime;
        // The completion message is logged only when at least one row came back.
        if (rowCount[0] > 0) {
            Scope.getCurrentScope().getLog(this.getClass()).
                    fine(String.format("Completed snapshot for %s %s.%s: %d source lines in %.2f sec",
                            getObjectType(database), schemaName, objectName, rowCount[0], elapsedMs / 1000.0));
        }

        // No body text, whether from zero rows or only null-body rows, sends the object to the CLR
        // path; a null CLR body drops the object.
        if (bodyBuilder.length() == 0) {
            String clrBody;
            if ((clrBody = getCLRBody(storedDatabaseLogicExample, database)) == null) {
                return null;
            }
            bodyBuilder.append(clrBody);
        }

        // Normalizes line endings so "a\r\nb\rc" becomes "a\nb\nc" before the prefixes are added.
        body = bodyBuilder.toString()
                .replace("\r\n", "\n")
                .replace("\r", "\n");
        body = StringUtil.trimToEmpty(StringUtil.trimToEmpty(body));

        // Adds CREATE only when the body, with comments removed and upper-cased, does not already
        // start with it; CLR bodies start with CREATE and stay unchanged.
        if (database instanceof MSSQLDatabase) {
             body = StringUtil.trimToEmpty(body);
             if (!StringUtil.stripComments(body, null).trim().toUpperCase().startsWith("CREATE")) {
                body = "CREATE " + body;
            }
        }
        // Oracle bodies always get this prefix, so the stored source becomes a statement that can
        // be run again.
        if (database instanceof OracleDatabase) {
            body = "CREATE OR REPLACE " + body;
        }
        // Builds a new object through the subclass factory rather than changing the example; the
        // schema is copied from the example.
        returnObject = createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(name[0])
                .setValid(valid[0])
                .setBody(body);

        return returnObject;
    }

    /**
     * Base filter used by snapshotObject; subclasses may override it to exclude more objects.
     */
    protected boolean shouldInclude(StoredDatabaseLogic returnObject, Database database) {
        boolean include = true;

        // In this base implementation, objects named dradedex_compress are never snapshotted, in
        // any letter case.
        if (returnObject.getName().equalsIgnoreCase("dradedex_compress")) {
            include = false;
        }

        return include;
    }

    /**
     * Rebuilds DDL for a CLR object from SQL Server catalog views. The first query returns one row
     * per parameter, or one row with null parameter columns when there are none. Object-level
     * columns come from the first row. A row with a blank or null parameter name supplies the
     * return type; the other rows build the parameter list. Table-valued functions need a second
     * query for their result columns. Returns null when the object is not found, is an encrypted
     * procedure, or has an unknown type.
     */
    protected String getCLRBody(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // Halves max_length for nchar and nvarchar, so nvarchar(50) stored as 100 bytes reports
        // 50, while -1 passes through unchanged.
        String sql = "SELECT sp.name AS [sp_name], schema_name(sp.schema_id) as schema_name, sp.type as object_type, " +
                "case when amsp.object_id is null then N'''' else asmblsp.name end AS [AssemblyName], " +
                "case when amsp.object_id is null then N'''' else amsp.assembly_class end AS [ClassName], " +
                "case when amsp.object_id is null then N'''' else ISNULL(amsp.assembly_method, N'''') end AS [MethodName], " +
                "param.name AS [name], param.parameter_id AS [param_id], sp.object_id AS [object_id], " +
                "usrt.name AS [data_type], sparam.name AS [data_type_schema], " +
                "ISNULL(baset.name, N'''') AS [system_type], " +
                "CAST(CASE WHEN baset.name IN (N'nchar', N'nvarchar') AND param.max_length <> -1 THEN param.max_length/2 ELSE param.max_length END AS int) AS [length], " +
                "CAST(param.precision AS int) AS [numeric_precision], CAST(param.scale AS int) AS [numeric_scale], " +
                "param.is_output as [is_output] " +
                "FROM sys.all_objects AS sp " +
                "LEFT OUTER JOIN sys.all_parameters AS param ON param.object_id=sp.object_id " +
                "LEFT OUTER JOIN sys.assembly_modules AS amsp ON amsp.object_id = sp.object_id " +
                "LEFT OUTER JOIN sys.assemblies AS asmblsp ON asmblsp.assembly_id = amsp.assembly_id " +
                "LEFT OUTER JOIN sys.procedures AS spp ON spp.object_id = sp.object_id " +
                "LEFT OUTER JOIN sys.types AS usrt ON usrt.user_type_id = param.user_type_id " +
                "LEFT OUTER JOIN sys.schemas AS sparam ON sparam.schema_id = usrt.schema_id " +
                "LEFT OUTER JOIN sys.types AS baset ON (baset.user_type_id = param.system_type_id and baset.user_type_id = baset.system_type_id) " +
                "WHERE sp.object_id=object_id(?)";
        
        // The schema-qualified name, e.g. "dbo.f", is bound to object_id(?); without a schema the
        // bare name is used.
        String fullyQualifiedName = example.getName();
        if (example.getSchema() != null) {
            fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
        }
        
        long sqlStart = System.nanoTime();

        StringBuilder bodyBuilder = new StringBuilder();
        StringBuilder inParamsBuilder = new StringBuilder();
        AtomicBoolean hasInParams = new AtomicBoolean(false);
        
        AtomicReference<String> outParamType = new AtomicReference<>();
        // Atomic holders stand in for locals that the row lambda must update.
        AtomicReference<Map<String, Object>> clrMetadata = new AtomicReference<>();
        AtomicBoolean hasRows = new AtomicBoolean(false);

        StringBuilder tableColumnsBuilder = new StringBuilder();
        AtomicBoolean hasTableColumns = new AtomicBoolean(false);

        SnapshotQueryUtil.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
             new RawParameterizedSqlStatement(sql, fullyQualifiedName), rs -> {
                 
            try {
                hasRows.set(true);
                
                String spName = rs.getString("sp_name");
                String schemaName = rs.getString("schema_name");
                String objectType = rs.getString("object_type");
                String assemblyName = rs.getString("AssemblyName");
                String className = rs.getString("ClassName");
                String methodName = rs.getString("MethodName");
                String paramName = rs.getString("name");
                String dataType = rs.getString("data_type");
                int length = rs.getInt("length");
                rs.getInt("numeric_precision");
                int scale = rs.getInt("numeric_scale");
                boolean isOutput = rs.getBoolean("is_output");

                // Set from the first row only, because the object, assembly, class and method
                // columns repeat on every parameter row.
                if (clrMetadata.get() == null) {
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("sp_name", spName);
                    metadata.put("schema_name", schemaName);
                    metadata.put("object_type", objectType);
                    metadata.put("AssemblyName", assemblyName);
                    metadata.put("ClassName", className);
                    metadata.put("MethodName", methodName);
                    clrMetadata.set(metadata);
                }

                // trimToNull treats a null or whitespace name as the return value row; its type
                // becomes the RETURNS clause, and a later such row would replace it.
                if (StringUtils.trimToNull(paramName) == null) {
                    DataType dt = new DataType(dataType);
                    dt.setColumnSize(length);
                    dt.setDecimalDigits(scale);
                    // When DataTypeFactory gives no type, the row adds nothing, so that parameter
                    // or return type is left out.
                    LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
                    if (ldt != null) {
                        String finalType = ldt.toDatabaseDataType(database).toSql();
                        // The CASE keeps -1 for max-length columns, so the type renders as
                        // NVARCHAR(-1); this rewrites it to the SQL Server form.
                        if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                             finalType = "NVARCHAR(MAX)";
                        }
                        outParamType.set(finalType);
                    }
                } else {
                    DataType dt = new DataType(dataType);
                    dt.setColumnSize(length);
                    dt.setDecimalDigits(scale);
                    LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
                    if (ldt != null) {
                        String finalType = ldt.toDatabaseDataType(database).toSql();
                        if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                            finalType = "NVARCHAR(MAX)";
                        }
                        // The comma goes before every parameter after the first, giving for
                        // example "@a INT, @b NVARCHAR(50) OUTPUT".
                        if (hasInParams.get()) {
                            inParamsBuilder.append(", ");
                        }
                        inParamsBuilder.append(paramName).append(" ").append(finalType);
                        if (isOutput) {
                            inParamsBuilder.append(" OUTPUT");
                        }
                        hasInParams.set(true);
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException("Error processing CLR parameter row", e);
            }
        });
        long sqlEnd = System.nanoTime();
        SnapshotQueryUtil.printTimingMessage(sqlStart, sqlEnd, sql + " [STREAMING]", AbstractStoredDatabaseLogicSnapshotGenerator.class);

        // No rows means object_id found nothing under this name, for example because of missing
        // permissions, so the object is omitted.
        if (!hasRows.get()) {
            Scope.getCurrentScope().getLog(getClass()).severe("Omitting " + getObjectType(database).toLowerCase() + " '" + example.getName() + "': OBJECT_BODY is null. Null OBJECT_BODY values are often due to permission issues");
            return null;
        }

        Map<String, Object> metadata = clrMetadata.get();
        // Trimmed because the type column is fixed-width, so a padded one-letter code still
        // matches its constant.
        String objectType = ((String) metadata.get("object_type")).trim();

        // Table-valued functions declare their result columns, read in column_id order so the
        // RETURNS TABLE list keeps the defined order.
        if (CLR_TYPE_TABLE_VALUED_FUNCTION.equals(objectType)) {
            String sqlCols = "SELECT c.name, t.name AS type_name, " +
                    "CAST(CASE WHEN t.name IN (N'nchar', N'nvarchar') AND c.max_length <> -1 THEN c.max_length/2 ELSE c.max_length END AS int) AS [length], " +
                    "CAST(c.scale AS int) AS [numeric_scale] " +
                    "FROM sys.columns c " +
                    "JOIN sys.types t ON c.user_type_id = t.user_type_id " +
                    "WHERE c.object_id = OBJECT_ID(?) " +
                    "ORDER BY c.column_id";

            SnapshotQueryUtil.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
                 new RawParameterizedSqlStatement(sqlCols, fullyQualifiedName), rs -> {
                     
                try {
                    processTableColumn(rs, tableColumnsBuilder, hasTableColumns, database);
                } catch (SQLException e) {
                    throw new RuntimeException("Error processing FT column row", e);
                }
            });
        }

        // The assembled statement is CREATE, a kind keyword, the quoted name, the parameters, an
        // optional RETURNS clause and the EXTERNAL NAME binding.
        bodyBuilder.append("CREATE ");
        boolean isFunction = true;

        // isFunction stays true only for the three function codes and decides whether an empty
        // "()" is written.
        switch (objectType) {
            case CLR_TYPE_AGGREGATE_FUNCTION:
                bodyBuilder.append("AGGREGATE ");
                isFunction = false;
                break;
            case CLR_TYPE_SCALAR_FUNCTION:
            case CLR_TYPE_INLINE_TABLE_FUNCTION:
            case CLR_TYPE_TABLE_VALUED_FUNCTION:
                bodyBuilder.append("FUNCTION ");
                break;
            case CLR_TYPE_PROCEDURE:
                bodyBuilder.append("PROCEDURE ");
                isFunction = false;
                break;
            case MSSQL_TYPE_ENCRYPTED_PROCEDURE:
                Scope.getCurrentScope().getLog(getClass()).warning("Cannot read encrypted procedure body for '" + example.getName() + "'");
                return null;
            default:
                Scope.getCurrentScope().getLog(getClass()).warning("Unknown CLR procedure type: " + objectType);
                return null;
        }

        // Quotes schema and name with no catalog, e.g. [dbo].[f] on MSSQL, which quotes with
        // brackets.
        bodyBuilder.append(
                alwaysQuoteDatabaseObject(null, (String) metadata.get("schema_name"), (String) metadata.get("sp_name"), StoredDatabaseLogic.class, database)
        );

        // Procedures and aggregates without parameters get no parentheses; functions always get
        // them.
        if (hasInParams.get()) {
            bodyBuilder.append("(").append(inParamsBuilder.toString()).append(")");
        } else if (isFunction) {
            bodyBuilder.append("()");
        }

        // A table-valued function with known columns gets RETURNS TABLE; otherwise a return type
        // from a nameless parameter row is used if one was found.
        if (CLR_TYPE_TABLE_VALUED_FUNCTION.equals(objectType) && hasTableColumns.get()) {
            bodyBuilder.append("\nRETURNS TABLE(").append(tableColumnsBuilder).append(")");
        } else if (outParamType.get() != null) {
            bodyBuilder.append("\nRETURNS ").append(outParamType.get());
        }

        String methodName = (String) metadata.get("MethodName");
        // Aggregates bind to assembly and class only, with no AS; other kinds use AS EXTERNAL NAME
        // and add .[method] when a method name exists. Example: CREATE FUNCTION [dbo].[f](@x INT)
        // RETURNS INT AS EXTERNAL NAME [Asm].[Cls].[M], with a line break before RETURNS.
        if (CLR_TYPE_AGGREGATE_FUNCTION.equals(objectType)) {
            bodyBuilder.append(" EXTERNAL NAME [").append(metadata.get("AssemblyName")).append("].");
            bodyBuilder.append("[").append(metadata.get("ClassName")).append("]");
        } else {
            bodyBuilder.append(" AS EXTERNAL NAME [").append(metadata.get("AssemblyName")).append("].");
            bodyBuilder.append("[").append(metadata.get("ClassName")).append("]");
            if (methodName != null && !methodName.isEmpty()) {
                bodyBuilder.append(".[").append(methodName).append("]");
            }
        }

        return bodyBuilder.toString();
    }

    /**
     * Adds one result column as "[name] TYPE" to the shared builder, with a comma before every
     * column after the first; a column whose type DataTypeFactory cannot map is left out.
     */
    private void processTableColumn(java.sql.ResultSet rs, StringBuilder tableColumnsBuilder, 
                                    AtomicBoolean hasTableColumns, Database database) throws SQLException {
        String columnName = rs.getString("name");
        String typeName = rs.getString("type_name");
        int length = rs.getInt("length");
        int scale = rs.getInt("numeric_scale");
        
        DataType dt = new DataType(typeName);
        dt.setColumnSize(length);
        dt.setDecimalDigits(scale);
        
        LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
        if (ldt != null) {
            String finalType = ldt.toDatabaseDataType(database).toSql();
            if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                finalType = "NVARCHAR(MAX)";
            }
            if (hasTableColumns.get()) {
                tableColumnsBuilder.append(", ");
            }
            tableColumnsBuilder.append("[").append(columnName).append("] ").append(finalType);
            hasTableColumns.set(true);
        }
    }

    /**
     * Unchecked cast of the same list object with no element check; a wrong element type fails
     * only when an element is used.
     */
    @SuppressWarnings({"unchecked"})
    protected List<Map<String, ?>> castToListOfMaps(Object list) {
        return (List<Map<String, ?>>) list;
    }

    /**
     * Builds the per-object query that snapshotObject runs. Name and schema values are corrected
     * for the database and escaped before being inlined. Oracle and DB2 10+ read ALL_OBJECTS
     * joined to ALL_SOURCE, older DB2 reads syscat.routines, MSSQL reads INFORMATION_SCHEMA
     * routines joined to sys.sql_modules, and EnterpriseDB in Redwood mode reads ALL_OBJECTS. Any
     * other database type throws.
     */
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?>  example, Database database) throws DatabaseException {
        String body = null, type;
        // Stays 0 when the version lookup fails, so DB2 then takes the syscat.routines branch.
        Integer majorVersion = 0;
        try {
            majorVersion = database.getDatabaseMajorVersion();
        } catch (DatabaseException  e) {
            // nothing to do. Less than 10 it is.
        }

        // The join and owner columns differ by platform: DB2 compares all_source.schema with
        // all_objects.object_schema, while Oracle compares the owner columns; the owner filter
        // uses the schema's catalog name.
        if (database instanceof OracleDatabase
                || (majorVersion >= 10 && database instanceof DB2Database)) {
            body = "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type " +
                    "and all_source."+ (database instanceof DB2Database ? "schema" : "owner")+"=all_objects."+(database instanceof OracleDatabase? "owner " : "object_schema ")+
                    "where object_type='" + getObjectType(database) + "' and " +
                    "object_name='" + database.escapeStringForDatabase(database.correctObjectName(example.getName(), StoredDatabaseLogic.class)) + "' and all_objects."
                    + (database instanceof DB2Database ? "object_schema" : "owner")+"='"
                    + database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class)) +"'";
            // Ordering by LINE keeps Oracle source rows in order, because the caller joins them in
            // the order they arrive.
            if (database instanceof OracleDatabase) {
                body = body + " order by ALL_SOURCE.LINE";
            }
        } else if (database instanceof DB2Database) {
            // Only function and procedure, in any letter case, map to DB2 routine types F and P;
            // any other type throws.
            type = getObjectType(database).toLowerCase();
            if (type.equals("function")) {
                type = "F";
            } else if (type.equals("procedure")) {
                type = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: "+ type);
            }
            body = "select routinename from syscat.routines where routinetype = '"+type+"' and "
                    + "routineschema='"+ database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class)) +"'";
        } else if (database instanceof MSSQLDatabase) {
            // The schema-qualified name feeds object_id() for the sys.sql_modules join, while the
            // routine filters use schema and name separately.
            String fullyQualifiedName = example.getName();
            if (example.getSchema() != null) {
                fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
            }
             body = "select ROUTINE_CATALOG AS OBJECT_CATALOG, ROUTINE_SCHEMA AS OBJECT_SCHEMA, ROUTINE_NAME AS OBJECT_NAME, sql_modules.definition AS OBJECT_BODY, 'VALID' as STATUS, uses_quoted_identifier FROM "+ database.escapeTableName(example.getSchema().getCatalogName(), "information_schema", "routines") + " LEFT OUTER JOIN sys.sql_modules on object_id=object_id('"+database.escapeStringForDatabase(fullyQualifiedName)+"') where " +
                     "routine_type = '" + getObjectType(database) + "' AND ROUTINE_SCHEMA='"+ database.escapeStringForDatabase(example.getSchema().getName()) +"' AND ROUTINE_NAME='"+ database.escapeStringForDatabase(example.getName()) + "' ";
        } else if (database instanceof EnterpriseDBDatabase && SnapshotQueryUtil.isRedwoodEnabled(database)) {
            // Matches the schema in upper case against all_objects.schema_name.
            body = "select OBJECT_NAME, STATUS, ALL_SOURCE.TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner where " +
                    "object_type='" + getObjectType(database) + "' and object_name='" + database.escapeStringForDatabase(database.correctObjectName(example.getName(), StoredDatabaseLogic.class)) +
                    "' and all_objects.schema_name ='"+ database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getName().toUpperCase(), Catalog.class))+"'";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database type: "+database.getShortName());
        }

        return body;
    }

    /**
     * Builds the schema-wide listing query for addTo. On Oracle and MSSQL it also returns body and
     * status so bodies are built during listing; the other branches return names only.
     */
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        String sql;
        if (database instanceof OracleDatabase) {
            sql = "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner where object_type='" + getObjectType(database) + "'" +
                    " and all_objects.owner='" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(),Catalog.class)) + "' order by ALL_SOURCE.LINE";
        } else if (database instanceof DB2Database) {
            String type;
            try {
                // DB2 10+ lists from all_objects and returns at once; when the version lookup
                // fails or is below 10, the code falls through to syscat.routines.
                if (database.getDatabaseMajorVersion() >= 10) {
                    sql = "select object_name from all_objects where object_type='" + getObjectType(database) +
                            "' and object_schema='" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(), Catalog.class)) + "'";

                    return sql;
                }

            } catch (DatabaseException  e) {
                // nothing to do. Less than 10 it is.
            }
            type = getObjectType(database).toLowerCase();
            if (type.equals("function")){
                type = "F";
            } else if (type.equals("procedure")){
                type = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: "+ type);
            }
            sql = "select routinename from syscat.routines where routinetype = '"+type+"' and "+
                    "routineschema='"+ database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(), Catalog.class))+"'";
        } else if (database instanceof MySQLDatabase) {
            // MySQL filters by the schema's catalog name and returns only names.
            sql = "select ROUTINE_NAME AS OBJECT_NAME FROM information_schema.routines where routine_type = '" + getObjectType(database) + "' AND " +
                    "ROUTINE_SCHEMA='"+ database.escapeStringForDatabase(schema.getCatalogName()) +"' ";
        } else if (database instanceof MSSQLDatabase) {
            // Joins sys.sql_modules by object name and schema instead of object_id(), because this
            // query covers every routine in the schema.
            sql = "select ROUTINE_CATALOG AS OBJECT_CATALOG, ROUTINE_SCHEMA AS OBJECT_SCHEMA, ROUTINE_NAME AS OBJECT_NAME, sql_modules.definition AS OBJECT_BODY, 'VALID' as STATUS, uses_quoted_identifier FROM "+ database.escapeTableName(schema.getCatalogName(), "INFORMATION_SCHEMA","ROUTINES") + " LEFT OUTER JOIN sys.sql_modules on object_name(object_id)=SPECIFIC_NAME AND " +
                    "object_schema_name(object_id)=SPECIFIC_SCHEMA where routine_type = '" + getObjectType(database) + "' AND ROUTINE_SCHEMA='"+ database.escapeStringForDatabase(schema.getName()) +"'";
        } else if (database instanceof EnterpriseDBDatabase && SnapshotQueryUtil.isRedwoodEnabled(database)) {
            // Returns names and status without body text, one row per source line because of the
            // ALL_SOURCE join.
            sql = "select OBJECT_NAME, STATUS from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner where " +
                    "object_type='" + getObjectType(database) + "' and all_objects.schema_name='"+ database.escapeStringForDatabase(schema.getName().toUpperCase()) +"' " +
                    "order by ALL_SOURCE.LINE";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database type: "+database.getShortName()+ " for " + getClass().getName());
        }
        return sql;
    }

    /**
     * Returns the catalog object type string used as the query filter and in log text; the old DB2
     * branches accept only function or procedure.
     */
    protected abstract String getObjectType(Database database);

    /**
     * Must return a new, empty instance, because each call's result is filled in and added to the
     * snapshot.
     */
    protected abstract  StoredDatabaseLogic<?> createReturnObject();

    /**
     * Runs only for a Schema parent. On Oracle and MSSQL it builds full objects in one streamed
     * query and flags those with a body as complete. Other databases get name-only placeholders,
     * skipping system objects, whose bodies come later from snapshotObject.
     */
    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {

        if (!(foundObject instanceof Schema)) {
            return;
        }

        Database database = snapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        Schema schema = (Schema) foundObject;

        if ((database instanceof OracleDatabase) || (database instanceof MSSQLDatabase)) {
            // Keyed by name so that the many source rows of one object merge into a single object.
            Map<String, StoredDatabaseLogic> objectByName = new HashMap<String, StoredDatabaseLogic>();

            // One slot shared across all rows: Oracle recomputes it on every row, while MSSQL
            // keeps the value from the first row for every object.
            final Boolean[] validRef = {null}; // effectively final reference

            // Use the streaming query method for Oracle and MSSQL
            queryForListStreaming(snapshot, schema, executor, rs -> {
                String name = rs.getString(OBJECT_NAME_FIELD);

                validRef[0] = determineValidity(rs, database, validRef[0]);
                String objectBody = rs.getString(OBJECT_BODY_FIELD);

                setupObjectStreaming(rs, objectByName, name, schema, validRef[0], objectBody, database);
            });

            StoredDatabaseLogic obj;
            for (StoredDatabaseLogic logic : objectByName.values()) {
                obj = logic;

                // Objects with a null or blank body are not flagged, so snapshotObject queries
                // them one by one later.
                String body = StringUtil.trimToNull(obj.getBody());
                if (body != null) {
                    if (database instanceof OracleDatabase) {
                        // Same newline normalization and prefix as
                        // performSnapshotAndBuildStoredObject, so both paths give the same Oracle
                        // body.
                        body = body.replace("\r\n", "\n")
                                .replace("\r", "\n");
                        body = StringUtil.trimToEmpty(StringUtil.trimToEmpty(body));
                        obj.setBody("CREATE OR REPLACE " + body);
                    } else if (database instanceof MSSQLDatabase) {
                        String strippedBodyTrimmedUpper = StringUtil.stripComments(obj.getBody()).trim().toUpperCase();
                        // Bodies that start with ";\nCREATE" after comment stripping are also left
                        // without a new prefix.
                        if (!strippedBodyTrimmedUpper.startsWith("CREATE") && !strippedBodyTrimmedUpper.startsWith(";\nCREATE")) {
                            obj.setBody("CREATE " + StringUtil.trimToEmpty(obj.getBody()));
                        }
                    }

                    obj.setAttribute("liquibaseComplete", true);
                }

                // Every grouped object is added to the schema, whether or not it had a body.
                schema.addDatabaseObject(obj);
            }
        } else {
            // Use streaming query method for all other database types
            queryForListStreaming(snapshot, schema, executor, rs -> {
                // Only the name and schema are set here; isSystemObject then decides whether the
                // placeholder is added.
                StoredDatabaseLogic logicObject = createReturnObject()
                        .setName(rs.getString(OBJECT_NAME_FIELD))
                        .setSchema(schema);
                    
                if (!database.isSystemObject(logicObject)) {
                    schema.addDatabaseObject(logicObject);
                }
            });
        }
    }
    
    /**
     * Functional interface for processing SQL result set rows
     */
    @FunctionalInterface
    private interface RowProcessor {
        /**
         * Callback for one row; it may throw SQLException, which the caller wraps and then
         * converts.
         */
        void processRow(ResultSet rs) throws SQLException;
    }

    /**
     * Executes queries using a processor interface rather than returning a List  
     *
     * @param snapshot The Database Snapshot
     * @param schema The Schema used to find objects
     * @param executor The JDBC Executor
     * @param processor The callback to process each row
     * @throws DatabaseException if a db error occurs
     */
    protected void queryForListStreaming(DatabaseSnapshot snapshot, Schema schema, Executor executor, RowProcessor processor) throws DatabaseException {
        // The error handling goes beyond the description above. On DB2 a DatabaseException in the
        // package or package body generators is logged and swallowed, so no rows are processed. A
        // RuntimeException caused by an SQLException, as wrapped in the callback, becomes a
        // DatabaseException again. Other runtime errors pass through unchanged.
        String sql = null;
        try {
            Database database = snapshot.getDatabase();
            String objectType = getObjectType(database);
            
            Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).
                fine("Executing STREAMING snapshot for " + objectType + " objects");

            sql = getAddToSql(schema, database);
            
            long sqlTimingBegin = System.nanoTime();
            
            // This pattern allows us to process each row as it's fetched
            // instead of loading the entire ResultSet into memory
            SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement(sql), rs -> {
                try {
                    processor.processRow(rs);
                } catch (SQLException e) {
                    throw new RuntimeException("Error processing row in streaming query", e);
                }
            });
            
            long sqlTimingEnd = System.nanoTime();
            SnapshotQueryUtil.printTimingMessage(sqlTimingBegin, sqlTimingEnd, sql + " [STREAMING]", AbstractStoredDatabaseLogicSnapshotGenerator.class);
            
        } catch (DatabaseException e) {
            // On DB2 these package queries fail when Oracle compatibility is off, which is treated
            // as there being no objects.
            if (snapshot.getDatabase() instanceof DB2Database &&
                    (this instanceof PackageSnapshotGenerator || this instanceof PackageBodySnapshotGenerator)) {
                Scope.getCurrentScope().getLog(this.getClass()).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: " + e.getMessage());
                return;
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            // Undoes the wrapping done in the lambda, so callers still see a checked
            // DatabaseException for row errors.
            if (e.getCause() instanceof SQLException) {
                throw new DatabaseException("Error in streaming query processing", e.getCause());
            }
            throw e;
        }
    }

    /**
     * The first row of a name creates the object with its body as read, and valid and
     * quoted-identifier values are taken from that row only. Later rows add their body with one
     * trailing newline removed and "\n" added. Example: rows "PROCEDURE p\n" then "BEGIN\n" give
     * "PROCEDURE p\nBEGIN\n".
     */
    private void setupObjectStreaming(ResultSet rs, Map<String, StoredDatabaseLogic> objectByName, String name, Schema schema, Boolean valid, String objectBody, Database database) throws SQLException {
        // This is used specifically for streaming implementations with Oracle and MSSQL
        StoredDatabaseLogic obj = objectByName.get(name);
        if (obj == null) {
            obj = createReturnObject()
                    .setSchema(schema)
                    .setName(name)
                    .setValid(valid)
                    .setBody(objectBody);

            if (database instanceof MSSQLDatabase) {
                // The driver value is converted to a Boolean
                obj.setAttribute(USES_QUOTED_IDENTIFIER, ObjectUtil.convert(rs.getObject("USES_QUOTED_IDENTIFIER"), Boolean.class));
            }

            objectByName.put(name, obj);
        } else {
            String existingBody = obj.getBody();

            StringBuilder bodyBuilder = new StringBuilder(existingBody);
            bodyBuilder.append(TRAILING_NEWLINE.matcher(objectBody).replaceFirst("")).append("\n");
            obj.setBody(bodyBuilder.toString());
        }
    }

    /**
     * On Oracle the current row's STATUS always replaces the value; elsewhere a non-null earlier
     * value is kept, so only the first row's status counts.
     */
    private static Boolean determineValidity(ResultSet rs, Database database, Boolean valid) throws SQLException {
        if (database instanceof OracleDatabase) {
            valid = "VALID".equals(rs.getString(STATUS_FIELD));
        } else {
            if (valid == null) {
                valid = "VALID".equals(rs.getString(STATUS_FIELD));
            }
        }
        return valid;
    }

    /**
     * Non-streaming form of the listing query: the whole result is held in memory as a list of row
     * maps. For the DB2 package case it returns an empty list instead of throwing.
     */
    @SuppressWarnings({"unchecked"})
    protected List<Map<String, ?>> queryForList(DatabaseSnapshot snapshot, Schema schema, Executor executor) throws DatabaseException {
        try {
            Database database = snapshot.getDatabase();
            String objectType = getObjectType(database);

            String sql = getAddToSql(schema, database);
            Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).fine("Executing snapshot for " + objectType + " objects");
            long sqlTimingBegin = System.nanoTime();
            List<?> list = executor.queryForList(new RawParameterizedSqlStatement(sql));
            long sqlTimingEnd = System.nanoTime();
            SnapshotQueryUtil.printTimingMessage(sqlTimingBegin, sqlTimingEnd, sql, AbstractStoredDatabaseLogicSnapshotGenerator.class);
            return (List<Map<String, ?>>) list;
        } catch (DatabaseException e) {
            if (snapshot.getDatabase() instanceof DB2Database &&
                    (this instanceof PackageSnapshotGenerator || this instanceof PackageBodySnapshotGenerator)) {
                Scope.getCurrentScope().getLog(this.getClass()).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: " + e.getMessage());
                return new ArrayList<>();
            } else {
                throw e;
            }
        }
    }

    /** Builds a qualified name in which every given name part is quoted. */
    protected String alwaysQuoteDatabaseObject(String catalog, String schema, String objectName, Class<? extends DatabaseObject> objectType, Database database) {
        // A null name yields null, with no quoting of schema or catalog.
        if (objectName == null) {
            return null;
        }

        // Databases outside AbstractJdbcDatabase fall back to escapeObjectName, which decides the
        // quoting on its own.
        if (!(database instanceof AbstractJdbcDatabase)) {
            return database.escapeObjectName(catalog, schema, objectName, objectType);

        }
        // Parts are added from name outward, e.g. name f, then dbo.f, then cat.dbo.f; a null
        // schema ends the chain even when a catalog is given.
        String returned = ((AbstractJdbcDatabase) database).quoteObject(objectName, objectType);

        if (schema == null) {
            return returned;
        }
        returned = ((AbstractJdbcDatabase) database).quoteObject(schema, Schema.class)+"."+returned;

        if (catalog == null) {
            return returned;
        }
        returned = ((AbstractJdbcDatabase) database).quoteObject(catalog, Catalog.class)+"."+returned;

        return returned;

    }
}
