package com.dradedex.liquibase.ext.executor;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageStatement;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerStatement;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.PreparedStatementFactory;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.executor.jvm.RowMapper;
import liquibase.executor.jvm.StatementCallback;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.SqlConfiguration;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropProcedureStatement;
import liquibase.statement.core.DropViewStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;

import org.apache.commons.lang3.StringUtils;

public class ProJdbcExecutor extends JdbcExecutor {

    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return super.getPriority() + 1;
        } else {
            return -1;
        }
    }

    /**
     * Query for list with OracleDatabase-specific handling:
     * - Memory safety: enforces configurable maxResultSetSize limit
     * For other databases, delegates to standard implementation for full compatibility.
     */
    @Override
    public List<Map<String,?>> queryForList(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // Use base implementation for non-Oracle databases and non-parameterized statements
        if (!(database instanceof OracleDatabase) || !(sql instanceof RawParameterizedSqlStatement)) {
            return super.queryForList(sql, sqlVisitors);
        }

        RawParameterizedSqlStatement raw = (RawParameterizedSqlStatement) sql;
        
        // Oracle-specific implementation with memory safety
        PreparedStatementFactory factory = new PreparedStatementFactory((JdbcConnection) database.getConnection());
        String finalSql = applyVisitorsLocal(raw, sqlVisitors);
        
        try (PreparedStatement pstmt = factory.create(finalSql)) {
            setParametersLocal(pstmt, raw);
            
            // Set fetch size for Oracle optimization
            if (Boolean.TRUE.equals(SqlConfiguration.ALWAYS_SET_FETCH_SIZE.getCurrentValue())) {
                pstmt.setFetchSize(database.getFetchSize());
            }
            
            int maxRows = getOracleMaxResultSetSize();
            
            try (ResultSet rs = pstmt.executeQuery()) {
                
                RowMapper mapper = getColumnMapRowMapper();
                List<Map<String,?>> rows = new ArrayList<>();
                int rowNum = 0;
                while (rs.next()) {
                    if (maxRows > 0 && rowNum >= maxRows) {
                        throw new SQLException("Query exceeded maximum result set size of " + maxRows +
                                             " rows. This limit prevents OutOfMemoryError on large result sets. " +
                                             "Use snapshot filters to reduce scope, or increase liquibase.sql.maxResultSetSize property.");
                    }
                    
                    @SuppressWarnings("unchecked")
                    Map<String,?> row = (Map<String,?>) mapper.mapRow(rs, rowNum++);
                    rows.add(row);
                }
                
                return rows;
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Gets the Oracle maximum result set size limit from configuration, with fallback to default.
     * 
     * @return the maximum number of rows to allow (0 = unlimited)
     */
    private int getOracleMaxResultSetSize() {
        // Check for user-configured limit
        Integer configuredMax = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class)
                .getCurrentConfiguredValue(value -> value == null ? null : Integer.valueOf(value.toString()),
                        null, "liquibase.sql.maxResultSetSize").getValue();
        if (configuredMax != null) {
            return configuredMax;
        }
        
        // Conservative default: 100K schema objects
        return 100000;
    }

    /**
     * Applies the SQL visitors to the statement's SQL.
     */
    private String applyVisitorsLocal(RawParameterizedSqlStatement sql, List<SqlVisitor> sqlVisitors) {
        String finalSql = sql.getSql();
        if (sqlVisitors != null) {
            for (SqlVisitor visitor : sqlVisitors) {
                if (visitor != null) {
                    finalSql = visitor.modifySql(finalSql, database);
                }
            }
        }
        return finalSql;
    }

    /**
     * Sets the statement's parameters on the prepared statement.
     */
    private void setParametersLocal(PreparedStatement pstmt, RawParameterizedSqlStatement sql) throws SQLException {
        List<Object> parameters = sql.getParameters();
        int index = 0;
        for (Object parameter : parameters) {
            if (parameter instanceof ArrayList) {
                for (Object param : (ArrayList)parameter) {
                    setParameterLocal(pstmt, index++, param);
                }
            } else {
                setParameterLocal(pstmt, index++, parameter);
            }
        }
    }

    /**
     * Sets a single parameter on the prepared statement.
     */
    private static void setParameterLocal(PreparedStatement pstmt, int parameterIndex, Object parameter)
            throws SQLException {
        if (parameter instanceof String) {
            pstmt.setString(parameterIndex + 1, (String) parameter);
            return;
        }
        pstmt.setObject(parameterIndex + 1, parameter);
    }

    @Override
    protected void showSqlWarnings(Statement stmtToUse, StatementCallback action)
            throws SQLException, DatabaseException {
        super.showSqlWarnings(stmtToUse, action);
        
        if (!SqlConfiguration.SHOW_SQL_WARNING_MESSAGES.getCurrentValue()) {
            return;
        }

        Database database = Scope.getCurrentScope().get(Scope.Attr.database.name(), Database.class);
        if (database instanceof OracleDatabase) {
            showOracleSqlErrors(action.getStatement().getFormattedStatement(database), database);
        }
    }

    // This will check for warnings and/or errors for the object. Use it with the configuration option to fail on warnings or errors.
    public static List<String> checkOracleSqlErrorsForFailure(String rawSql, Database database, SqlplusConfiguration.SqlplusFailOptions failOptions) throws DatabaseException {
        List<String> matchingErrors = new ArrayList<>();
        
        // Early return if no fail options specified
        if (failOptions == null || failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE) {
            return matchingErrors;
        }
        
        ObjectInfo objectInfo = extractObjectInfo(rawSql);
        
        if (objectInfo == null) {
            return matchingErrors;
        }
        
        Set<String> processedErrors = new HashSet<>();
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);
        
        List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, true);
        
        // Pre-determine what we're checking for to avoid repeated switch/if logic
        boolean checkWarnings = failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL || 
                               failOptions == SqlplusConfiguration.SqlplusFailOptions.WARNINGS;
        boolean checkErrors = failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL || 
                             failOptions == SqlplusConfiguration.SqlplusFailOptions.ERRORS;
        
        for (Map<String, ?> error : errors) {
            String key = createKey(error);
            
            if (processedErrors.contains(key)) {
                continue;
            }
            
            // Extract attribute value once per iteration
            String attribute = (String) error.get("ATTRIBUTE");
            boolean isWarning = "WARNING".equalsIgnoreCase(attribute);
            boolean isError = "ERROR".equalsIgnoreCase(attribute);
            
            // Add to matching errors if we should check for this type and it matches
            if ((checkWarnings && isWarning) || (checkErrors && isError)) {
                String message = String.format(
                    "SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s ATTRIBUTE: %s NAME: %s%nTEXT: %s",
                    error.get("SEQUENCE"),
                    error.get("LINE"),
                    error.get("POSITION"),
                    error.get("TYPE"),
                    attribute,
                    determineName(rawSql, error),
                    error.get("TEXT")
                );
                matchingErrors.add(message);
            }
            
            processedErrors.add(key);
        }
        
        database.rollback();
        return matchingErrors;
    }

    /**
     * Shared method to query errors for an object from ALL_ERRORS view
     * @param jdbcExecutor the executor to use
     * @param objectInfo the object information
     * @param includeAttribute whether to include the ATTRIBUTE column in the query
     * @return list of error maps
     * @throws DatabaseException if query fails
     */
    private static List<Map<String, ?>> queryErrorsForObject(JdbcExecutor jdbcExecutor, 
            ObjectInfo objectInfo, boolean includeAttribute) throws DatabaseException {
        
        String columns = "SEQUENCE, LINE, POSITION, TYPE, OWNER, NAME, TEXT";
        if (includeAttribute) {
            columns += ", ATTRIBUTE";
        }
        
        String baseQuery = "SELECT " + columns + " FROM ALL_ERRORS WHERE UPPER(NAME) = UPPER(?) AND UPPER(TYPE) = UPPER(?)";
        
        if (objectInfo.owner != null) {
            return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                baseQuery + " AND UPPER(OWNER) = UPPER(?) ORDER BY SEQUENCE", 
                objectInfo.name, objectInfo.type, objectInfo.owner));
        } else {
            return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                baseQuery + " ORDER BY SEQUENCE", 
                objectInfo.name, objectInfo.type));
        }
    }

    public static void showOracleSqlErrors(String rawSql, Database database) throws DatabaseException {
        ObjectInfo objectInfo = extractObjectInfo(rawSql);
        
        if (objectInfo == null) {
            return;
        }
        
        AtomicBoolean firstLine = new AtomicBoolean(true);
        Set<String> processedErrors = new HashSet<>();
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);
        
        List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, false);
        
        errors.forEach(error -> {
            String key = createKey(error);

            if (processedErrors.contains(key)) {
                return;
            }

            if (firstLine.get()) {
                Scope.getCurrentScope().getUI().sendMessage("");
                firstLine.set(false);
            }

            String message = String.format(
                    "SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s NAME: %s%nTEXT: %s",
                    error.get("SEQUENCE"),
                    error.get("LINE"),
                    error.get("POSITION"),
                    error.get("TYPE"),
                    determineName(rawSql, error),
                    error.get("TEXT")
            );
            Scope.getCurrentScope().getUI().sendMessage(message);
            processedErrors.add(key);
        });
        
        if (!firstLine.get()) {
            Scope.getCurrentScope().getUI().sendMessage("");
        }
        
        database.rollback();
    }

    private static Object determineName(String rawSql, Map<String, ?> error) {
        String owner = (String) error.get("OWNER");
        String schema = ObjectSqlFileUtil.findSchemaName(rawSql,
                (String) error.get("TYPE"));
        String name = (String) error.get("NAME");

        if (StringUtils.isEmpty(schema)) {
            return name;
        }

        return schema + "." + name;
    }

    private static String createKey(Map<String, ?> error) {
        String type = (String) error.get("TYPE");
        String name = (String) error.get("NAME");
        BigDecimal sequence = (BigDecimal) error.get("SEQUENCE");
        BigDecimal line = (BigDecimal) error.get("LINE");
        BigDecimal position = (BigDecimal) error.get("POSITION");
        // Key on TYPE, NAME (ignoring owner), SEQUENCE, LINE, and POSITION
        // This ensures duplicate warnings/errors from the same object are filtered
        return String.format("%s_%s_%s_%s_%s", type, name, sequence, line, position);
    }

    // Oracle stored logic object types constant
    private static final List<String> ORACLE_STORED_LOGIC_TYPES = Arrays.asList(
            "PACKAGE BODY", "PACKAGE", "TYPE BODY", "TYPE", 
            "PROCEDURE", "FUNCTION", "TRIGGER", "VIEW", "JAVA SOURCE",
            "JAVA CLASS"
    );

    // Helper class to hold object information extracted from SQL
    public static class ObjectInfo {
        public final String type;
        public final String name;
        public final String owner;
        
        ObjectInfo(String type, String name, String owner) {
            this.type = type;
            this.name = name;
            this.owner = owner;
        }
    }
    
    /**
     * Represents an invalid Oracle database object.
     * 
     * @param objectType the Oracle object type (e.g., "PROCEDURE", "FUNCTION", "PACKAGE BODY")
     * @param owner      the database schema owning this object
     * @param objectName the object name
     */
    public record InvalidObjectInfo(String objectType, String owner, String objectName) {
        /**
         * Returns a formatted string representation of this object.
         * @return formatted as "OBJECT_TYPE OWNER.OBJECT_NAME"
         */
        public final String toFormattedString() {
            return String.format("%s %s.%s", objectType, owner, objectName);
        }
    }

    /**
     * Extracts object type, name, and owner from Oracle stored logic SQL.
     * 
     * PACKAGE BODY and TYPE BODY are checked before the other types to prevent false matches.
     * 
     * @param rawSql the Oracle CREATE statement SQL
     * @return ObjectInfo (type, name, owner) or null if type/name cannot be determined
     */
    public static ObjectInfo extractObjectInfo(String rawSql) {
        if (rawSql == null) {
            return null;
        }

        String upperSql = rawSql.toUpperCase();
        
        // Try PACKAGE BODY first (must check before PACKAGE)
        if (upperSql.contains("PACKAGE BODY")) {
            String name = ObjectSqlFileUtil.findStoredLogicName(rawSql, "BODY");
            if (name != null) {
                String owner = ObjectSqlFileUtil.findSchemaName(rawSql, "BODY");
                return new ObjectInfo("PACKAGE BODY", name, owner);
            }
        }
        
        // Try TYPE BODY (must check before TYPE)
        if (upperSql.contains("TYPE BODY")) {
            String name = ObjectSqlFileUtil.findStoredLogicName(rawSql, "BODY");
            if (name != null && !upperSql.contains("PACKAGE BODY")) {
                String owner = ObjectSqlFileUtil.findSchemaName(rawSql, "BODY");
                return new ObjectInfo("TYPE BODY", name, owner);
            }
        }
        
        // Try the remaining types in list order
        for (String type : ORACLE_STORED_LOGIC_TYPES) {
            if ("PACKAGE BODY".equals(type) || "TYPE BODY".equals(type)) {
                continue;
            }

            try {
                String name = ObjectSqlFileUtil.findStoredLogicName(rawSql, type);
                if (name != null) {
                    String owner = ObjectSqlFileUtil.findSchemaName(rawSql, type);
                    return new ObjectInfo(type, name, owner);
                }
            } catch (Exception e) {
                // Continue trying other types
                continue;
            }
        }
        
        return null;
    }
    
    /**
     * Drops an invalid Oracle object by constructing and executing the appropriate DROP statement.
     *
     * @param database the database connection to use
     * @param obj      information about the invalid object to drop
     * @throws DatabaseException if the drop operation fails
     */
    public static void dropInvalidObject(Database database, InvalidObjectInfo obj)
            throws DatabaseException {
        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);
        
        SqlStatement dropStatement = createDropStatement(obj);
        if (dropStatement == null) {
            Scope.getCurrentScope().getLog(ProJdbcExecutor.class).warning(
                    "No drop statement available for object type: " + obj.objectType() 
                    + " - object " + obj.toFormattedString() + " may need manual cleanup");
            return;
        }
        
        Scope.getCurrentScope().getLog(ProJdbcExecutor.class).info(
                "Dropping object: " + obj.toFormattedString());
        executor.execute(dropStatement);
        database.commit();
    }
    
    /**
     * Creates the appropriate SQL statement for dropping an Oracle object.
     * 
     * @param obj the invalid object info containing type and name
     * @return the SqlStatement for dropping the object, or null if no applicable statement
     */
    private static SqlStatement createDropStatement(InvalidObjectInfo obj) {
        return switch (obj.objectType()) {
            case "PROCEDURE" -> 
                new DropProcedureStatement(null, obj.owner(), obj.objectName());
            case "FUNCTION" -> 
                new DropFunctionStatement(null, obj.owner(), obj.objectName());
            case "PACKAGE" -> 
                new DropPackageStatement(null, obj.owner(), obj.objectName());
            case "PACKAGE BODY" -> 
                new DropPackageBodyStatement(null, obj.owner(), obj.objectName());
            case "TRIGGER" -> 
                new DropTriggerStatement(null, obj.owner(), obj.objectName(), null, null);
            case "VIEW" -> 
                new DropViewStatement(null, obj.owner(), obj.objectName());
            case "TYPE" ->
                new DropCompositeTypeStatement(null, obj.owner(), obj.objectName(), null, null);
            case "TYPE BODY" ->
                // No drop statement is provided for TYPE BODY
                null;
            case "JAVA SOURCE", "JAVA CLASS" ->
                // Java objects may require more complex handling
                null;
            default -> null;
        };
    }
}
