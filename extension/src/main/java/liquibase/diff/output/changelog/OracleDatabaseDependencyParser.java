/*
 * Builds an object-ordering graph for Oracle diff changelogs from data-dictionary views, adding
 * edges that mean "referenced object before dependent object", with objects keyed as OWNER.NAME
 * strings. Each of the three add* entry points reads the reference snapshot from the current
 * Scope, gets a JDBC executor for its database, runs one dictionary query and turns each row into
 * an edge. The system-catalog pass also adds sequence-before-table edges from column DEFAULTs and
 * records function names found in virtual-column expressions. getTypeRank reads that record later,
 * so function ranks reflect it only after addSystemCatalogDependencies has run on the same
 * instance. Each query tries the DBA_ view first, falls back to the ALL_ view on ORA-00942 and
 * remembers that in per-instance flags; failures go to one handler that throws only when
 * configured to.
 */
package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.config.DependencyParserConfiguration;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * This class accesses various Oracle catalog views to obtain dependency information.
 */
public class OracleDatabaseDependencyParser implements DatabaseDependencyParser {

    // Track functions referenced by table virtual columns (populated during system catalog scan)
    private final Set<String> functionsReferencedByTables = new HashSet<>();

    /**
     * Requires both a valid Pro license and an OracleDatabase; without the license this parser is
     * never selected, even for Oracle.
     */
    @Override
    public boolean supports(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        } else {
            return database instanceof OracleDatabase;
        }
    }

    /**
     * Adds edges for views that depend on views, functions or procedures, using the same snapshot
     * and executor lookup as the other two add* methods. It does not fill the virtual-column
     * function set.
     */
    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for view dependencies");

        try {
            // The snapshot comes from the current Scope under the key "referenceSnapshot", not
            // from the graph or schemas arguments. Without it the method returns with the graph
            // unchanged.
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (referenceSnapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle view dependency detection");
                return;
            }

            Database referenceDatabase = referenceSnapshot.getDatabase();
            if (!(referenceDatabase instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for view dependency detection");
                return;
            }

            // Queries go through the snapshot's own database, so dictionary rows describe the
            // reference instance rather than whichever connection the caller holds.
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", referenceDatabase);
            List<Map<String, ?>> viewDependencies = queryForOracleViewDependencies(executor, schemas);

            for (Map<String, ?> row : viewDependencies) {
                String dependentObject = buildObjectName(row, "OWNER", "NAME");
                String referencedObject = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                // buildObjectName returns null only when NAME (or REFERENCED_NAME) is null, so
                // rows with no name are skipped rather than added as "null" nodes.
                if (dependentObject != null && referencedObject != null) {
                    // referenced_object -> dependent_object means "referenced_object must be created before dependent_object"
                    graph.add(referencedObject, dependentObject);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle view dependency: %s -> %s", referencedObject, dependentObject));
                }
            }

        } catch (Exception e) {
            handleDependencyFailure("view-dependency", e);
        }
    }

    /**
     * Mirrors addViewDependencies, but the query keeps only FUNCTION and PROCEDURE dependents that
     * reference views, functions or procedures. It shares the DBA/ALL fallback flag with the view
     * and system-catalog queries.
     */
    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for stored procedure dependencies");

        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (referenceSnapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle stored procedure dependency detection");
                return;
            }

            Database referenceDatabase = referenceSnapshot.getDatabase();
            if (!(referenceDatabase instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for stored procedure dependency detection");
                return;
            }

            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", referenceDatabase);
            // A row with OWNER=APP, NAME=F_TOTAL, REFERENCED_OWNER=APP and
            // REFERENCED_NAME=V_ORDERS becomes the edge APP.V_ORDERS -> APP.F_TOTAL.
            List<Map<String, ?>> procedureDependencies = queryForOracleFunctionDependencies(executor, schemas);

            for (Map<String, ?> row : procedureDependencies) {
                String dependentObject = buildObjectName(row, "OWNER", "NAME");
                String referencedObject = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                if (dependentObject != null && referencedObject != null) {
                    // referenced_object -> dependent_object means "referenced_object must be created before dependent_object"
                    graph.add(referencedObject, dependentObject);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle function dependency: %s -> %s", referencedObject, dependentObject));
                }
            }

        } catch (Exception e) {
            handleDependencyFailure("stored-procedure-dependency", e);
        }
    }

    /**
     * Broadest of the three passes: it adds edges for every non-SYS dependency of any object type
     * owned by the listed schemas, then adds sequence DEFAULT edges and fills
     * functionsReferencedByTables. Those two follow-up steps catch and report their own failures,
     * so a failure in one does not prevent the other.
     */
    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for dependencies");

        try {
            // Get the database connection from the reference snapshot to ensure we're querying the right instance
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (referenceSnapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle dependency detection");
                return;
            }

            Database referenceDatabase = referenceSnapshot.getDatabase();
            if (!(referenceDatabase instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for dependency detection");
                return;
            }

            // The same executor is passed on to the sequence-default and virtual-column steps, so
            // all three queries use the same database.
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", referenceDatabase);
            List<Map<String, ?>> oracleDependencies = queryForOracleDependencies(executor, schemas);

            // Edges are added row by row, so when a later row fails the edges already added stay
            // in the graph.
            for (Map<String, ?> row : oracleDependencies) {
                String dependentObject = buildObjectName(row, "OWNER", "NAME");
                String referencedObject = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                if (dependentObject != null && referencedObject != null) {
                    // referenced_object -> dependent_object means "referenced_object must be created before dependent_object"
                    graph.add(referencedObject, dependentObject);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle dependency: %s -> %s", referencedObject, dependentObject));
                }
            }

            // Add table DEFAULT sequence dependencies
            addTableDefaultSequenceDependencies(graph, schemas, executor);
            // Populate set of functions referenced by table virtual columns
            populateFunctionsReferencedByTables(executor, schemas);

        } catch (Exception e) {
            // If a nested step's handler has already thrown because the fail setting is on, that
            // exception lands here, is reported a second time under this stage name and is thrown
            // again.
            handleDependencyFailure("system-catalog-dependency", e);
        }
    }

    /**
     * Always sends the warning to both the UI and the log. It throws UnexpectedLiquibaseException,
     * wrapping the cause, only when the fail-on-incomplete setting is exactly TRUE; otherwise it
     * returns and the calling method simply ends its work.
     */
    private void handleDependencyFailure(String stage, Exception e) {
        String message = "Oracle " + stage + " analysis is incomplete: " + e.getMessage() +
                ". The generated changelog may have incorrect object ordering. " +
                "Set --diff-fail-on-incomplete-dependencies=true to make this fatal.";
        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
        Scope.getCurrentScope().getLog(getClass()).warning(message);
        // Boolean.TRUE.equals treats a null setting value as false, so an unset option never makes
        // the failure fatal.
        if (Boolean.TRUE.equals(DependencyParserConfiguration.FAIL_ON_INCOMPLETE_DEPENDENCIES.getCurrentValue())) {
            throw new UnexpectedLiquibaseException(message, e);
        }
    }

    /**
     * Turns column DEFAULT expressions that call a sequence's NEXTVAL into edges OWNER.SEQUENCE ->
     * OWNER.TABLE, so the sequence is created before the table that uses it. The two patterns are
     * compiled on each call.
     */
    private void addTableDefaultSequenceDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas, Executor executor) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying ALL_TAB_COLUMNS for table DEFAULT sequence dependencies");
        // Both patterns need double-quoted names and accept NEXTVAL quoted or unquoted in any
        // case, so an unquoted sequence name such as seq.nextval produces no edge.
        Pattern fullyQualifiedPattern = Pattern.compile("\"([^\"]+)\"\\.\"([^\"]+)\"\\.\"?NEXTVAL\"?", Pattern.CASE_INSENSITIVE);
        Pattern simplePattern = Pattern.compile("\"([^\"]+)\"\\.\"?NEXTVAL\"?", Pattern.CASE_INSENSITIVE);

        try {
            List<Map<String, ?>> columnDefaults = queryForTableDefaultSequences(executor, schemas);

            for (Map<String, ?> row : columnDefaults) {
                String tableOwner = (String) row.get("OWNER");
                String tableName = (String) row.get("TABLE_NAME");
                Object dataDefaultObj = row.get("DATA_DEFAULT");

                // Rows that lack an owner, a table name or a default are skipped silently.
                if (tableOwner != null && tableName != null && dataDefaultObj != null) {
                    String dataDefault = dataDefaultObj.toString().trim();

                    String sequenceOwner = null;
                    String sequenceName = null;

                    // Try fully qualified pattern first: "owner"."sequence_name".NEXTVAL
                    Matcher fullyQualifiedMatcher = fullyQualifiedPattern.matcher(dataDefault);
                    // The qualified form must be tried first. On "APP"."ORDER_SEQ"."NEXTVAL" the
                    // simple pattern would also find "ORDER_SEQ"."NEXTVAL" and would then take the
                    // table owner in place of APP.
                    if (fullyQualifiedMatcher.find()) {
                        sequenceOwner = fullyQualifiedMatcher.group(1);
                        sequenceName = fullyQualifiedMatcher.group(2);
                    } else {
                        // Try simple pattern: "sequence_name".NEXTVAL, owned by the table owner
                        Matcher simpleMatcher = simplePattern.matcher(dataDefault);
                        // For a table APP.ORDERS with default "ORDER_SEQ".nextval, the qualified
                        // pattern fails, the simple one captures ORDER_SEQ, and the owner becomes
                        // APP, giving the edge APP.ORDER_SEQ -> APP.ORDERS.
                        if (simpleMatcher.find()) {
                            sequenceName = simpleMatcher.group(1);
                            sequenceOwner = tableOwner;
                        }
                    }

                    // When neither pattern matches, as with a literal default like 0 or SYSDATE,
                    // no edge is added for that column.
                    if (sequenceName != null) {
                        String fullTableName = tableOwner.trim() + "." + tableName.trim();
                        String fullSequenceName = (sequenceOwner != null ? sequenceOwner.trim() : tableOwner.trim()) + "." + sequenceName.trim();

                        // Sequence must be created before the table that uses it
                        graph.add(fullSequenceName, fullTableName);
                        Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added table DEFAULT sequence dependency: %s -> %s", fullSequenceName, fullTableName));
                    }
                }
            }
        } catch (Exception e) {
            handleDependencyFailure("table-default-sequence-dependency", e);
        }
    }

    // Matches a double-quoted identifier followed by an opening parenthesis, e.g. "FUNCTION_NAME"(
    static final Pattern VIRTUAL_COLUMN_FUNCTION_PATTERN = Pattern.compile("\"([^\"]+)\"\\s*\\(");

    /**
     * Populate the set of functions referenced by table virtual columns.
     * This should be called during the system catalog scan phase before calculateDependencyLevels is called.
     *
     * @param executor the database executor
     * @param schemas  list of schemas to query
     */
    private void populateFunctionsReferencedByTables(Executor executor, List<String> schemas) {
        // Reads every virtual column that has an expression in the listed schemas and feeds each
        // expression to the name extractor; the set only grows and is never cleared for this
        // instance.
        try {
            List<Map<String, ?>> virtualColumns = queryForVirtualColumns(executor, schemas);
            for (Map<String, ?> row : virtualColumns) {
                Object dataDefaultObj = row.get("DATA_DEFAULT");

                if (dataDefaultObj != null) {
                    String expression = dataDefaultObj.toString().trim();
                    extractFunctionNamesFromExpression(expression);
                }
            }
        } catch (Exception e) {
            handleDependencyFailure("virtual-column-function-dependency", e);
        }
    }

    /**
     * Extract function/package names from a virtual column expression and add them to the functionsReferencedByTables set.
     */
    void extractFunctionNamesFromExpression(String expression) {
        // A null or empty expression adds nothing.
        if (expression == null || expression.isEmpty()) {
            return;
        }
        // The pattern captures only a double-quoted name directly followed by "(". For
        // "APP"."CALC_TAX"("AMOUNT"), "APP" is followed by "." and "AMOUNT" by ")", so only
        // CALC_TAX is added; the owner is dropped.
        Matcher matcher = VIRTUAL_COLUMN_FUNCTION_PATTERN.matcher(expression);

        while (matcher.find()) {
            // Names are stored upper-cased so the lookup in isFunctionReferencedByTable, which
            // also upper-cases, ignores case.
            String functionName = matcher.group(1).trim().toUpperCase();

            // Skip Oracle built-in functions (SYS_* pattern)
            if (functionName.startsWith("SYS_")) {
                continue;
            }

            // Skip recyclebin objects (BIN$* pattern)
            if (functionName.startsWith("BIN$")) {
                continue;
            }

            // The set holds bare names, so a function of that name in any schema is later treated
            // as referenced by a table.
            functionsReferencedByTables.add(functionName);
            Scope.getCurrentScope().getLog(getClass()).fine("Function referenced by virtual column: " + functionName);
        }
    }

    /**
     * Once a DBA_TAB_COLS query fails with ORA-00942, this flag stays false for the life of the
     * instance, so later calls go straight to ALL_TAB_COLS.
     */
    private boolean tryDbaTabCols = true;
    private List<Map<String, ?>> queryForVirtualColumns(Executor executor, List<String> schemas) throws DatabaseException {
        // The loop runs at most twice: one DBA attempt and, after ORA-00942, one ALL attempt. Any
        // other error, or a second ORA-00942, is rethrown.
        while (true) {
            try {
                String tabColsView = tryDbaTabCols ? "DBA_TAB_COLS" : "ALL_TAB_COLS";
                // One "OWNER=?" placeholder is made per schema, and the values are bound in list
                // order. For [APP, HR] the filter is "OWNER=? OR OWNER=?" with parameters APP and
                // HR.
                String schemaFilter = StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER=?");
                String sql = "SELECT OWNER, TABLE_NAME, COLUMN_NAME, DATA_DEFAULT FROM " + tabColsView +
                        " WHERE VIRTUAL_COLUMN = 'YES' AND DATA_DEFAULT IS NOT NULL AND (" + schemaFilter + ")";
                return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
            } catch (DatabaseException e) {
                if (e.getMessage().contains("ORA-00942") && tryDbaTabCols) {
                    Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_TAB_COLS for virtual columns. Switching to ALL_TAB_COLS");
                    tryDbaTabCols = false;
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Check if a function is referenced by any table's virtual column.
     *
     * @param storedLogic the stored database logic object
     * @return true if the function is referenced by a table
     */
    private boolean isFunctionReferencedByTable(StoredDatabaseLogic storedLogic) {
        // Returns false until populateFunctionsReferencedByTables has added names, so before the
        // system-catalog pass every stored-logic object is treated as unreferenced.
        if (functionsReferencedByTables.isEmpty()) {
            return false;
        }
        String functionName = storedLogic.getName();
        if (functionName == null) {
            return false;
        }
        return functionsReferencedByTables.contains(functionName.toUpperCase());
    }

    /**
     * Separate from the flags for the other dictionary views, so falling back here does not change
     * which dependency view is used.
     */
    private boolean tryDbaTabColumns = true;
    /**
     * Returns every column with a non-null default in the listed schemas; the NEXTVAL filtering
     * happens in the caller's regular expressions, not in SQL.
     */
    private List<Map<String, ?>> queryForTableDefaultSequences(Executor executor, List<String> schemas) throws DatabaseException {
        while (true) {
            try {
                String sql = "SELECT owner, table_name, column_name, data_default FROM " +
                        (tryDbaTabColumns ? "DBA_TAB_COLUMNS" : "ALL_TAB_COLUMNS") +
                        " WHERE data_default IS NOT NULL AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "owner=?") + ")";
                return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
            } catch (DatabaseException e) {
                if (e.getMessage().contains("ORA-00942") && tryDbaTabColumns) {
                    // ORA-00942: table or view does not exist - try ALL_TAB_COLUMNS instead
                    Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_TAB_COLUMNS. Switching to ALL_TAB_COLUMNS");
                    tryDbaTabColumns = false;
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Shared by all three dependency queries, so after any one of them falls back to
     * ALL_DEPENDENCIES the other two also skip DBA_DEPENDENCIES.
     */
    private boolean tryDbaDependencies = true;
    private List<Map<String, ?>> queryForOracleDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        while (true) {
            try {
                // The WHERE clause drops objects that reference SYS, recycle-bin names starting
                // with BIN$ and rows where an object references itself.
                String sql = "select OWNER, NAME, REFERENCED_OWNER, REFERENCED_NAME from " + (tryDbaDependencies ? "DBA_DEPENDENCIES" : "ALL_DEPENDENCIES") +
                        " where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME) AND (" +
                        StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER=?") + ")";
                return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
            } catch (DatabaseException e) {
                if (e.getMessage().contains("ORA-00942")
                        // table or view does not exist
                        && tryDbaDependencies) {
                    Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES table. Switching to ALL_DEPENDENCIES");
                    tryDbaDependencies = false;
                    continue;
                }
                // Other database errors are wrapped in a new DatabaseException; the caller's catch
                // then passes it to handleDependencyFailure.
                throw new DatabaseException(e);
            }
        }
    }

    /**
     * Same filters as the general dependency query, narrowed to VIEW dependents of views,
     * functions or procedures.
     */
    private List<Map<String, ?>> queryForOracleViewDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        while (true) {
            try {
                String sql = "select OWNER, NAME, TYPE, REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from " + (tryDbaDependencies ? "DBA_DEPENDENCIES" : "ALL_DEPENDENCIES") +
                        " where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME) AND TYPE = 'VIEW' AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE') AND (" +
                        StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER=?") + ")";
                return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
            } catch (DatabaseException e) {
                if (e.getMessage().contains("ORA-00942") && tryDbaDependencies) {
                    // ORA-00942: table or view does not exist - try ALL_DEPENDENCIES instead
                    Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES for view dependencies. Switching to ALL_DEPENDENCIES");
                    tryDbaDependencies = false;
                    continue;
                }
                throw new DatabaseException(e);
            }
        }
    }

    /**
     * Same filters as the general dependency query, narrowed to FUNCTION or PROCEDURE dependents
     * of views, functions or procedures.
     */
    private List<Map<String, ?>> queryForOracleFunctionDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        while (true) {
            try {
                String sql = "select OWNER, NAME, TYPE, REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from " + (tryDbaDependencies ? "DBA_DEPENDENCIES" : "ALL_DEPENDENCIES") +
                        " where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME) AND TYPE IN ('FUNCTION', 'PROCEDURE') AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE') AND (" +
                        StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER=?") + ")";
                return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
            } catch (DatabaseException e) {
                if (e.getMessage().contains("ORA-00942") && tryDbaDependencies) {
                    // ORA-00942: table or view does not exist - try ALL_DEPENDENCIES instead
                    Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES for function dependencies. Switching to ALL_DEPENDENCIES");
                    tryDbaDependencies = false;
                    continue;
                }
                throw new DatabaseException(e);
            }
        }
    }

    /**
     * Builds the "OWNER.NAME" key used for graph nodes and trims both parts. For example " APP "
     * and "V_ORDERS" give "APP.V_ORDERS", a missing owner gives just the trimmed name, and a
     * missing name gives null.
     */
    private String buildObjectName(Map<String, ?> row, String ownerColumn, String nameColumn) {
        // The owner field may be null; in that case just use the object name as a simple string
        String owner = (String) row.get(ownerColumn);
        String name = (String) row.get(nameColumn);

        if (owner != null && name != null) {
            return owner.trim() + "." + name.trim();
        } else if (name != null) {
            // Return just the name when owner is not available
            return name.trim();
        }
        return null;
    }

    /**
     * This method does no graph work; only the log message is produced. Ordering inside a level
     * comes from getTypeRank.
     */
    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Ordering within a dependency level is handled by the type-ranking system.
        Scope.getCurrentScope().getLog(getClass()).fine("Oracle dependency levels calculated via type ranking system");
    }

    /**
     * Lower ranks are created earlier; the null case's comment says high values go last. Subclass
     * checks come before the broader StoredDatabaseLogic check, and any type not listed gets 50.
     */
    @Override
    public int getTypeRank(DatabaseObject databaseObject) {
        // Null: 99 (highest / safe fallback - appears last / never first)
        if (databaseObject == null) {
            return 99; // High number so null objects go last
        }

        // Sequences: 20
        if (databaseObject instanceof Sequence) {
            return 20;
        }

        // Tables: 30
        if (databaseObject instanceof Table) {
            return 30;
        }

        // Primary Keys: 33
        if (databaseObject instanceof PrimaryKey) {
            return 33;
        }

        // Unique Constraints: 34
        if (databaseObject instanceof UniqueConstraint) {
            return 34;
        }

        // Indexes: 35
        if (databaseObject instanceof Index) {
            return 35;
        }

        // Foreign Keys: 40
        if (databaseObject instanceof ForeignKey) {
            return 40;
        }

        // Triggers: 90
        if (databaseObject instanceof Trigger) {
            return 90;
        }

        // Functions/Procedures: 25 if used by table virtual columns, else 45
        if (databaseObject instanceof StoredDatabaseLogic) {
            StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) databaseObject;
            // Rank 25 puts such a function after sequences (20) and before tables (30), so a table
            // whose virtual column calls it is created afterwards; other stored logic gets 45,
            // after foreign keys.
            if (isFunctionReferencedByTable(storedLogic)) {
                return 25;
            }
            return 45;
        }

        // Views: 80
        if (databaseObject instanceof View) {
            return 80;
        }

        // Synonyms: 85
        if (databaseObject instanceof Synonym) {
            return 85;
        }

        // All other types: 50
        return 50;
    }
}
