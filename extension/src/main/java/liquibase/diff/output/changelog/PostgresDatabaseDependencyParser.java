package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.EnumType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.DatabaseFunction;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil.DependencyGraph;
import liquibase.util.StringUtil;

/**
 * PostgreSQL-specific database dependency parser using regex-based parsing.
 *
 * <p>This parser provides dependency extraction for PostgreSQL-specific object types,
 * with special handling of PostgreSQL naming patterns and object hierarchies.
 *
 * <p>PostgreSQL-specific dependency rules:
 * - Functions and procedures may depend on other functions and procedures
 * - Circular dependencies may exist, requires careful ordering
 * - Materialized views have specific ordering requirements after regular views
 * - Composite types and enum types are created before tables that use them
 * - User-defined types (UDTs) and domains are created before tables that use them
 */
public class PostgresDatabaseDependencyParser implements DatabaseDependencyParser {

    // PostgreSQL-specific regex patterns for extracting view dependencies.
    // Each pattern is applied in turn; references already found are skipped.
    //
    //   1. VIEW_FROM_JOIN_ALIAS_PATTERN -- "FROM/JOIN table alias" (with optional
    //      parentheses). Captures the table reference followed by its alias.
    //   2. VIEW_FROM_JOIN_SIMPLE_PATTERN -- FROM/JOIN/UPDATE/INSERT INTO/DELETE FROM
    //      followed by a reference, with no alias required.
    //   3. VIEW_PAREN_REF_PATTERN -- "(table alias)" parenthesized refs, e.g. "(orders o)".
    private static final Pattern VIEW_FROM_JOIN_ALIAS_PATTERN =
        Pattern.compile("(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|JOIN)\\s*\\(?([a-zA-Z_][a-zA-Z0-9_.]*?)\\s+[a-zA-Z_]");

    private static final Pattern VIEW_FROM_JOIN_SIMPLE_PATTERN =
        Pattern.compile("(?:from|join|update|insert\\s+into|delete\\s+from)\\s+([a-zA-Z_][a-zA-Z0-9_.]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern VIEW_PAREN_REF_PATTERN =
        Pattern.compile("\\(\\s*([a-zA-Z_][a-zA-Z0-9_.]+)\\s+[a-zA-Z_]", Pattern.CASE_INSENSITIVE);

    // Function/procedure dependency patterns (PostgreSQL specific)
    private static final Pattern PROC_UNQUALIFIED_CALL_PATTERN =
        Pattern.compile("(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");

    private static final Pattern PROC_QUALIFIED_CALL_PATTERN =
        Pattern.compile("(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*\\.[a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");

    private static final Pattern PROC_CALL_STMT_PATTERN =
        Pattern.compile("(?i)\\bCALL\\s+([a-zA-Z_][a-zA-Z0-9_.]*)");

    // Boolean attribute keys used on StoredDatabaseLogic to flag table orderings.
    private static final String REFERENCED_BY_TABLE_DEFAULT_ATTR = "referencedByTableDefault";
    private static final String REFERENCED_BY_INDEX_EXPRESSION_ATTR = "referencedByIndexExpression";

    // Common SQL keywords and PostgreSQL built-in functions to ignore
    private static final Set<String> SQL_KEYWORDS = Set.of(
        "select", "from", "where", "join", "inner", "left", "right", "outer", "on", "as",
        "and", "or", "in", "not", "null", "case", "when", "then", "else", "end", "group",
        "by", "having", "order", "limit", "offset", "union", "all", "distinct", "count",
        "sum", "avg", "max", "min", "coalesce", "extract", "day", "month", "year", "now",
        "true", "false", "cast", "varchar", "text", "integer", "bigint", "numeric",
        "boolean", "timestamp", "date", "time", "array", "any", "some", "exists",
        "between", "like", "ilike", "into", "declare", "begin", "return", "returns",
        "perform", "raise", "exception", "new", "old", "tg_op", "tg_table_name",
        "current_timestamp", "current_user", "row_to_json", "jsonb", "to_char",
        "lpad", "nextval", "initcap", "trim", "encode", "digest"
    );

    // The host's graph cannot be read back, so the edges added here are kept beside it: node -> nodes it depends on.
    private final Map<DependencyGraph, Map<String, List<String>>> dependencies = Collections.synchronizedMap(new WeakHashMap<>());

    private void addEdge(DependencyGraph graph, String from, String to) {
        graph.add(from, to);
        dependenciesIn(graph).computeIfAbsent(to, k -> new ArrayList<>()).add(from);
    }

    private Map<String, List<String>> dependenciesIn(DependencyGraph graph) {
        return dependencies.computeIfAbsent(graph, g -> new HashMap<>());
    }

    @Override
    public boolean supports(Database database) {
        // PostgreSQL-specific dependency parsing, Pro license required
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        return database instanceof PostgresDatabase;
    }

    @Override
    public void addViewDependencies(DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            Set<View> allViews = collectViews(referenceSnapshot, comparisonSnapshot);

            // Create lookup maps for efficient view resolution
            Map<String, View> viewMap = new HashMap<>();
            Set<String> allViewNames = new HashSet<>();

            for (View view : allViews) {
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String fullName = view.getSchema().getName() + "." + view.getName();
                    viewMap.put(fullName, view);
                    allViewNames.add(view.getName().toLowerCase());
                }
            }

            // Extract view dependencies using regex
            for (View view : allViews) {
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String viewFullName = view.getSchema().getName() + "." + view.getName();
                    String viewDefinition = view.getDefinition();

                    if (viewDefinition == null || viewDefinition.trim().isEmpty()) {
                        continue;
                    }

                    parseViewDependenciesWithRegex(graph, view, viewFullName, viewDefinition, allViewNames, viewMap);
                }
            }

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing PostgreSQL view dependencies: " + e.getMessage(), e);
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            Set<StoredDatabaseLogic> allProcs = collectStoredProcedures(referenceSnapshot, comparisonSnapshot);

            // Create lookup maps for efficient procedure resolution
            Map<String, StoredDatabaseLogic> procMap = new HashMap<>();  // Key: "schema.procname", Value: procedure
            Set<String> allProcNames = new HashSet<>();                  // Just procedure names (unqualified, lowercase)

            for (StoredDatabaseLogic proc : allProcs) {
                if (proc.getSchema() != null && schemas.contains(proc.getSchema().getName())) {
                    String baseName = stripParameters(proc.getName());
                    String fullBaseName = proc.getSchema().getName() + "." + baseName;
                    procMap.put(fullBaseName, proc);
                    allProcNames.add(baseName.toLowerCase());
                }
            }

            // Extract stored procedure dependencies using regex
            for (StoredDatabaseLogic proc : allProcs) {
                if (proc.getSchema() == null || !schemas.contains(proc.getSchema().getName())) {
                    continue;
                }

                String procFullName = proc.getSchema().getName() + "." + stripParameters(proc.getName());
                String procBody = proc.getBody();

                if (procBody == null || procBody.trim().isEmpty()) {
                    continue;
                }

                parseStoredProcDependenciesWithRegex(graph, proc, procFullName, procBody, allProcNames, procMap);
            }

            // Parse parameter types of functions/procedures to capture composite/enum type dependencies
            addFunctionParameterTypeDependencies(graph, schemas, referenceSnapshot, comparisonSnapshot, allProcs);

            // Parse table column DEFAULT values for function invocations.
            // Captures both qualified (public.fn_x) and unqualified (fn_x) forms.
            addTableDefaultValueFunctionDependencies(graph, schemas, referenceSnapshot, comparisonSnapshot,
                    allProcNames, procMap);

            // Parse index expression columns for function invocations. Like
            // the DEFAULT walker above, this captures both qualified and
            // unqualified forms and flags the procedure so its rank is promoted.
            addIndexExpressionFunctionDependencies(graph, schemas, referenceSnapshot, comparisonSnapshot,
                    allProcNames, procMap);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing PostgreSQL stored procedure dependencies: " + e.getMessage(), e);
        }
    }


    @Override
    public void addSystemCatalogDependencies(DependencyGraph graph, List<String> schemas) {
        // No PostgreSQL-specific system catalog dependencies are added
    }

    @Override
    public void calculateDependencyLevels(DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Calculate stored procedure dependency levels
            calculateStoredProcDependencyLevels(graph, schemas, referenceSnapshot, comparisonSnapshot);

            // Calculate view dependency levels for PostgreSQL-specific ordering
            calculateViewDependencyLevels(graph, schemas, referenceSnapshot, comparisonSnapshot);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error calculating PostgreSQL dependency levels: " + e.getMessage(), e);
        }
    }

    @Override
    public int getTypeRank(DatabaseObject obj) {
        if (obj == null) {
            return 99; // Default fallback
        }

        String className = obj.getClass().getSimpleName();

        switch (className) {
            case "Schema":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.SCHEMA_RANGE_START, PostgreSQLTypeRangeConstants.SCHEMA_RANGE_END, 0);

            case "CompositeType":
            case "EnumType":
            case "UserDefinedType":
            case "Domain":
                // Type definitions must be created early so that tables, views,
                // and procedures can reference them
                Integer typeDependencyLevel = obj.getAttribute("typeDependencyLevel", Integer.class);
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.TYPE_RANGE_START, PostgreSQLTypeRangeConstants.TYPE_RANGE_END,
                    typeDependencyLevel != null ? typeDependencyLevel : 0); // Dependency depth within range

            case "Sequence":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.SEQUENCE_RANGE_START, PostgreSQLTypeRangeConstants.SEQUENCE_RANGE_END, 0);

            case "Table":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.TABLE_RANGE_START, PostgreSQLTypeRangeConstants.TABLE_RANGE_END, 0);

            case "PrimaryKey":
            case "UniqueConstraint":
            case "ForeignKey":
            case "Constraint":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.CONSTRAINT_RANGE_START, PostgreSQLTypeRangeConstants.CONSTRAINT_RANGE_END, 0);

            case "Index":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.INDEX_RANGE_START, PostgreSQLTypeRangeConstants.INDEX_RANGE_END, 0);

            case "Column":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.COLUMN_RANGE_START, PostgreSQLTypeRangeConstants.COLUMN_RANGE_END, 0);

            case "Trigger":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.TRIGGER_RANGE_START, PostgreSQLTypeRangeConstants.TRIGGER_RANGE_END, 0);

            default:
                // Handle functions and procedures using dependency-based ranking
                if (obj instanceof StoredDatabaseLogic) {
                    StoredDatabaseLogic storedProc = (StoredDatabaseLogic) obj;

                    // Check if this function/procedure is referenced by table constraints
                    // (DEFAULT values or index expressions) and should be created before tables
                    Boolean referencedByDefault = storedProc.getAttribute(REFERENCED_BY_TABLE_DEFAULT_ATTR, Boolean.class);
                    Boolean referencedByIndex = storedProc.getAttribute(REFERENCED_BY_INDEX_EXPRESSION_ATTR, Boolean.class);

                    if (Boolean.TRUE.equals(referencedByDefault) || Boolean.TRUE.equals(referencedByIndex)) {
                        // Functions used in table definitions need to be created before tables
                        return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.SEQUENCE_RANGE_START, PostgreSQLTypeRangeConstants.SEQUENCE_RANGE_END, 1); // Position 1 within sequence range
                    }

                    // Use dependency depth for functions/procedures - more dependencies get higher depth
                    Integer procLevel = storedProc.getAttribute("storedProcedureDependencyLevel", Integer.class);
                    return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.FUNCTION_RANGE_START, PostgreSQLTypeRangeConstants.FUNCTION_RANGE_END,
                        procLevel != null ? procLevel : 0); // Actual dependency depth within range
                }

                // Handle views using recursive dependency-based ranking
                if (obj instanceof View) {
                    View view = (View) obj;
                    Integer viewLevel = view.getAttribute("viewDependencyLevel", Integer.class);
                    int level = viewLevel != null ? viewLevel : 0;

                    if (className.contains("Materialized")) {
                        // Materialized views get higher depth within the view range
                        return Math.min(PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.VIEW_RANGE_START, PostgreSQLTypeRangeConstants.VIEW_RANGE_END, level) + 5, PostgreSQLTypeRangeConstants.VIEW_RANGE_END);
                    } else {
                        return PostgreSQLTypeRangeConstants.calculateRankInRange(PostgreSQLTypeRangeConstants.VIEW_RANGE_START, PostgreSQLTypeRangeConstants.VIEW_RANGE_END, level);
                    }
                }

                return 999; // Very high rank for unknown types
        }
    }

    @Override
    public String convertStoredLogicObjectName(String schemaName, String objectName) {
        String fullName = schemaName + "." + objectName;

        if (objectName.contains("(") && objectName.contains(")")) {
            Pattern pattern = Pattern.compile(".*?[(]+(.*)?[)]+[\\s]*?$");
            Matcher paramMatcher = pattern.matcher(objectName);
            if (paramMatcher.matches()) {
                String editedParameters = paramMatcher.group(1);
                String originalParameters = editedParameters;
                for(String parameter : paramMatcher.group(1).split(",")) {
                    parameter = parameter.trim();
                    String parameterWithoutMode = StringUtil.join(Arrays.copyOfRange(parameter.split(" "), 1, parameter.split(" ").length), " ");
                    editedParameters = editedParameters.replace(parameter, parameterWithoutMode);
                }
                fullName = schemaName + "." + objectName
                .replace(originalParameters, editedParameters)
                .replace(", ", ",");
            }
        }

        return fullName;
    }

    /**
     * Parses view dependencies using PostgreSQL-specific regex patterns.
     * Handles PostgreSQL view syntax and naming conventions.
     */
    private void parseViewDependenciesWithRegex(DependencyGraph graph, View view, String viewFullName,
                                              String viewDefinition, Set<String> allViewNames, Map<String, View> viewMap) {
        String sql = viewDefinition.toLowerCase();
        Set<String> foundDependencies = new HashSet<>();

        // Apply each PostgreSQL-specific pattern
        findViewDependenciesWithPattern(graph, view, viewFullName, sql, VIEW_FROM_JOIN_ALIAS_PATTERN, allViewNames, viewMap, foundDependencies);
        findViewDependenciesWithPattern(graph, view, viewFullName, sql, VIEW_FROM_JOIN_SIMPLE_PATTERN, allViewNames, viewMap, foundDependencies);
        findViewDependenciesWithPattern(graph, view, viewFullName, sql, VIEW_PAREN_REF_PATTERN, allViewNames, viewMap, foundDependencies);
    }

    /**
     * Finds view dependencies using a specific PostgreSQL regex pattern
     */
    private void findViewDependenciesWithPattern(DependencyGraph graph, View view, String viewFullName,
                                               String sql, Pattern pattern, Set<String> allViewNames,
                                               Map<String, View> viewMap, Set<String> foundDependencies) {
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String token = matcher.group(1).trim();

            // Skip empty tokens and keywords
            if (token.isEmpty() || isSqlKeyword(token) || token.matches("\\d+")) {
                continue;
            }

            // Resolve the reference
            String referencedView = resolveViewReference(token, view, allViewNames, viewMap);
            if (referencedView != null && !referencedView.equals(viewFullName) && !foundDependencies.contains(referencedView)) {
                addEdge(graph, referencedView, viewFullName);
                foundDependencies.add(referencedView);
                view.setAttribute("hasViewDependencies", true);
            }
        }
    }

    /**
     * Resolves a view reference to its fully qualified name
     */
    private String resolveViewReference(String token, View view, Set<String> allViewNames, Map<String, View> viewMap) {
        if (token.contains(".")) {
            // Already qualified - verify it exists
            if (viewMap.containsKey(token)) {
                return token;
            }

            // Try with the view's own schema
            String[] parts = token.split("\\.");
            if (parts.length == 2 && allViewNames.contains(parts[1].toLowerCase())) {
                String candidateFullName = view.getSchema().getName() + "." + parts[1];
                if (viewMap.containsKey(candidateFullName)) {
                    return candidateFullName;
                }
            }
        } else {
            // Unqualified - check if it's a view in the same schema
            if (allViewNames.contains(token.toLowerCase())) {
                String candidateFullName = view.getSchema().getName() + "." + token;
                if (viewMap.containsKey(candidateFullName)) {
                    return candidateFullName;
                }
            }
        }

        return null;
    }

    /**
     * Parses stored procedure dependencies using PostgreSQL-specific regex patterns.
     * Looks for references in CALL statements, unqualified and schema-qualified function calls.
     */
    private void parseStoredProcDependenciesWithRegex(DependencyGraph graph, StoredDatabaseLogic proc,
                                                    String procFullName, String procBody, Set<String> allProcNames,
                                                    Map<String, StoredDatabaseLogic> procMap) {
        String sql = procBody.toLowerCase();
        Set<String> foundDependencies = new HashSet<>();

        // Apply each stored procedure pattern
        findProcDependenciesWithPattern(graph, proc, procFullName, sql, PROC_UNQUALIFIED_CALL_PATTERN, allProcNames, procMap, foundDependencies);
        findProcDependenciesWithPattern(graph, proc, procFullName, sql, PROC_QUALIFIED_CALL_PATTERN, allProcNames, procMap, foundDependencies);
        findProcDependenciesWithPattern(graph, proc, procFullName, sql, PROC_CALL_STMT_PATTERN, allProcNames, procMap, foundDependencies);
    }

    /**
     * Finds stored procedure dependencies using a specific PostgreSQL regex pattern
     */
    private void findProcDependenciesWithPattern(DependencyGraph graph, StoredDatabaseLogic proc,
                                               String procFullName, String sql, Pattern pattern,
                                               Set<String> allProcNames, Map<String, StoredDatabaseLogic> procMap,
                                               Set<String> foundDependencies) {
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String token = matcher.group(1).trim();

            // Skip empty tokens and keywords
            if (token.isEmpty() || isSqlKeyword(token) || token.matches("\\d+")) {
                continue;
            }

            // Resolve the reference
            String referencedProc = resolveProcReference(token, proc, allProcNames, procMap);
            if (referencedProc != null && !referencedProc.equals(procFullName) && !foundDependencies.contains(referencedProc)) {
                addEdge(graph, referencedProc, procFullName);
                foundDependencies.add(referencedProc);
                proc.setAttribute("hasStoredProcedureDependencies", true);
            }
        }
    }

    /**
     * Resolves a procedure reference to its fully qualified name
     */
    private String resolveProcReference(String token, StoredDatabaseLogic proc,
                                      Set<String> allProcNames, Map<String, StoredDatabaseLogic> procMap) {
        if (token.contains(".")) {
            // Already qualified - verify it exists
            if (procMap.containsKey(token)) {
                return token;
            }
        } else {
            // Unqualified - check if it's a procedure in the same schema
            if (allProcNames.contains(token)) {
                String candidateFullName = proc.getSchema().getName() + "." + token;
                if (procMap.containsKey(candidateFullName)) {
                    return candidateFullName;
                }
            }
        }

        return null;
    }

    /**
     * Extracts function/procedure references from table column DEFAULT values.
     * Uses unqualified-name matching for both qualified (public.fn_x) and
     * unqualified (fn_x) forms, and flags each referenced procedure with
     * {@link #REFERENCED_BY_TABLE_DEFAULT_ATTR} so its rank can be
     * promoted for correct creation ordering.
     */
    private void addTableDefaultValueFunctionDependencies(DependencyGraph graph, List<String> schemas,
                                                           DatabaseSnapshot referenceSnapshot,
                                                           DatabaseSnapshot comparisonSnapshot,
                                                           Set<String> allProcNames,
                                                           Map<String, StoredDatabaseLogic> procMap) {
        Set<Table> allTables = collectTables(referenceSnapshot, comparisonSnapshot);

        for (Table table : allTables) {
            if (table.getSchema() == null || !schemas.contains(table.getSchema().getName())) {
                continue;
            }

            String tableFullName = table.getSchema().getName() + "." + table.getName();

            List<Column> columns = table.getColumns();
            if (columns == null) {
                continue;
            }

            for (Column column : columns) {
                Object defaultValue = column.getDefaultValue();
                if (!(defaultValue instanceof DatabaseFunction)) {
                    continue;
                }

                String funcExpr = ((DatabaseFunction) defaultValue).getValue();
                if (funcExpr == null || funcExpr.isEmpty()) {
                    continue;
                }

                // Match both qualified (public.fn_x) and unqualified (fn_x) calls.
                // The unqualified pattern matches the function name after any schema
                // qualifier, so the proc is resolved by its unqualified name.
                Matcher m = PROC_UNQUALIFIED_CALL_PATTERN.matcher(funcExpr.toLowerCase());
                while (m.find()) {
                    String token = m.group(1).trim();
                    if (token.isEmpty() || isSqlKeyword(token)) {
                        continue;
                    }
                    // Only consider tokens that match a known procedure name
                    if (!allProcNames.contains(token)) {
                        continue;
                    }
                    String candidateFullName = table.getSchema().getName() + "." + token;
                    StoredDatabaseLogic proc = procMap.get(candidateFullName);
                    if (proc != null) {
                        proc.setAttribute(REFERENCED_BY_TABLE_DEFAULT_ATTR, Boolean.TRUE);
                        addEdge(graph, candidateFullName, tableFullName);
                    }
                }
            }
        }
    }

    /**
     * Extracts function/procedure references from index expression columns.
     * Expression-index columns are flagged {@code computed=true} and carry the
     * expression as the column's name. We walk the columns, filter out regular
     * column references, and reuse the same unqualified-call regex used for
     * column DEFAULT values so qualified and unqualified function names behave
     * the same way.
     */
    private void addIndexExpressionFunctionDependencies(DependencyGraph graph, List<String> schemas,
                                                         DatabaseSnapshot referenceSnapshot,
                                                         DatabaseSnapshot comparisonSnapshot,
                                                         Set<String> allProcNames,
                                                         Map<String, StoredDatabaseLogic> procMap) {
        Set<Index> allIndexes = collectIndexes(referenceSnapshot, comparisonSnapshot);

        for (Index index : allIndexes) {
            if (index.getRelation() == null || index.getRelation().getSchema() == null
                    || !schemas.contains(index.getRelation().getSchema().getName())) {
                continue;
            }

            String schemaName = index.getRelation().getSchema().getName();
            String indexFullName = schemaName + "." + index.getName();

            List<Column> columns = index.getColumns();
            if (columns == null) {
                continue;
            }

            for (Column column : columns) {
                if (!Boolean.TRUE.equals(column.getComputed())) {
                    continue; // regular column reference, not an expression
                }
                String expression = column.getName();
                if (expression == null || expression.isEmpty()) {
                    continue;
                }
                Matcher m = PROC_UNQUALIFIED_CALL_PATTERN.matcher(expression.toLowerCase());
                while (m.find()) {
                    String token = m.group(1).trim();
                    if (token.isEmpty() || isSqlKeyword(token)) {
                        continue;
                    }
                    if (!allProcNames.contains(token)) {
                        continue;
                    }
                    String candidateFullName = schemaName + "." + token;
                    StoredDatabaseLogic proc = procMap.get(candidateFullName);
                    if (proc != null) {
                        proc.setAttribute(REFERENCED_BY_INDEX_EXPRESSION_ATTR, Boolean.TRUE);
                        addEdge(graph, candidateFullName, indexFullName);
                    }
                }
            }
        }
    }

    /**
     * Adds dependencies from stored procedures/functions to PostgreSQL composite
     * types and enum types used in their parameter signatures. This ensures types
     * are created BEFORE the procedures that use them.
     */
    private void addFunctionParameterTypeDependencies(DependencyGraph graph, List<String> schemas,
                                                       DatabaseSnapshot referenceSnapshot,
                                                       DatabaseSnapshot comparisonSnapshot,
                                                       Set<StoredDatabaseLogic> allProcs) {
        Map<String, String> typeNameToFullName = buildCompositeTypeLookup(schemas, referenceSnapshot, comparisonSnapshot);

        if (typeNameToFullName.isEmpty()) {
            // No composite or enum types available, nothing to do
            return;
        }

        for (StoredDatabaseLogic proc : allProcs) {
            if (proc.getSchema() == null || !schemas.contains(proc.getSchema().getName())) {
                continue;
            }

            addTypeDependenciesForFunction(graph, proc, typeNameToFullName);
        }
    }

    /**
     * Collects PostgreSQL composite types and enum types from the snapshots and builds
     * a lookup map from lowercase type name to fully qualified type name.
     */
    private Map<String, String> buildCompositeTypeLookup(List<String> schemas,
                                                          DatabaseSnapshot referenceSnapshot,
                                                          DatabaseSnapshot comparisonSnapshot) {
        Map<String, String> typeNameToFullName = new HashMap<>();

        for (CompositeType ct : collectCompositeTypes(referenceSnapshot, comparisonSnapshot)) {
            if (ct.getSchema() != null && schemas.contains(ct.getSchema().getName())) {
                String fullName = ct.getSchema().getName() + "." + ct.getName();
                typeNameToFullName.put(ct.getName().toLowerCase(), fullName);
            }
        }

        for (EnumType et : collectEnumTypes(referenceSnapshot, comparisonSnapshot)) {
            if (et.getSchema() != null && schemas.contains(et.getSchema().getName())) {
                String fullName = et.getSchema().getName() + "." + et.getName();
                typeNameToFullName.put(et.getName().toLowerCase(), fullName);
            }
        }

        return typeNameToFullName;
    }

    /**
     * For a single stored procedure/function, extracts type names from
     * its parameter signature (including OUT/INOUT parameters) and adds
     * dependency edges from the matching composite or enum type to the
     * procedure so that the type is created before the procedure.
     */
    private void addTypeDependenciesForFunction(DependencyGraph graph, StoredDatabaseLogic proc,
                                                 Map<String, String> typeNameToFullName) {
        String procName = proc.getName();
        int parenStart = procName.indexOf('(');
        int parenEnd = procName.lastIndexOf(')');

        if (parenStart < 0 || parenEnd <= parenStart) {
            return;
        }

        String paramList = procName.substring(parenStart + 1, parenEnd);
        if (paramList.trim().isEmpty()) {
            return;
        }

        String procFullName = proc.getSchema().getName() + "." + stripParameters(procName);
        Set<String> addedTypes = new HashSet<>();

        // Parse parameter list by splitting on commas
        for (String param : paramList.split(",")) {
            String baseTypeName = extractBaseTypeName(param.trim());
            if (baseTypeName == null) {
                continue;
            }

            String typeFullName = typeNameToFullName.get(baseTypeName.toLowerCase());
            if (typeFullName != null && !addedTypes.contains(typeFullName)) {
                addEdge(graph, typeFullName, procFullName);
                addedTypes.add(typeFullName);
            }
        }
    }

    /**
     * Extracts the base type name from a stored procedure parameter declaration.
     * PostgreSQL parameter signature format is:
     * {@code [IN | OUT | INOUT | VARIADIC] [param_name] param_type}.
     *
     * <p>The type is found via {@link #extractParameterTypeName}; a trailing
     * array suffix ({@code []}) and any schema qualifier are then removed.
     *
     * @param paramDeclaration the parameter declaration string
     * @return the type name, or null if no type can be determined
     */
    private String extractBaseTypeName(String paramDeclaration) {
        if (paramDeclaration.isEmpty()) {
            return null;
        }

        String typeName = extractParameterTypeName(paramDeclaration);
        if (typeName == null) {
            return null;
        }

        String baseTypeName = typeName.replaceAll("\\[\\]$", "").trim();

        // Strip a schema qualifier if present (e.g., public.employee_type OR pg_catalog.text -> employee_type OR text)
        if (baseTypeName.contains(".")) {
            baseTypeName = baseTypeName.substring(baseTypeName.lastIndexOf('.') + 1);
        }

        if (baseTypeName.isEmpty()) {
            return null;
        }

        return baseTypeName;
    }

    /**
     * Finds the type in a parameter declaration, skipping any leading
     * IN/OUT/INOUT/VARIADIC prefix and any parameter name.
     *
     * <p>Returns null when no tokens remain after prefix removal. Returns the sole
     * token when only one token remains (type-only form, no parameter name).
     * Otherwise the first remaining token is the parameter name and all following
     * tokens, joined by a space, are returned as the type.
     *
     * @param paramDeclaration the full parameter declaration, e.g. "employee_data employee_type"
     * @return the type name, or null if not determinable
     */
    private String extractParameterTypeName(String paramDeclaration) {
        String[] tokens = paramDeclaration.split("\\s+");

        if (tokens.length == 0) {
            return null;
        }

        // PostgreSQL parameter modes: IN (default), OUT (return value), INOUT (both),
        // VARIADIC (variable-length argument list). Strip any of these leading modes.
        int startIndex = 0;

        if (tokens.length > 1) {
            String firstToken = tokens[0].toUpperCase();
            if ("IN".equals(firstToken) || "OUT".equals(firstToken)
                    || "INOUT".equals(firstToken) || "VARIADIC".equals(firstToken)) {
                startIndex = 1;
            }
        }

        int remaining = tokens.length - startIndex;

        if (remaining <= 0) {
            return null;
        }
        if (remaining == 1) {
            return tokens[startIndex];
        }

        // Multiple tokens remain: the first is the parameter name, the rest form the
        // type (which may span several words, e.g. "double precision").
        return String.join(" ", Arrays.copyOfRange(tokens, startIndex + 1, tokens.length));
    }

    /**
     * Collects all views from both reference and comparison snapshots.
     */
    private Set<View> collectViews(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<View> allViews = new HashSet<>();
        if (referenceSnapshot != null) {
            allViews.addAll(referenceSnapshot.get(View.class));
        }
        if (comparisonSnapshot != null) {
            allViews.addAll(comparisonSnapshot.get(View.class));
        }
        return allViews;
    }

    /**
     * Collects all indexes from both reference and comparison snapshots.
     */
    private Set<Index> collectIndexes(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<Index> allIndexes = new HashSet<>();
        if (referenceSnapshot != null) {
            allIndexes.addAll(referenceSnapshot.get(Index.class));
        }
        if (comparisonSnapshot != null) {
            allIndexes.addAll(comparisonSnapshot.get(Index.class));
        }
        return allIndexes;
    }

    /**
     * Collects all tables from both reference and comparison snapshots.
     */
    private Set<Table> collectTables(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<Table> allTables = new HashSet<>();
        if (referenceSnapshot != null) {
            allTables.addAll(referenceSnapshot.get(Table.class));
        }
        if (comparisonSnapshot != null) {
            allTables.addAll(comparisonSnapshot.get(Table.class));
        }
        return allTables;
    }

    /**
     * Collects all PostgreSQL composite types from both reference and comparison snapshots.
     */
    private Set<CompositeType> collectCompositeTypes(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<CompositeType> allTypes = new HashSet<>();
        if (referenceSnapshot != null) {
            allTypes.addAll(referenceSnapshot.get(CompositeType.class));
        }
        if (comparisonSnapshot != null) {
            allTypes.addAll(comparisonSnapshot.get(CompositeType.class));
        }
        return allTypes;
    }

    /**
     * Collects all PostgreSQL enum types from both reference and comparison snapshots.
     */
    private Set<EnumType> collectEnumTypes(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<EnumType> allTypes = new HashSet<>();
        if (referenceSnapshot != null) {
            allTypes.addAll(referenceSnapshot.get(EnumType.class));
        }
        if (comparisonSnapshot != null) {
            allTypes.addAll(comparisonSnapshot.get(EnumType.class));
        }
        return allTypes;
    }

    /**
     * Calculates dependency depth for stored procedures to determine proper creation order
     */
    private void calculateStoredProcDependencyLevels(DependencyGraph graph, List<String> schemas,
                                                   DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<StoredDatabaseLogic> allProcs = collectStoredProcedures(referenceSnapshot, comparisonSnapshot);
        Set<String> knownProcNames = new HashSet<>();

        // Build set of known procedure names
        for (StoredDatabaseLogic proc : allProcs) {
            if (proc.getSchema() != null && schemas.contains(proc.getSchema().getName())) {
                String fullName = proc.getSchema().getName() + "." + stripParameters(proc.getName());
                knownProcNames.add(fullName);
            }
        }

        // Calculate dependency depth for each procedure using graph traversal
        for (StoredDatabaseLogic proc : allProcs) {
            if (proc.getSchema() == null || !schemas.contains(proc.getSchema().getName())) {
                continue;
            }

            String procFullName = proc.getSchema().getName() + "." + stripParameters(proc.getName());
            int level = calculateMaxDependencyDepth(graph, procFullName, new HashSet<>(), knownProcNames);
            proc.setAttribute("storedProcedureDependencyLevel", level);
        }
    }

    /**
     * Calculates dependency depth for views to determine proper creation order
     * Similar to stored procedure calculation but for PostgreSQL views
     */
    private void calculateViewDependencyLevels(DependencyGraph graph, List<String> schemas,
                                             DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<View> allViews = collectViews(referenceSnapshot, comparisonSnapshot);
        Set<String> knownViewNames = new HashSet<>();

        // Build set of known view names
        for (View view : allViews) {
            if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                String fullName = view.getSchema().getName() + "." + view.getName();
                knownViewNames.add(fullName);
            }
        }

        // Calculate dependency depth for each view using graph traversal
        for (View view : allViews) {
            if (view.getSchema() == null || !schemas.contains(view.getSchema().getName())) {
                continue;
            }

            String viewFullName = view.getSchema().getName() + "." + view.getName();
            int level = calculateMaxDependencyDepth(graph, viewFullName, new HashSet<>(), knownViewNames);
            view.setAttribute("viewDependencyLevel", level);
        }
    }

    /**
     * Recursively calculates the maximum dependency depth for an object
     */
    private int calculateMaxDependencyDepth(DependencyGraph graph, String objectName,
                                          Set<String> visited, Set<String> knownSameTypeNames) {
        if (visited.contains(objectName) || !dependenciesIn(graph).containsKey(objectName)) {
            return 0; // Circular reference or not in graph
        }

        visited.add(objectName);
        List<String> dependencies = dependenciesIn(graph).get(objectName);
        int maxDepth = 0;

        for (String dependency : dependencies) {
            if (knownSameTypeNames.contains(dependency)) {
                Set<String> branchVisited = new HashSet<>(visited);
                int depth = 1 + calculateMaxDependencyDepth(graph, dependency, branchVisited, knownSameTypeNames);
                maxDepth = Math.max(maxDepth, depth);
            }
        }

        return maxDepth;
    }

    /**
     * Collects all stored procedures and functions from both reference and comparison snapshots.
     */
    private Set<StoredDatabaseLogic> collectStoredProcedures(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<StoredDatabaseLogic> allProcs = new HashSet<>();
        allProcs.addAll(getStoredProceduresFromSnapshot(referenceSnapshot));
        allProcs.addAll(getStoredProceduresFromSnapshot(comparisonSnapshot));
        return allProcs;
    }

    /**
     * Extracts stored procedures from a database snapshot.
     * Collects objects of type Function, Procedure and StoredProcedure.
     */
    private Set<StoredDatabaseLogic> getStoredProceduresFromSnapshot(DatabaseSnapshot snapshot) {
        Set<StoredDatabaseLogic> storedProcedures = new HashSet<>();
        if (snapshot == null) {
            return storedProcedures;
        }

        try {
            // Use getSerializableFieldValue to access the objects collection
            Object objects = snapshot.getSerializableFieldValue("objects");
            if (objects instanceof DatabaseObjectCollection) {
                DatabaseObjectCollection collection = (DatabaseObjectCollection) objects;

                // Use toMap() to get the class-to-objects mapping
                for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : collection.toMap().entrySet()) {
                    // Collect functions and procedures
                    String className = entry.getKey().getSimpleName();
                    if ("Function".equals(className) || "Procedure".equals(className) || "StoredProcedure".equals(className)) {
                        Set<? extends DatabaseObject> objectsOfType = entry.getValue();

                        for (DatabaseObject dbObject : objectsOfType) {
                            if (dbObject instanceof StoredDatabaseLogic) {
                                StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) dbObject;
                                storedProcedures.add(storedLogic);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error extracting stored procedures from snapshot: " + e.getMessage(), e);
        }

        return storedProcedures;
    }

    /**
     * Checks if a token is a SQL keyword (case-insensitive).
     */
    private static boolean isSqlKeyword(String token) {
        return SQL_KEYWORDS.contains(token.toLowerCase());
    }

    /**
     * Removes parameter list suffix from the name if present
     * @param name Object name potentially including parameter list in parentheses
     * @return Object name without the parameter list
     */
    private String stripParameters(String name) {
        int parenIndex = name.indexOf('(');
        if (parenIndex > 0) {
            return name.substring(0, parenIndex);
        }
        return name;
    }
}
