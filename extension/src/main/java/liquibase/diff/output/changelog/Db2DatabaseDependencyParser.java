/*
 * Fills a DependencyUtil.DependencyGraph with edges that point from a referenced DB2 object to the
 * object that depends on it, with every node named as a "schema.name" string. Edges come from two
 * sources: live catalog queries for table dependencies and foreign keys, and regex scans of view
 * definitions and stored-logic bodies taken from the reference and comparison snapshots stored in
 * the current Scope. getTypeRank gives a coarse ordering by object kind, while
 * calculateDependencyLevels only logs. The add methods share no instance state and each catches
 * its own exceptions, so a failure logs a warning instead of stopping the caller.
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
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.Db2zDatabase;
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
import liquibase.structure.core.Sequence;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * Database dependency parser for IBM DB2.
 * Queries DB2 system catalog views (SYSCAT.* on LUW, SYSIBM.* on z/OS) and parses view/function definitions
 * to extract dependency relationships.
 * <p>
 * Discovers dependencies across:
 * - Foreign key relationships (SYSCAT.REFERENCES / SYSIBM.SYSRELS)
 * - Table and view dependencies (SYSCAT.TABDEP / SYSIBM.SYSDEPENDENCIES) and view definition parsing
 * - Function/procedure dependencies via body parsing
 * - Sequence dependencies via NEXT VALUE FOR in function/procedure bodies
 * </p>
 */
public class Db2DatabaseDependencyParser implements DatabaseDependencyParser {

    /**
     * Words that are dropped before a regex match is treated as an object name, compared in upper
     * case through isSqlKeyword. Besides keywords, the set holds many built-in function names, so
     * a token such as COALESCE in "COALESCE(" is never looked up as user stored logic.
     */
    private static final Set<String> SQL_KEYWORDS = createSqlKeywordSet();

    /**
     * Matches a schema-qualified name after FROM or a JOIN keyword, allowing an opening
     * parenthesis and optional double quotes. Group 1 is the schema and group 2 is the name, so
     * 'FROM "APP"."V1"' yields APP and V1.
     */
    private static final Pattern VIEW_QUALIFIED_PATTERN = Pattern.compile(
        "(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|JOIN)\\s*\\(?\"?([A-Za-z_][A-Za-z0-9_$#@]*)\"?\\.\"?([A-Za-z_][A-Za-z0-9_$#@]*)\"?");

    /**
     * Captures a single identifier after FROM or JOIN, and the identifier must be at least two
     * characters long. The trailing optional alias group is not captured, so in "JOIN V2 x" only
     * V2 comes back as group 1.
     */
    private static final Pattern VIEW_SIMPLE_PATTERN = Pattern.compile(
        "(?i)(?:FROM|JOIN)\\s+\"?([A-Za-z_][A-Za-z0-9_$#@]+)\"?(?:\\s+(?:AS\\s+)?[A-Za-z_])?");

    /**
     * DOTALL lets ".*?" cross line breaks, and the lazy match stops at the first FROM after
     * "(SELECT". In "(SELECT a FROM V4 ...)" the result is V4, which is then resolved in the
     * dependent view's own schema.
     */
    private static final Pattern VIEW_SUBQUERY_PATTERN = Pattern.compile(
        "\\(\\s*SELECT\\s+.*?FROM\\s+\"?([A-Za-z_][A-Za-z0-9_$#@]+)\"?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches any identifier followed directly by "(", so built-ins are matched as well. The
     * keyword list and funcNameSet remove those. For "APP.F1(3)" the word boundary after the dot
     * makes this pattern capture F1 alone.
     */
    private static final Pattern FUNC_CALL_PATTERN = Pattern.compile(
        "(?i)\\b([A-Za-z_][A-Za-z0-9_$#@]*)\\s*\\(");

    /**
     * Captures schema (group 1) and name (group 2) for an unquoted "S.F(" call. Quoted identifiers
     * are not matched by this pattern.
     */
    private static final Pattern FUNC_QUALIFIED_PATTERN = Pattern.compile(
        "(?i)\\b([A-Za-z_][A-Za-z0-9_$#@]*)\\.([A-Za-z_][A-Za-z0-9_$#@]*)\\s*\\(");

    /**
     * The captured text can include dots, so after CALL the whole qualified name such as S.P comes
     * back as group 1. It is then split at the last dot into schema and name. Unlike the other patterns, it
     * needs no opening parenthesis.
     */
    private static final Pattern CALL_PATTERN = Pattern.compile(
        "(?i)\\bCALL\\s+([A-Za-z_][A-Za-z0-9_$#@.]*)");

    /**
     * Group 1 is the optional schema and is null when the reference is unqualified. Group 2 is the
     * sequence name. Quotes around either part are optional and are not captured.
     */
    private static final Pattern NEXT_VALUE_FOR_PATTERN = Pattern.compile(
        "(?i)NEXT\\s+VALUE\\s+FOR\\s+(?:\"?([A-Za-z_][A-Za-z0-9_$#@]*)\"?\\.)?\"?([A-Za-z_][A-Za-z0-9_$#@]*)\"?");

    @Override
    public boolean supports(Database database) {
        // The license check runs first, so without a valid license this returns false even for a
        // DB2 database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        return database instanceof AbstractDb2Database;
    }

    /**
     * Checks run in order, and the first match wins. Trigger is tested by simple class name before
     * StoredDatabaseLogic, so a Trigger class that extends StoredDatabaseLogic still gets 90
     * rather than 70. The resulting ranks are Sequence 20, Table 30, Index 35, ForeignKey 40,
     * anything else 50, stored logic 70, View and Synonym 80, Trigger 90, and null 99.
     */
    @Override
    public int getTypeRank(DatabaseObject obj) {
        if (obj == null) {
            return 99;
        }

        if (obj instanceof Sequence) {
            return 20;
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
        // Matching on the simple name means that any class with that simple name matches, whatever
        // its package.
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
        if ("Synonym".equals(className)) {
            return 80;
        }
        // This is reached only for a Function or Procedure class that is not a
        // StoredDatabaseLogic, since those already returned 70 above.
        if ("Function".equals(className) || "Procedure".equals(className)) {
            return 70;
        }
        return 50;
    }

    /**
     * Both queries run on the connection of the reference snapshot's database. They are filtered
     * by the dependent object's schema, so a referenced object outside the list can still appear
     * as an edge source.
     */
    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine(
            "Querying DB2 system catalogs for dependencies");

        // An empty list would produce "IN ()" in both queries, so the method returns before any
        // SQL is built.
        if (schemas == null || schemas.isEmpty()) {
            return;
        }

        try {
            // Only the reference snapshot is used, and only as a source for the Database. Without
            // it no catalog query is possible.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get(
                "referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    "No reference snapshot available for DB2 dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof AbstractDb2Database)) {
                return;
            }

            // The "jdbc" executor runs the catalog SQL against the database for real and returns
            // the rows.
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database);

            int addedCount = 0;

            List<Map<String, ?>> tabDeps = queryForTabDependencies(executor, schemas, database);
            for (Map<String, ?> row : tabDeps) {
                String dependentName = buildObjectName(row, "TABSCHEMA", "TABNAME");
                String referencedName = buildObjectName(row, "BSCHEMA", "BNAME");
                // Self-references are skipped. Example: the row TABSCHEMA=APP, TABNAME=V2,
                // BSCHEMA=APP, BNAME=T1 adds the edge APP.T1 -> APP.V2.
                if (dependentName != null && referencedName != null && !dependentName.equals(referencedName)) {
                    graph.add(referencedName, dependentName);
                    // Counts rows that were accepted, not distinct edges, so it is only a figure
                    // for the log message.
                    addedCount++;
                }
            }

            List<Map<String, ?>> fkDeps = queryForForeignKeyDependencies(executor, schemas, database);
            for (Map<String, ?> row : fkDeps) {
                String dependentTable = buildObjectName(row, "TABSCHEMA", "TABNAME");
                String referencedTable = buildObjectName(row, "REFTABSCHEMA", "REFTABNAME");
                // A self-referencing foreign key, where a table refers to itself, gives equal
                // names and adds no edge.
                if (dependentTable != null && referencedTable != null && !dependentTable.equals(referencedTable)) {
                    graph.add(referencedTable, dependentTable);
                    addedCount++;
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                "Added " + addedCount + " DB2 system catalog dependencies");

        } catch (Exception e) {
            // Any failure, including a catalog or SQL error, is only logged. Edges added before
            // the failure stay in the graph.
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error querying DB2 system catalog dependencies: " + e.getMessage()
                + ". Falling back to type ranking only.");
        }
    }

    private List<Map<String, ?>> queryForTabDependencies(Executor executor, List<String> schemas,
                                                          Database database) throws DatabaseException {
        // Builds one "?" per schema, so ["APP","HR"] becomes "?, ?". The values are bound in the
        // same order through schemas.toArray() and are never spliced into the SQL.
        String schemaPlaceholders = StringUtil.join(schemas, ", ", obj -> "?");

        String sql;
        // The z/OS catalog uses different table and column names. The aliases rename them to
        // TABSCHEMA and TABNAME so that the caller's loop can read the same keys on either
        // platform.
        if (database instanceof Db2zDatabase) {
            sql = "SELECT DSCHEMA AS TABSCHEMA, DNAME AS TABNAME, BSCHEMA, BNAME"
                + " FROM SYSIBM.SYSDEPENDENCIES"
                + " WHERE DSCHEMA IN (" + schemaPlaceholders + ")";
        } else {
            sql = "SELECT TABSCHEMA, TABNAME, BSCHEMA, BNAME"
                + " FROM SYSCAT.TABDEP"
                + " WHERE TABSCHEMA IN (" + schemaPlaceholders + ")";
        }

        RawParameterizedSqlStatement statement = new RawParameterizedSqlStatement(sql, schemas.toArray());
        return executor.queryForList(statement);
    }

    private List<Map<String, ?>> queryForForeignKeyDependencies(Executor executor, List<String> schemas,
                                                                 Database database) throws DatabaseException {
        String schemaPlaceholders = StringUtil.join(schemas, ", ", obj -> "?");

        String sql;
        // SYSRELS names columns CREATOR, TBNAME, REFTBCREATOR and REFTBNAME. They are aliased to
        // the SYSCAT.REFERENCES names that the caller reads.
        if (database instanceof Db2zDatabase) {
            sql = "SELECT CREATOR AS TABSCHEMA, TBNAME AS TABNAME,"
                + " REFTBCREATOR AS REFTABSCHEMA, REFTBNAME AS REFTABNAME"
                + " FROM SYSIBM.SYSRELS"
                + " WHERE CREATOR IN (" + schemaPlaceholders + ")";
        } else {
            sql = "SELECT TABSCHEMA, TABNAME, REFTABSCHEMA, REFTABNAME"
                + " FROM SYSCAT.REFERENCES"
                + " WHERE TABSCHEMA IN (" + schemaPlaceholders + ")";
        }

        RawParameterizedSqlStatement statement = new RawParameterizedSqlStatement(sql, schemas.toArray());
        return executor.queryForList(statement);
    }

    /**
     * Views come from the union of both snapshots, and either snapshot may be missing. With
     * neither, nothing is parsed and the logged count is 0. Edges are only added between views in
     * the listed schemas, because viewMap holds nothing else.
     */
    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get(
                "referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get(
                "comparisonSnapshot", DatabaseSnapshot.class);

            Set<View> allViews = new HashSet<>();
            if (referenceSnapshot != null) {
                allViews.addAll(referenceSnapshot.get(View.class));
            }
            if (comparisonSnapshot != null) {
                allViews.addAll(comparisonSnapshot.get(View.class));
            }

            // viewMap is keyed by the exact-case "schema.name", while viewNameSet holds
            // upper-cased bare names as a quick pre-filter. The final viewMap lookup tries the
            // text's case first, then upper case, as DB2 stores unquoted names. Example: in
            // view APP.V3, "SELECT * FROM APP.V1 JOIN V2 x" adds the edges APP.V1 -> APP.V3 and
            // APP.V2 -> APP.V3.
            Map<String, View> viewMap = new HashMap<>();
            Set<String> viewNameSet = new HashSet<>();

            for (View view : allViews) {
                // Schema filtering uses an exact, case-sensitive List.contains on the schema name.
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String fullName = view.getSchema().getName() + "." + view.getName();
                    viewMap.put(fullName, view);
                    viewNameSet.add(view.getName().toUpperCase());
                }
            }

            int addedCount = 0;

            // A second pass runs after both lookup structures are complete, so a reference
            // resolves whatever the order in which the HashSet yields the views.
            for (View view : allViews) {
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String viewFullName = view.getSchema().getName() + "." + view.getName();
                    String viewDefinition = view.getDefinition();

                    // Views with a null or blank definition add nothing.
                    if (viewDefinition != null && !viewDefinition.trim().isEmpty()) {
                        addedCount += parseViewDependencies(graph, view, viewFullName, viewDefinition,
                            viewNameSet, viewMap);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                "Added " + addedCount + " DB2 view dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing DB2 view dependencies: " + e.getMessage()
                + ". Falling back to type ranking only.");
        }
    }

    /**
     * All three patterns share foundDeps, so a view matched by more than one of them adds a single
     * edge and is counted once. An exception here only loses this view's edges, returns 0, and
     * lets the other views continue.
     */
    private int parseViewDependencies(DependencyUtil.DependencyGraph graph, View view,
                                       String viewFullName, String viewDefinition,
                                       Set<String> viewNameSet, Map<String, View> viewMap) {
        try {
            Set<String> foundDeps = new HashSet<>();

            matchViewPattern(graph, view, viewFullName, viewDefinition, VIEW_QUALIFIED_PATTERN,
                viewNameSet, viewMap, foundDeps, true);
            matchViewPattern(graph, view, viewFullName, viewDefinition, VIEW_SIMPLE_PATTERN,
                viewNameSet, viewMap, foundDeps, false);
            matchViewPattern(graph, view, viewFullName, viewDefinition, VIEW_SUBQUERY_PATTERN,
                viewNameSet, viewMap, foundDeps, false);

            return foundDeps.size();

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing view definition for " + viewFullName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * hasSchemaCapture chooses the group layout. When true, the schema comes from group 1. When
     * false, group 1 is the bare name and it is resolved in the dependent view's own schema.
     */
    private void matchViewPattern(DependencyUtil.DependencyGraph graph, View view,
                                   String viewFullName, String viewDefinition,
                                   Pattern pattern, Set<String> viewNameSet,
                                   Map<String, View> viewMap, Set<String> foundDeps,
                                   boolean hasSchemaCapture) {
        Matcher matcher = pattern.matcher(viewDefinition);
        while (matcher.find()) {
            String referencedView = null;
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                String schemaName = matcher.group(1).trim();
                String tableName = matcher.group(2).trim();

                // The cheap upper-case name check runs before findKey. A name that no listed view
                // uses anywhere is rejected without building any candidate keys.
                if (!isSqlKeyword(tableName) && viewNameSet.contains(tableName.toUpperCase())) {
                    String candidate = findKey(viewMap, schemaName, tableName);
                    // findKey returns null when no key form exists, and containsKey(null) is false
                    // here because the map never holds a null key.
                    if (viewMap.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            } else {
                String tableName = matcher.group(1).trim();

                if (!isSqlKeyword(tableName) && viewNameSet.contains(tableName.toUpperCase())) {
                    String candidate = findKey(viewMap, view.getSchema().getName(), tableName);
                    if (viewMap.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            }

            // A view that names itself is ignored. foundDeps.add returns false for a repeat, so
            // each referenced view adds at most one edge per dependent view.
            if (referencedView != null && !referencedView.equals(viewFullName)) {
                if (foundDeps.add(referencedView)) {
                    graph.add(referencedView, viewFullName);
                    Scope.getCurrentScope().getLog(getClass()).fine(
                        "Added DB2 view dependency: " + referencedView + " -> " + viewFullName);
                }
            }
        }
    }

    /**
     * This method has the same two-pass shape as addViewDependencies, applied to functions and
     * procedures taken from both snapshots, plus sequence references. Keys drop any parameter
     * list, so overloads with the same base name share one map entry and the last one stored wins.
     */
    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get(
                "referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get(
                "comparisonSnapshot", DatabaseSnapshot.class);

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
                    // Example: "CALC(INTEGER)" in schema APP gives the base name CALC, the key
                    // APP.CALC, and the pre-filter entry CALC.
                    String baseName = stripParameters(logic.getName());
                    String fullName = logic.getSchema().getName() + "." + baseName;
                    logicMap.put(fullName, logic);
                    funcNameSet.add(baseName.toUpperCase());
                }
            }

            // Sequence keys are exact-case "schema.name". A NEXT VALUE FOR reference is tried in
            // its text's case, then in upper case, as DB2 stores unquoted names.
            Set<String> sequenceNames = collectSequenceNames(referenceSnapshot, comparisonSnapshot, schemas);

            int addedCount = 0;

            // The second pass starts only after logicMap and funcNameSet are complete, so calls to
            // logic later in the set still resolve.
            for (StoredDatabaseLogic logic : allStoredLogic) {
                if (logic.getSchema() != null && schemas.contains(logic.getSchema().getName())) {
                    String baseName = stripParameters(logic.getName());
                    String logicFullName = logic.getSchema().getName() + "." + baseName;
                    String body = logic.getBody();

                    // Logic with a null or blank body is skipped and contributes no edges.
                    if (body != null && !body.trim().isEmpty()) {
                        addedCount += parseStoredLogicDependencies(graph, logic, logicFullName, body,
                            funcNameSet, logicMap, sequenceNames);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                "Added " + addedCount + " DB2 stored logic dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing DB2 stored procedure dependencies: " + e.getMessage()
                + ". Falling back to type ranking only.");
        }
    }

    /**
     * The three call patterns share foundDeps, so each called routine counts once. Sequence
     * matches are counted per occurrence instead, so a body that uses NEXT VALUE FOR on the same
     * sequence twice adds 2.
     */
    private int parseStoredLogicDependencies(DependencyUtil.DependencyGraph graph,
                                              StoredDatabaseLogic logic, String logicFullName,
                                              String body, Set<String> funcNameSet,
                                              Map<String, StoredDatabaseLogic> logicMap,
                                              Set<String> sequenceNames) {
        try {
            Set<String> foundDeps = new HashSet<>();

            matchFuncPattern(graph, logic, logicFullName, body, FUNC_CALL_PATTERN,
                funcNameSet, logicMap, foundDeps, false);
            matchFuncPattern(graph, logic, logicFullName, body, FUNC_QUALIFIED_PATTERN,
                funcNameSet, logicMap, foundDeps, true);
            matchFuncPattern(graph, logic, logicFullName, body, CALL_PATTERN,
                funcNameSet, logicMap, foundDeps, false);

            int seqCount = matchSequenceReferences(graph, logic, logicFullName, body, sequenceNames);

            return foundDeps.size() + seqCount;

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error parsing stored logic body for " + logicFullName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * The non-schema branch serves both FUNC_CALL_PATTERN and CALL_PATTERN. Only a CALL capture
     * can contain a dot. Example: "CALL APP.P2" splits at the last dot into schema APP and name
     * P2, while "P2(" keeps the caller's schema.
     */
    private void matchFuncPattern(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic logic,
                                   String logicFullName, String body, Pattern pattern,
                                   Set<String> funcNameSet,
                                   Map<String, StoredDatabaseLogic> logicMap, Set<String> foundDeps,
                                   boolean hasSchemaCapture) {
        Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
            String referencedFunc = null;
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                String schemaName = matcher.group(1).trim();
                String funcName = matcher.group(2).trim();

                if (!isSqlKeyword(funcName) && funcNameSet.contains(funcName.toUpperCase())) {
                    String candidate = findKey(logicMap, schemaName, funcName);
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            } else {
                String funcName = matcher.group(1).trim();
                String schemaName = logic.getSchema().getName();
                int dotIndex = funcName.lastIndexOf('.');
                if (dotIndex >= 0) {
                    schemaName = funcName.substring(0, dotIndex);
                    funcName = funcName.substring(dotIndex + 1);
                }

                // The keyword test applies to the part after the split, so "CALL APP.TRIM" is
                // still rejected.
                if (!isSqlKeyword(funcName) && funcNameSet.contains(funcName.toUpperCase())) {
                    String candidate = findKey(logicMap, schemaName, funcName);
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            }

            // A routine that calls itself adds no edge.
            if (referencedFunc != null && !referencedFunc.equals(logicFullName)) {
                if (foundDeps.add(referencedFunc)) {
                    graph.add(referencedFunc, logicFullName);
                    Scope.getCurrentScope().getLog(getClass()).fine(
                        "Added DB2 function dependency: " + referencedFunc + " -> " + logicFullName);
                }
            }
        }
    }

    /**
     * Unqualified references are resolved in the calling routine's schema. If the exact-case key
     * is absent, the whole key is upper-cased. Example: "NEXT VALUE FOR app.order_seq" first tries
     * app.order_seq, then APP.ORDER_SEQ.
     */
    private int matchSequenceReferences(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic logic,
                                         String logicFullName, String body,
                                         Set<String> sequenceNames) {
        // With no listed sequences, no match can succeed, so the body is not scanned.
        if (sequenceNames.isEmpty()) {
            return 0;
        }

        int addedCount = 0;
        Matcher matcher = NEXT_VALUE_FOR_PATTERN.matcher(body);
        while (matcher.find()) {
            String schemaName = matcher.group(1);
            String seqName = matcher.group(2).trim();

            String fullSeqName;
            if (schemaName != null) {
                fullSeqName = schemaName.trim() + "." + seqName;
            } else {
                fullSeqName = logic.getSchema().getName() + "." + seqName;
            }

            if (!sequenceNames.contains(fullSeqName)) {
                fullSeqName = fullSeqName.toUpperCase();
            }
            if (sequenceNames.contains(fullSeqName)) {
                // graph.add is called for every occurrence, even when the same sequence and
                // routine were already paired.
                graph.add(fullSeqName, logicFullName);
                addedCount++;
                Scope.getCurrentScope().getLog(getClass()).fine(
                    "Added DB2 sequence dependency: " + fullSeqName + " -> " + logicFullName);
            }
        }

        return addedCount;
    }

    /**
     * Adds nothing to the graph. Ordering here relies on getTypeRank and on the edges added by the
     * other methods.
     */
    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine(
            "DB2 dependency levels calculated via type ranking system");
    }

    /**
     * Both parts are trimmed, so a catalog value such as "APP   " becomes APP. A missing schema
     * yields the bare name, and a missing name yields null, which callers skip.
     */
    private String buildObjectName(Map<String, ?> row, String schemaColumn, String nameColumn) {
        String schema = getStringFromRow(row, schemaColumn);
        String name = getStringFromRow(row, nameColumn);
        if (schema != null && name != null) {
            return schema.trim() + "." + name.trim();
        } else if (name != null) {
            return name.trim();
        }
        return null;
    }

    /**
     * Looks up the column as given, then in upper case. A non-String value throws
     * ClassCastException, which the caller's catch block logs.
     */
    private String getStringFromRow(Map<String, ?> row, String columnName) {
        String value = (String) row.get(columnName);
        if (value == null) {
            value = (String) row.get(columnName.toUpperCase());
        }
        return value;
    }

    /**
     * Reads the snapshot's "objects" field and keeps entries whose class simple name is Function,
     * Procedure or StoredProcedure and whose objects are StoredDatabaseLogic. A failure is logged
     * and whatever was collected before it is returned. A null snapshot gives an empty set.
     */
    private Set<StoredDatabaseLogic> getStoredLogicFromSnapshot(DatabaseSnapshot snapshot) {
        Set<StoredDatabaseLogic> result = new HashSet<>();
        if (snapshot == null) {
            return result;
        }

        try {
            Object objects = snapshot.getSerializableFieldValue("objects");
            if (objects instanceof DatabaseObjectCollection) {
                DatabaseObjectCollection collection = (DatabaseObjectCollection) objects;
                for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : collection.toMap().entrySet()) {
                    String className = entry.getKey().getSimpleName();
                    if ("Function".equals(className) || "Procedure".equals(className) || "StoredProcedure".equals(className)) {
                        for (DatabaseObject object : entry.getValue()) {
                            if (object instanceof StoredDatabaseLogic) {
                                StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) object;
                                result.add(storedLogic);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error extracting stored logic from snapshot: " + e.getMessage());
        }

        return result;
    }

    /**
     * Union of sequence keys from both snapshots, limited to the listed schemas. A null snapshot
     * contributes nothing.
     */
    private Set<String> collectSequenceNames(DatabaseSnapshot referenceSnapshot,
                                              DatabaseSnapshot comparisonSnapshot,
                                              List<String> schemas) {
        Set<String> names = new HashSet<>();

        collectSequencesFromSnapshot(referenceSnapshot, schemas, names);
        collectSequencesFromSnapshot(comparisonSnapshot, schemas, names);

        return names;
    }

    private void collectSequencesFromSnapshot(DatabaseSnapshot snapshot, List<String> schemas,
                                               Set<String> names) {
        if (snapshot == null) {
            return;
        }
        for (Sequence seq : snapshot.get(Sequence.class)) {
            if (seq.getSchema() != null && schemas.contains(seq.getSchema().getName())) {
                names.add(seq.getSchema().getName() + "." + seq.getName());
            }
        }
    }

    /**
     * Cuts at the first "(", so "F1(INT, CHAR)" becomes "F1". The check is > 0, so a name that
     * begins with "(" is returned whole.
     */
    private String stripParameters(String name) {
        int parenIndex = name.indexOf('(');
        if (parenIndex > 0) {
            return name.substring(0, parenIndex);
        }
        return name;
    }

    /**
     * Tries three key forms in order: as written, then with the name upper-cased, then with both
     * parts upper-cased. Example: app and v1 try app.v1, then app.V1, then APP.V1. It returns null
     * if none of them is present.
     */
    private static String findKey(Map<String, ?> map, String schemaName, String name) {
        String candidate = schemaName + "." + name;
        if (!map.containsKey(candidate)) {
            candidate = schemaName + "." + name.toUpperCase();
        }
        if (!map.containsKey(candidate)) {
            candidate = schemaName.toUpperCase() + "." + name.toUpperCase();
        }
        return map.containsKey(candidate) ? candidate : null;
    }

    /**
     * The comparison is case-insensitive because the token is upper-cased before the lookup.
     */
    private static boolean isSqlKeyword(String token) {
        return SQL_KEYWORDS.contains(token.toUpperCase());
    }

    /**
     * The set is built once at class load. Every entry is upper case, which matches the
     * upper-casing done in isSqlKeyword.
     */
    private static Set<String> createSqlKeywordSet() {
        return new HashSet<>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "JOIN", "INNER", "LEFT", "RIGHT", "OUTER", "ON",
            "AS", "AND", "OR", "IN", "NOT", "NULL", "CASE", "WHEN", "THEN", "ELSE",
            "END", "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "UNION", "ALL",
            "DISTINCT", "COUNT", "SUM", "AVG", "MAX", "MIN", "COALESCE", "EXTRACT",
            "DAY", "MONTH", "YEAR", "NOW", "TRUE", "FALSE", "CAST",
            "VARCHAR", "TEXT", "INTEGER", "BIGINT", "NUMERIC", "BOOLEAN", "TIMESTAMP",
            "DATE", "TIME", "EXISTS", "BETWEEN", "LIKE", "CONCAT", "FORMAT",
            "SET", "INTO", "VALUES", "UPDATE", "DELETE", "INSERT", "CREATE", "DROP",
            "ALTER", "TABLE", "INDEX", "VIEW", "FUNCTION", "PROCEDURE", "TRIGGER",
            "IF", "BEGIN", "END", "RETURN", "RETURNS", "DECLARE", "WHILE", "LOOP",
            "REPEAT", "UNTIL", "FOR", "EACH", "ROW", "AFTER", "BEFORE",
            "SIGNAL", "RESIGNAL", "HANDLER", "CONTINUE", "EXIT",
            "CURRENT_TIMESTAMP", "CURRENT_DATE", "CURRENT_TIME", "CURRENT",
            "SCHEMA", "CURRENT_USER", "SESSION_USER", "SYSTEM_USER", "USER",
            "LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "ASCII", "ORD",
            "SUBSTRING", "SUBSTR", "REPLACE", "REVERSE", "LOWER", "UPPER",
            "LTRIM", "RTRIM", "TRIM", "SPACE", "LOCATE", "POSITION", "POSSTR",
            "LPAD", "RPAD", "HEX", "UNHEX",
            "ABS", "SIGN", "MOD", "FLOOR", "CEILING", "CEIL", "ROUND",
            "POWER", "SQRT", "EXP", "LN", "LOG", "LOG10",
            "SIN", "COS", "TAN", "ASIN", "ACOS", "ATAN", "ATAN2",
            "RAND", "DEGREES", "RADIANS", "TRUNCATE", "TRUNC",
            "LEAST", "GREATEST", "NULLIF", "IFNULL",
            "CHAR", "CLOB", "BLOB", "DECIMAL", "REAL", "DOUBLE", "SMALLINT",
            "IDENTITY_VAL_LOCAL", "NEXT", "VALUE", "PREVIOUS",
            "FETCH", "FIRST", "ONLY", "WITH", "RECURSIVE",
            "XMLPARSE", "XMLSERIALIZE", "XMLELEMENT", "XMLATTRIBUTES",
            "RAISE_ERROR", "DAYOFWEEK", "DAYOFYEAR", "DAYS",
            "MIDNIGHT_SECONDS", "MICROSECOND", "SECOND", "MINUTE", "HOUR",
            "MONTHS_BETWEEN", "TIMESTAMPDIFF", "TIMESTAMP_FORMAT", "VARCHAR_FORMAT",
            "STRIP", "TRANSLATE", "DIGITS", "OVERLAY",
            "TABLESAMPLE", "LATERAL", "UNNEST",
            "ARRAY_AGG", "LISTAGG"
        ));
    }
}
