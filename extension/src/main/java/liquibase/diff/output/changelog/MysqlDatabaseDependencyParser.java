/*
 * Builds dependency edges for ordering MySQL objects (MariaDB is rejected) from three sources,
 * plus a fixed rank per object type. Foreign keys come from a live query on
 * INFORMATION_SCHEMA.KEY_COLUMN_USAGE. View-to-view and routine-to-routine references are found by
 * running regexes over view definitions and routine bodies from the reference and comparison
 * snapshots stored in the current Scope. Each edge is added as graph.add(referenced, dependent),
 * using qualified names such as "shop.orders". Each public step catches and logs its own
 * exceptions, so a failure keeps whatever edges were already added. Callers must put the snapshots
 * in the Scope under "referenceSnapshot" and "comparisonSnapshot" first.
 */
package liquibase.diff.output.changelog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * MySQL-specific implementation of DatabaseDependencyParser.
 * Provides handlers for creating relationships between MySQL objects based on metadata and object definitions.
 * Requires Liquibase Pro license.
 */
public class MysqlDatabaseDependencyParser implements DatabaseDependencyParser {

    /**
     * SQL keywords to exclude from matching when looking for object references.
     */
    private static final Set<String> SQL_KEYWORDS = createSqlKeywordSet();

    /**
     * Pattern for qualified schema.object references in views (e.g., FROM schema.table).
     */
    private static final Pattern VIEW_QUALIFIED_PATTERN = Pattern.compile(
        "(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|JOIN)\\s*\\(?" +
        "`?([a-zA-Z_][a-zA-Z0-9_]*)`?\\." + "`?([a-zA-Z_][a-zA-Z0-9_]*)`?"
    );

    /**
     * Pattern for unqualified view references (e.g., FROM table_name).
     */
    private static final Pattern VIEW_SIMPLE_PATTERN = Pattern.compile(
        "(?i)(?:FROM|JOIN)\\s+`?([a-zA-Z_][a-zA-Z0-9_]+)`?(?:\\s+(?:as\\s+)?[a-zA-Z_])?"
    );

    /**
     * Pattern for subquery FROM references.
     */
    private static final Pattern VIEW_SUBQUERY_PATTERN = Pattern.compile(
        "\\(\\s*select\\s+.*?from\\s+`?([a-zA-Z_][a-zA-Z0-9_]+)`?",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Pattern for function/procedure calls.
     */
    private static final Pattern FUNC_CALL_PATTERN = Pattern.compile(
        "(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\("
    );

    /**
     * Pattern for qualified function calls (schema.func()).
     */
    private static final Pattern FUNC_QUALIFIED_PATTERN = Pattern.compile(
        "(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\.([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\("
    );

    /**
     * Pattern for stored procedure CALL statements.
     */
    private static final Pattern CALL_PATTERN = Pattern.compile(
        "(?i)\\bCALL\\s+([a-zA-Z_][a-zA-Z0-9_.]*)"
    );

    @Override
    public boolean supports(Database database) {
        // The license check runs first, so without a valid Pro license this parser is never
        // chosen, even for a MySQL database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        // MariaDB is excluded explicitly; any other MySQLDatabase instance is accepted.
        return database instanceof MySQLDatabase && !(database instanceof MariaDBDatabase);
    }

    @Override
    public int getTypeRank(DatabaseObject obj) {
        // A null object gets 99, the highest value this method returns.
        if (obj == null) {
            return 99;
        }

        if (obj instanceof Table) {
            return 30;
        }

        if (obj instanceof Index) {
            return 35;
        }

        if (obj instanceof ForeignKey) {
            return 40;
        }

        // The simple class name is used for types matched only by name. The first check that
        // matches wins, so order matters. A Trigger returns 90 before the StoredDatabaseLogic
        // check can give it 70.
        String className = obj.getClass().getSimpleName();

        if ("Trigger".equals(className)) {
            return 90;
        }

        if (obj instanceof StoredDatabaseLogic) {
            return 70;
        }

        if (obj instanceof View) {
            return 80;
        }

        // This catches Function or Procedure classes that did not match the StoredDatabaseLogic
        // check, and gives them the same rank of 70.
        if (className.equalsIgnoreCase("Function")
                || className.equalsIgnoreCase("Procedure")) {
            return 70;
        }

        // Any type not listed above, for example a sequence or a column, falls back to 50.
        return 50;
    }

    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying MySQL INFORMATION_SCHEMA for FK dependencies");

        // An empty or null schema list adds no edges and runs no query; only the fine log line
        // above is emitted.
        if (schemas == null || schemas.isEmpty()) {
            return;
        }

        try {
            // The foreign-key query runs against the database of the reference snapshot only; the
            // comparison snapshot is not consulted here.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for MySQL FK dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MySQLDatabase)) {
                return;
            }

            // A JDBC executor is required because the data comes from a live catalog query, not
            // from snapshot contents.
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

            List<Map<String, ?>> foreignKeys = queryForForeignKeyDependencies(executor, schemas);

            int addedCount = 0;
            for (Map<String, ?> row : foreignKeys) {
                String dependentTable = buildObjectName(row, "TABLE_SCHEMA", "TABLE_NAME");
                String referencedTable = buildObjectName(row, "REFERENCED_TABLE_SCHEMA", "REFERENCED_TABLE_NAME");

                // Rows missing a table name are skipped, and so are self-referencing foreign keys.
                // For example, the row shop/orders/shop/customers becomes
                // graph.add("shop.customers", "shop.orders"). A table whose key points at itself
                // would otherwise form a one-node cycle.
                if (dependentTable != null && referencedTable != null && !dependentTable.equals(referencedTable)) {
                    graph.add(referencedTable, dependentTable);
                    addedCount++;
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Added " + addedCount + " MySQL foreign key dependencies");

        } catch (Exception e) {
            // Any failure, including a query error, is only logged. Edges added before the failure
            // stay in the graph, and ordering then relies on getTypeRank.
            Scope.getCurrentScope().getLog(getClass()).warning("Error querying MySQL foreign key dependencies: " + e.getMessage() + ". Falling back to type ranking only.");
        }
    }

    private List<Map<String, ?>> queryForForeignKeyDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        // DISTINCT collapses the one-row-per-column output of composite foreign keys into one row
        // per table pair. Rows with a null REFERENCED_TABLE_NAME are primary or unique key
        // columns, not foreign keys.
        String sql = "SELECT DISTINCT " +
                "kcu.TABLE_SCHEMA, " +
                "kcu.TABLE_NAME, " +
                "kcu.REFERENCED_TABLE_SCHEMA, " +
                "kcu.REFERENCED_TABLE_NAME " +
                "FROM " +
                "INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu " +
                "WHERE " +
                "kcu.REFERENCED_TABLE_NAME IS NOT NULL " +
                "AND kcu.TABLE_SCHEMA IN (" + StringUtil.join(schemas, ", ", schema -> "?") + ") " +
                "ORDER BY kcu.TABLE_NAME, kcu.REFERENCED_TABLE_NAME";

        // One "?" is generated per schema, so for ["a", "b"] the clause is "IN (?, ?)". The
        // parameters are bound from schemas.toArray() in the same order.
        return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
    }

    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Views from both snapshots are merged, so a view that exists on only one side can
            // still be a dependency source or target.
            Set<View> allViews = new HashSet<>();
            if (referenceSnapshot != null) {
                allViews.addAll(referenceSnapshot.get(View.class));
            }
            if (comparisonSnapshot != null) {
                allViews.addAll(comparisonSnapshot.get(View.class));
            }

            // viewMap resolves exact "schema.view" keys. viewNameSet holds lowercase bare names as
            // a quick filter, so most regex hits that are plain tables are dropped before findKey
            // scans the map.
            Map<String, View> viewMap = new HashMap<>();
            Set<String> viewNameSet = new HashSet<>();
            for (View view : allViews) {
                // schemas.contains is case-sensitive, so a view is only included when its schema
                // name matches a listed name exactly.
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String fullName = view.getSchema().getName() + "." + view.getName();
                    viewMap.put(fullName, view);
                    viewNameSet.add(view.getName().toLowerCase());
                }
            }

            int addedCount = 0;
            for (View view : allViews) {
                if (view.getSchema() == null || !schemas.contains(view.getSchema().getName())) {
                    continue;
                }

                String viewFullName = view.getSchema().getName() + "." + view.getName();
                String viewDefinition = view.getDefinition();

                // Views with no stored definition cannot be parsed and add no edges.
                if (viewDefinition == null || viewDefinition.trim().isEmpty()) {
                    continue;
                }

                addedCount += parseViewDependencies(graph, view, viewFullName, viewDefinition, viewNameSet, viewMap);
            }

            Scope.getCurrentScope().getLog(getClass()).info("Added " + addedCount + " MySQL view dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing MySQL view dependencies: " + e.getMessage() + ". Falling back to type ranking only.");
        }
    }

    /**
     * Parse a single view's definition and add dependencies to the graph.
     *
     * @return number of dependencies added
     */
    private int parseViewDependencies(DependencyUtil.DependencyGraph graph, View view, String viewFullName,
            String viewDefinition, Set<String> viewNameSet, Map<String, View> viewMap) {
        try {
            // All three patterns run over the same text and share foundDeps. A view found by more
            // than one pattern is therefore added and counted once, and the return value counts
            // distinct referenced views.
            String sql = viewDefinition;
            Set<String> foundDeps = new HashSet<>();

            matchViewPattern(graph, view, viewFullName, sql, VIEW_QUALIFIED_PATTERN, viewNameSet, viewMap, foundDeps, true);
            // The qualified pattern must run first. The simple pattern also matches "FROM
            // shop.v_orders", but it captures only "shop", which normally is not a view name.
            matchViewPattern(graph, view, viewFullName, sql, VIEW_SIMPLE_PATTERN, viewNameSet, viewMap, foundDeps, false);
            matchViewPattern(graph, view, viewFullName, sql, VIEW_SUBQUERY_PATTERN, viewNameSet, viewMap, foundDeps, false);

            return foundDeps.size();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing view definition for " + viewFullName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Match a view pattern and add dependencies for any found view references.
     */
    private void matchViewPattern(DependencyUtil.DependencyGraph graph, View view, String viewFullName,
            String sql, Pattern pattern, Set<String> viewNameSet, Map<String, View> viewMap,
            Set<String> foundDeps, boolean hasSchemaCapture) {
        // Only references that resolve to another known view produce edges; references to tables
        // are ignored here because foreign keys and type ranks cover them.
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String referencedView = null;

            // Only the qualified pattern has two capture groups. The others are read through group
            // 1 and resolved in the referencing view's own schema.
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                String schemaName = matcher.group(1).trim();
                String tableName = matcher.group(2).trim();

                if (isSqlKeyword(tableName)) {
                    continue;
                }

                if (viewNameSet.contains(tableName.toLowerCase())) {
                    // Given "JOIN shop.V_Orders", the lookup first tries "shop.V_Orders" exactly,
                    // then matches "shop.v_orders" ignoring case. A null result fails containsKey,
                    // so no edge is added.
                    String candidate = findKey(viewMap, schemaName + "." + tableName);
                    if (viewMap.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            } else {
                String tableName = matcher.group(1).trim();

                if (isSqlKeyword(tableName)) {
                    continue;
                }

                if (viewNameSet.contains(tableName.toLowerCase())) {
                    // An unqualified name is assumed to live in the same schema as the view that
                    // uses it. A same-named view in another schema is not matched.
                    String candidate = findKey(viewMap, view.getSchema().getName() + "." + tableName);
                    if (viewMap.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            }

            // foundDeps.add returns false for a view already linked, which stops duplicate edges.
            // The equals check stops a view from depending on itself.
            if (referencedView != null && !referencedView.equals(viewFullName) && foundDeps.add(referencedView)) {
                graph.add(referencedView, viewFullName);
                Scope.getCurrentScope().getLog(getClass()).fine("Added MySQL view dependency: " + referencedView + " -> " + viewFullName);
            }
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Routines from both snapshots are merged, the same way views are above.
            Set<StoredDatabaseLogic> allStoredLogic = new HashSet<>();
            if (referenceSnapshot != null) {
                allStoredLogic.addAll(getStoredLogicFromSnapshot(referenceSnapshot));
            }
            if (comparisonSnapshot != null) {
                allStoredLogic.addAll(getStoredLogicFromSnapshot(comparisonSnapshot));
            }

            Map<String, StoredDatabaseLogic> logicMap = new HashMap<>();
            Set<String> funcNameSet = new HashSet<>();
            for (StoredDatabaseLogic logic : allStoredLogic) {
                if (logic.getSchema() != null && schemas.contains(logic.getSchema().getName())) {
                    // Parameter lists are stripped so that keys built here match bare call names
                    // in bodies. If two routines share a schema and base name, the later put
                    // replaces the earlier one.
                    String baseName = stripParameters(logic.getName());
                    String fullName = logic.getSchema().getName() + "." + baseName;
                    logicMap.put(fullName, logic);
                    funcNameSet.add(baseName.toLowerCase());
                }
            }

            int addedCount = 0;
            for (StoredDatabaseLogic logic : allStoredLogic) {
                if (logic.getSchema() == null || !schemas.contains(logic.getSchema().getName())) {
                    continue;
                }

                String baseName = stripParameters(logic.getName());
                String logicFullName = logic.getSchema().getName() + "." + baseName;
                String body = logic.getBody();

                // Routines without a body are skipped and add no edges.
                if (body == null || body.trim().isEmpty()) {
                    continue;
                }

                addedCount += parseStoredLogicDependencies(graph, logic, logicFullName, body, funcNameSet, logicMap);
            }

            Scope.getCurrentScope().getLog(getClass()).info("Added " + addedCount + " MySQL stored logic dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing MySQL stored procedure dependencies: " + e.getMessage() + ". Falling back to type ranking only.");
        }
    }

    /**
     * Parse stored logic body for function/procedure calls and add dependencies.
     */
    private int parseStoredLogicDependencies(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic logic,
            String logicFullName, String body, Set<String> funcNameSet, Map<String, StoredDatabaseLogic> logicMap) {
        try {
            String sql = body;
            Set<String> foundDeps = new HashSet<>();

            // The bare-call pattern also matches built-in functions and keywords followed by "(".
            // These are filtered by the keyword set and by funcNameSet, so only calls to known
            // routines become edges.
            matchFuncPattern(graph, logic, logicFullName, sql, FUNC_CALL_PATTERN, funcNameSet, logicMap, foundDeps, false);
            matchFuncPattern(graph, logic, logicFullName, sql, FUNC_QUALIFIED_PATTERN, funcNameSet, logicMap, foundDeps, true);
            // CALL matches that contain a dot keep the dot in the captured name. Such a name is
            // not in funcNameSet, so only an unqualified CALL target is resolved, in the caller's
            // schema.
            matchFuncPattern(graph, logic, logicFullName, sql, CALL_PATTERN, funcNameSet, logicMap, foundDeps, false);

            return foundDeps.size();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing stored logic body for " + logicFullName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Match a function pattern and add dependencies for any found references.
     */
    private void matchFuncPattern(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic logic,
            String logicFullName, String sql, Pattern pattern, Set<String> funcNameSet,
            Map<String, StoredDatabaseLogic> logicMap, Set<String> foundDeps, boolean hasSchemaCapture) {
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String referencedFunc = null;

            // The schema-qualified pattern uses both groups. The other two patterns resolve the
            // name in the calling routine's schema.
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                String schemaName = matcher.group(1).trim();
                String funcName = matcher.group(2).trim();

                if (isSqlKeyword(funcName)) {
                    continue;
                }

                // Names are compared in lowercase because funcNameSet holds lowercase base names.
                if (funcNameSet.contains(funcName.toLowerCase())) {
                    String candidate = findKey(logicMap, schemaName + "." + funcName);
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            } else {
                String funcName = matcher.group(1).trim();

                if (isSqlKeyword(funcName)) {
                    continue;
                }

                if (funcNameSet.contains(funcName.toLowerCase())) {
                    String candidate = findKey(logicMap, logic.getSchema().getName() + "." + funcName);
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            }

            // A recursive call to itself is skipped. A routine called several times, or matched by
            // more than one pattern, is linked only once.
            if (referencedFunc != null && !referencedFunc.equals(logicFullName) && foundDeps.add(referencedFunc)) {
                graph.add(referencedFunc, logicFullName);
                Scope.getCurrentScope().getLog(getClass()).fine("Added MySQL function dependency: " + referencedFunc + " -> " + logicFullName);
            }
        }
    }

    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // No levels are computed here. Ordering for MySQL relies on getTypeRank together with the
        // edges added above.
        Scope.getCurrentScope().getLog(getClass()).fine("MySQL dependency levels calculated via type ranking system");
    }

    /**
     * Helper method to build a qualified name from schema and object columns in a result row.
     * Supports both lowercase and uppercase column names for database compatibility.
     */
    private String buildObjectName(Map<String, ?> row, String schemaColumn, String nameColumn) {
        // The caller passes uppercase column names, so the upper-case retry looks up the same key;
        // a missing column stays null.
        String schema = (String) row.get(schemaColumn);
        if (schema == null) {
            schema = (String) row.get(schemaColumn.toUpperCase());
        }
        String name = (String) row.get(nameColumn);
        if (name == null) {
            name = (String) row.get(nameColumn.toUpperCase());
        }

        // A row with no schema yields the bare trimmed name. A row with no name yields null, and
        // the caller skips that row.
        if (schema != null && name != null) {
            return schema.trim() + "." + name.trim();
        } else if (name != null) {
            return name.trim();
        }

        return null;
    }

    /**
     * Extract StoredDatabaseLogic objects from a DatabaseSnapshot.
     * Looks for Functions and Procedures in the snapshot's internal DatabaseObjectCollection.
     */
    protected Set<StoredDatabaseLogic> getStoredLogicFromSnapshot(DatabaseSnapshot snapshot) {
        Set<StoredDatabaseLogic> result = new HashSet<>();

        // A null snapshot gives an empty set, not an exception.
        if (snapshot == null) {
            return result;
        }

        try {
            // Routines are read from the snapshot's serialized "objects" field. Entries are chosen
            // by simple class name, and each object must also be StoredDatabaseLogic.
            Object objects = snapshot.getSerializableFieldValue("objects");
            if (objects instanceof DatabaseObjectCollection) {
                DatabaseObjectCollection objectCollection = (DatabaseObjectCollection) objects;

                for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry :
                         objectCollection.toMap().entrySet()) {

                    String className = entry.getKey().getSimpleName();

                    if ("Function".equals(className) || "Procedure".equals(className) || "StoredProcedure".equals(className)) {
                        for (DatabaseObject dbObject : entry.getValue()) {
                            if (dbObject instanceof StoredDatabaseLogic) {
                                StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) dbObject;
                                result.add(storedLogic);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If reading fails partway, the routines collected so far are still returned.
            Scope.getCurrentScope().getLog(getClass()).warning("Error extracting stored logic from snapshot: " + e.getMessage());
        }

        return result;
    }

    /**
     * Strip parameter list from a function name for consistent lookups.
     * Converts "my_func(int)" to "my_func".
     */
    protected String stripParameters(String name) {
        // Only a '(' after position 0 counts, so a name with no '(' or one starting with '(' is
        // returned unchanged. A null name throws.
        int parenIndex = name.indexOf('(');
        if (parenIndex > 0) {
            return name.substring(0, parenIndex);
        }
        return name;
    }

    /**
     * The map key equal to the candidate, else the one equal to it ignoring case (routine names are
     * case-insensitive, and so are table names under lower_case_table_names); null if none.
     */
    private static String findKey(Map<String, ?> map, String candidate) {
        // The exact match is tried first, so the linear scan over all keys only runs when the case
        // differs. If several keys differ only in case, the first one in HashMap iteration order
        // is returned.
        if (map.containsKey(candidate)) {
            return candidate;
        }
        for (String key : map.keySet()) {
            if (key.equalsIgnoreCase(candidate)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Check if a token is a SQL keyword that should be skipped during object matching.
     */
    private static boolean isSqlKeyword(String token) {
        // Lowercasing makes the check case-insensitive, so "FROM", "From" and "from" are all
        // skipped.
        return SQL_KEYWORDS.contains(token.toLowerCase());
    }

    /**
     * Create the set of SQL keywords to exclude from object matching.
     */
    private static Set<String> createSqlKeywordSet() {
        // The set also holds many MySQL built-in function names. A user routine or view with one
        // of these names, such as "format", is never linked. Repeated entries such as "end" and
        // "repeat" collapse into a single element.
        return new HashSet<>(Arrays.asList(
            "select", "from", "where", "join", "inner", "left", "right", "outer", "on",
            "as", "and", "or", "in", "not", "null", "case", "when", "then", "else",
            "end", "group", "by", "having", "order", "limit", "offset", "union",
            "all", "distinct", "count", "sum", "avg", "max", "min", "coalesce",
            "extract", "day", "month", "year", "now", "true", "false", "cast",
            "varchar", "text", "integer", "bigint", "numeric", "boolean",
            "timestamp", "date", "time", "exists", "between", "like",
            "concat", "format", "set", "into", "values", "update",
            "delete", "insert", "create", "drop", "alter", "table",
            "index", "view", "function", "procedure", "trigger",
            "if", "begin", "end", "return", "returns", "declare",
            "while", "loop", "repeat", "until", "for", "each",
            "row", "after", "before", "signal", "resignal",
            "handler", "continue", "exit", "current_timestamp",
            "current_date", "current_time", "curdate", "curtime",
            "sysdate", "date_format", "str_to_date", "timestampdiff",
            "timestampadd", "datediff", "adddate", "subdate",
            "date_add", "date_sub", "last_insert_id", "connection_id",
            "database", "user", "version", "length", "char_length",
            "character_length", "ascii", "ord", "substring", "substr",
            "mid", "replace", "repeat", "reverse", "lcase", "lower",
            "ucase", "upper", "ltrim", "rtrim", "trim", "space",
            "locate", "position", "instr", "find_in_set", "field",
            "elt", "make_set", "export_set", "lpad", "rpad",
            "strcmp", "soundex", "quote", "hex", "unhex", "bin",
            "oct", "conv", "inet_aton", "inet_ntoa", "abs", "sign",
            "mod", "floor", "ceiling", "ceil", "round", "div",
            "pow", "power", "sqrt", "exp", "ln", "log", "log2",
            "log10", "sin", "cos", "tan", "asin", "acos", "atan",
            "atan2", "cot", "rand", "degrees", "radians", "truncate",
            "least", "greatest", "interval", "ifnull", "nullif", "isnull"
        ));
    }
}
