/*
 * Builds unified text diffs of generated SQL DDL between the comparison (target) and reference
 * snapshots of a drift report. For every missing, unexpected or changed result it looks up the
 * create SQL for that object on each side, falls back to its parents' SQL, and diffs the two sides
 * line by line. Each side's SQL comes from comparing that snapshot with a null comparison
 * snapshot, so its objects show up as missing; the Liquibase change generators then produce the
 * changes that would create them, which are serialized as formatted SQL and pretty-printed. Only
 * objects named in the diff, or their direct containers, get SQL. The reference snapshot's
 * SnapshotControl filters objects and table columns on both sides.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorFactory;
import liquibase.exception.DatabaseException;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.statement.ForeignKeyConstraint;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class UnifiedDiffUtil {

    /**
     * Serialized SQL longer than this many characters (10240) is returned by buildFormattedSql
     * without running SqlFormatter.
     */
    static final int SQL_FORMAT_MAX_LENGTH = 10240;

    /**
     * When all three result lists are empty, no snapshot or SQL work is done and the set of diffs
     * stays empty.
     */
    public static String generateUnifiedSqlDiff(TextDriftReport textDriftReport) throws DatabaseException {
        List<ReportObjectContainer> missingValues = textDriftReport.getMissing();
        List<ReportObjectContainer> unexpectedValues = textDriftReport.getUnexpected();
        List<ReportObjectContainer> changedValues = textDriftReport.getChanged();

        // Insertion order keeps missing diffs before unexpected and changed ones, and identical
        // diff texts collapse. For example, two columns of the same table that both fall back to
        // that table's SQL produce the same text and appear once.
        Set<String> unified = new LinkedHashSet<>();

        if (!(missingValues.isEmpty() && unexpectedValues.isEmpty() && changedValues.isEmpty())) {
            DiffResult diffResult = textDriftReport.getDiffResult();
            DatabaseSnapshot targetSnapshot = diffResult.getComparisonSnapshot();
            DatabaseSnapshot referenceSnapshot = diffResult.getReferenceSnapshot();
            // The filter comes from the reference snapshot only, but it is applied when building
            // SQL for both sides.
            Predicate<DatabaseObject> shouldInclude = buildShouldIncludePredicate(referenceSnapshot);

            // Collect relevant objects and their parents
            Set<DatabaseObject> relevantObjects = collectRelevantObjects(diffResult);

            // Build SQL only for relevant objects
            Map<ReportObject, String> targetCreateStatements = buildObjectSql(targetSnapshot, relevantObjects, shouldInclude);
            // Both maps are keyed by ReportObjects made by buildReportObject, so
            // generateUnifiedDiff finds a result's SQL only when its ReportObject equals one of
            // these keys.
            Map<ReportObject, String> referenceCreateStatements = buildObjectSql(referenceSnapshot, relevantObjects, shouldInclude);
            SqlDiff sqlDiff = new SqlDiff(targetCreateStatements, referenceCreateStatements);

            missingValues.forEach(reportObjectContainer -> {
                reportObjectContainer.getResults().forEach(reportObject -> {
                    Optional<String> udiff = generateUnifiedDiff(sqlDiff, reportObject);
                    udiff.ifPresent(unified::add);
                });
            });

            unexpectedValues.forEach(reportObjectContainer -> {
                reportObjectContainer.getResults().forEach(reportObject -> {
                    Optional<String> udiff = generateUnifiedDiff(sqlDiff, reportObject);
                    udiff.ifPresent(unified::add);
                });
            });

            changedValues.forEach(reportObjectContainer -> {
                reportObjectContainer.getResults().forEach(reportObject -> {
                    String modifiedResult = reportObject.getObjectString();
                    // Changed results may carry text after a colon; only the part before the first
                    // colon is kept, so "a:b" becomes "a", before the lookup ReportObject is
                    // rebuilt.
                    if (modifiedResult != null && modifiedResult.contains((":"))) {
                        modifiedResult = modifiedResult.split(":")[0];
                    }
                    ReportObject newResults = new ReportObject(reportObject.getType(), modifiedResult, reportObject.getDatabaseObject(), reportObject.getParentObjects());

                    Optional<String> udiff = generateUnifiedDiff(sqlDiff, newResults);
                    udiff.ifPresent(unified::add);
                });
            });
        }

        return StringUtil.join(unified, "\n");
    }

    /**
     * Builds a predicate that determines whether a DatabaseObject should be included in SQL generation
     * based on the reference snapshot's SnapshotControl.
     */
    private static Predicate<DatabaseObject> buildShouldIncludePredicate(DatabaseSnapshot referenceSnapshot) {
        SnapshotControl snapshotControl = referenceSnapshot.getSnapshotControl();
        // Without a SnapshotControl every object is included.
        if (snapshotControl == null) {
            return obj -> true;
        }
        return snapshotControl::shouldInclude;
    }

    /**
     * Produces one unified diff for a result, or empty when neither side has SQL for it or its
     * parents.
     */
    private static Optional<String> generateUnifiedDiff(SqlDiff sqlDiff, ReportObject reportObject) {
        String targetCreate = sqlDiff.getTargetCreateStatements().getOrDefault(reportObject, "");
        String referenceCreate = sqlDiff.getReferenceCreateStatements().getOrDefault(reportObject, "");
        // With no direct entry, the parents' SQL is used. getParentSql yields "" when the result
        // has parents but none of them have SQL, so such a side stays empty.
        targetCreate = targetCreate.isEmpty() ? getParentSql(sqlDiff.getTargetCreateStatements(), reportObject).orElse("") : targetCreate;
        referenceCreate = referenceCreate.isEmpty() ? getParentSql(sqlDiff.getReferenceCreateStatements(), reportObject).orElse("") : referenceCreate;

        ReportObject namingReportObject = reportObject;
        // Objects that the unified report does not treat as containers are named in the header by
        // their first parent. With an empty parent array, findFirst falls back to the object
        // itself.
        if (!isBaseComparableObjectType(reportObject.getDatabaseObject()) && reportObject.getParentObjects() != null) {
            namingReportObject = buildReportObject(Arrays.stream(reportObject.getParentObjects()).findFirst().orElse(reportObject.getDatabaseObject()));
        }

        if (targetCreate.isEmpty() && referenceCreate.isEmpty()) {
            return Optional.empty();
        }
        // Splitting "" would give one blank line, so an empty side becomes an empty list. The
        // other side's SQL then shows up wholly as added or removed.
        List<String> targetLines = !targetCreate.isEmpty() ? Arrays.asList(targetCreate.split("\n")) : new ArrayList<>();
        List<String> referenceLines = !referenceCreate.isEmpty() ? Arrays.asList(referenceCreate.split("\n")) : new ArrayList<>();

        // The patch runs from target to reference lines, so "-" lines exist only in the target and
        // "+" lines only in the reference.
        Patch<String> diff = DiffUtils.diff(targetLines, referenceLines);
        // Twenty lines of context around each change, so short create statements usually appear
        // whole.
        int CONTEXT_LINES = 20;

        // The original-side header is "target", and the revised-side header reads "source |
        // Changes on: <type>: <name>" using the naming object chosen above.
        return Optional.of(StringUtil.join(UnifiedDiffUtils.generateUnifiedDiff("target",
                        String.format("source | %s: %s: %s", "Changes on", namingReportObject.getType(), namingReportObject.getObjectString()),
                        targetLines, diff, CONTEXT_LINES),
                "\n"));
    }

    /**
     * Concatenates the SQL of each parent found in the map, in containing-object order, each
     * followed by a newline. Parents without SQL are skipped. The result is empty only when the
     * result has no parent array.
     */
    private static Optional<String> getParentSql(Map<ReportObject, String> createStatements, ReportObject reportObject) {
        Optional<String> parentSql = Optional.empty();
        if (reportObject.getParentObjects() != null) {
            StringBuilder builder = new StringBuilder();
            for (DatabaseObject parentObject : reportObject.getParentObjects()) {
                ReportObject parentReportObject = buildReportObject(parentObject);
                String statement = createStatements.get(parentReportObject);
                if (statement != null) {
                    builder.append(statement).append("\n");
                }
            }
            parentSql = Optional.of(builder.toString());
        }
        return parentSql;
    }

    /**
     * Wraps the changes that would create one object in a throwaway changeset. The id "temp-id"
     * and author "generated" must match the header text that buildFormattedSql strips from the
     * serialized output.
     */
    private static ChangeSet buildChangeSets(DatabaseObject databaseObject, DatabaseChangeLog databaseChangeLog,
                                             DiffResult emptyDbDiffResults, Predicate<DatabaseObject> shouldInclude) {
        ChangeSet changeSet = ChangeSetServiceFactory.getInstance().createChangeSetService().createChangeSet("temp-id",
                "generated", false, false, String.format("out.%s.sql",
                        emptyDbDiffResults.getReferenceSnapshot().getDatabase().getShortName()), null, null, databaseChangeLog);

        ChangeGeneratorFactory changeGeneratorFactory = ChangeGeneratorFactory.getInstance();
        DiffOutputControl control = new DiffOutputControl(false, true, true, null);

        // The inline-SQL flag is placed in a child Scope, so it is visible only while fixMissing
        // runs.
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), Boolean.TRUE);
        Change[] changes;
        try {
            changes = Scope.child(scopeValues,
                    () -> changeGeneratorFactory.fixMissing(
                            databaseObject,
                            control,
                            emptyDbDiffResults.getReferenceSnapshot().getDatabase(),
                            emptyDbDiffResults.getComparisonSnapshot().getDatabase())
            );
        } catch (Exception e) {
            // generating changes failed; treat as no changes for this databaseObject
            Scope.getCurrentScope().getLog(UnifiedDiffUtil.class)
                    .warning("Problem generating changes for " + databaseObject.getName() + ", no SQL included in report", e);
            // A generator failure leaves the changeset with no changes, so this object contributes
            // empty SQL rather than aborting the whole report.
            changes = null;
        }

        if (changes != null) {
            // Column filtering is applied only when the object itself is a Table.
            if (databaseObject instanceof Table) {
                removeExcludedColumns(changes, (Table) databaseObject, shouldInclude);
            }
            for (Change change : changes) {
                changeSet.addChange(change);
            }
        }

        return changeSet;
    }

    /**
     * Removes excluded columns from any {@link CreateTableChange}; referenced columns within a
     * primaryKey/foreignKey change are unaffected.
     */
    private static void removeExcludedColumns(Change[] changes, Table table,
                                           Predicate<DatabaseObject> shouldInclude) {
        // Excluded columns are collected by name, and later matched against generated column
        // configs by name alone.
        Set<String> excludedColumnNames = new HashSet<>();
        for (Column column : table.getColumns()) {
            if (!shouldInclude.test(column)) {
                excludedColumnNames.add(column.getName());
            }
        }
        if (excludedColumnNames.isEmpty()) {
            return;
        }

        // Only CreateTableChange columns are pruned; any other changes generated for the table
        // keep their column references.
        for (Change change : changes) {
            if (change instanceof CreateTableChange) {
                ((CreateTableChange) change).getColumns()
                        .removeIf(col -> excludedColumnNames.contains(col.getName()));
            }
        }
    }

    private static DiffResult getDiffResultsAgainstEmptyDb(DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // The default is a single comparison of null catalog and schema, used when the snapshot
        // records no schema comparisons of its own.
        CompareControl.SchemaComparison[] schemaComparisons = {
                new CompareControl.SchemaComparison(new CatalogAndSchema(null, null), new CatalogAndSchema(null, null))
        };
        if (databaseSnapshot.getSchemaComparisons() != null && databaseSnapshot.getSchemaComparisons().length > 0) {
            schemaComparisons = databaseSnapshot.getSchemaComparisons();
        }
        // Passing null as the comparison snapshot and limiting the comparison to the snapshot's
        // included types is what makes buildObjectSql see the snapshot's objects as missing.
        return DiffGeneratorFactory.getInstance().compare(databaseSnapshot, null,
                new CompareControl(schemaComparisons, databaseSnapshot.getSnapshotControl().getTypesToInclude()));
    }

    /**
     * Collects all DatabaseObjects that are relevant to the diff results, including their parent objects
     * (container objects). This is used to limit SQL generation to only objects involved in the diff.
     */
    static Set<DatabaseObject> collectRelevantObjects(DiffResult diffResult) {
        // Only one level of containers is added. A grandparent is not included unless it appears
        // in the diff itself.
        Set<DatabaseObject> relevantObjects = new HashSet<>();

        // Collect all objects that appear in missing, unexpected, or changed results
        relevantObjects.addAll(diffResult.getMissingObjects());
        relevantObjects.addAll(diffResult.getUnexpectedObjects());
        relevantObjects.addAll(diffResult.getChangedObjects().keySet());

        // For each relevant object, add its parent/container objects
        Set<DatabaseObject> parentObjects = new HashSet<>();
        for (DatabaseObject obj : relevantObjects) {
            if (obj.getContainingObjects() != null) {
                for (DatabaseObject parent : obj.getContainingObjects()) {
                    if (parent != null) {
                        parentObjects.add(parent);
                    }
                }
            }
        }
        relevantObjects.addAll(parentObjects);

        return relevantObjects;
    }

    /**
     * Maps ReportObjects to create SQL for the snapshot's objects that are relevant to the current
     * diff.
     */
    private static Map<ReportObject, String> buildObjectSql(DatabaseSnapshot databaseSnapshot,
                                                            Set<DatabaseObject> relevantObjects,
                                                            Predicate<DatabaseObject> shouldInclude) throws DatabaseException {
        DiffResult diffResult = getDiffResultsAgainstEmptyDb(databaseSnapshot);
        Map<ReportObject, String> sqlMap = new HashMap<>();

        FormattedSqlChangeLogSerializer serializer = new FormattedSqlChangeLogSerializer();
        for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
            if (!isRelevantObject(databaseObject, relevantObjects)) {
                continue;
            }

            // This flag is true for objects that are not treated as containers in the unified
            // report, which is the case where SQL is built from the parents instead.
            boolean isBaseObjectType = !isBaseComparableObjectType(databaseObject);

            // For such a child object, SQL is built per containing object, and the key is the
            // parent when the parent is a report container, otherwise the child. A table parent
            // brings its indexes, foreign keys and unique constraints along.
            if (databaseObject.getContainingObjects() != null && isBaseObjectType) {
                for (DatabaseObject parent : databaseObject.getContainingObjects()) {
                    // Parents that are columns, indexes, unique or foreign keys are skipped
                    // because their SQL belongs with the table.
                    if (isObjectTypeGeneratedWithTable(parent)) {
                        continue;
                    }

                    String sql;
                    if (parent instanceof Table) {
                        sql = getTableSql((Table) parent, diffResult, serializer, shouldInclude);
                    } else {
                        sql = buildFormattedSql(parent, diffResult, serializer, shouldInclude);
                    }
                    sqlMap.put(isBaseComparableObjectType(parent) ? buildReportObject(parent) : buildReportObject(databaseObject), sql);
                }
                continue;
            }

            // A table's entry includes its own create SQL followed by the SQL of its dependent
            // objects.
            if (databaseObject instanceof Table) {
                sqlMap.put(buildReportObject(databaseObject), getTableSql((Table) databaseObject, diffResult, serializer, shouldInclude));
            } else {
                String sql = buildFormattedSql(databaseObject, diffResult, serializer, shouldInclude);
                sqlMap.put(buildReportObject(databaseObject), sql);
            }
        }
        return sqlMap;
    }

    /**
     * Determines whether a DatabaseObject is relevant to the diff results, meaning it should have
     * SQL generated for it. Checks the object itself and all its containing (parent) objects.
     *
     * Returns false if relevantObjects is empty, ensuring no SQL is generated when there are
     * no relevant objects (e.g., when using a schema/catalog filter with no matching objects).
     */
    static boolean isRelevantObject(DatabaseObject databaseObject, Set<DatabaseObject> relevantObjects) {
        if (relevantObjects.isEmpty()) {
            return false;
        }

        // Direct match: check by type and name
        String objectName = databaseObject.getName();
        String objectType = databaseObject.getObjectTypeName();
        for (DatabaseObject relevant : relevantObjects) {
            // Matching is by type name and name rather than by object identity. Two objects with
            // null names and the same type also match through Objects.equals.
            if (relevant != null && objectType.equals(relevant.getObjectTypeName())) {
                if (Objects.equals(objectName, relevant.getName())) {
                    return true;
                }
            }
        }

        // Check if this object is a child of any relevant parent
        if (databaseObject.getContainingObjects() != null) {
            // The check climbs the containing chain recursively, so a column counts as relevant
            // when its table, or the table's container, matches.
            for (DatabaseObject parent : databaseObject.getContainingObjects()) {
                if (parent != null && isRelevantObject(parent, relevantObjects)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isBaseComparableObjectType(DatabaseObject databaseObject) {
        // True only for ReportableContainer objects that mark themselves as included in the
        // unified diff report.
        return (databaseObject instanceof ReportableContainer) && ((ReportableContainer) databaseObject).isIncludedInUnifiedDiffReport();
    }

    private static boolean isObjectTypeGeneratedWithTable(DatabaseObject databaseObject) {
        // Both the statement-level ForeignKeyConstraint and the structural ForeignKey count as
        // generated with the table.
        return (databaseObject instanceof Column || databaseObject instanceof Index ||
                       databaseObject instanceof UniqueConstraint || databaseObject instanceof ForeignKeyConstraint ||
                       databaseObject instanceof ForeignKey);
    }

    private static String getTableSql(Table table, DiffResult diffResult,
                                     FormattedSqlChangeLogSerializer serializer,
                                     Predicate<DatabaseObject> shouldInclude) {
        String tableSql = buildFormattedSql(table, diffResult, serializer, shouldInclude);
        // Indexes sharing the primary key's name are left out. With no primary key the name is
        // empty, so only an index with an empty name would be skipped.
        String primaryKeyName = table.getPrimaryKey() != null ? table.getPrimaryKey().getName() : "";
        List<String> tableAttributesSqlList = new ArrayList<>();
        for (Index index : table.getIndexes()) {
            // Indexes, foreign keys and unique constraints are each filtered through shouldInclude
            // before any SQL is generated for them.
            if (!primaryKeyName.equals(index.getName()) && shouldInclude.test(index)) {
                tableAttributesSqlList.add(buildFormattedSql(index, diffResult, serializer, shouldInclude));
            }
        }
        for (ForeignKey foreignKey : table.getOutgoingForeignKeys()) {
            if (shouldInclude.test(foreignKey)) {
                tableAttributesSqlList.add(buildFormattedSql(foreignKey, diffResult, serializer, shouldInclude));
            }
        }
        List<UniqueConstraint> includedUniqueConstraints = new ArrayList<>();
        for (UniqueConstraint uniqueConstraint : table.getUniqueConstraints()) {
            if (shouldInclude.test(uniqueConstraint)) {
                includedUniqueConstraints.add(uniqueConstraint);
            }
        }
        // The warning comment is added once, ahead of all unique-constraint SQL, and only when at
        // least one constraint passed the filter.
        if (!includedUniqueConstraints.isEmpty()) {
            String warningComment = "\n--WARNING: Unique constraints may conflict with unique indexes. Please examine the sql before execution.";
            tableAttributesSqlList.add(warningComment);
            for (UniqueConstraint uniqueConstraint : includedUniqueConstraints) {
                tableAttributesSqlList.add(buildFormattedSql(uniqueConstraint, diffResult, serializer, shouldInclude));
            }
        }
        // Output is the table SQL, a newline, then the attribute SQL joined by newlines. With no
        // attributes the text ends in that newline.
        return String.format("%s\n%s", tableSql, StringUtil.join(tableAttributesSqlList, "\n"));
    }

    private static ReportObject buildReportObject(DatabaseObject databaseObject) {
        // ReportableContainers supply their report type name, so map keys and diff headers use the
        // same type label the report shows.
        String objectType = databaseObject instanceof ReportableContainer
                ? ((ReportableContainer) databaseObject).getReportTypeName()
                : databaseObject.getObjectTypeName();
        return new ReportObject(objectType, databaseObject.toString(), databaseObject, databaseObject.getContainingObjects());
    }

    private static String buildFormattedSql(DatabaseObject databaseObject, DiffResult diffResult,
                                            FormattedSqlChangeLogSerializer serializer,
                                            Predicate<DatabaseObject> shouldInclude) {
        ChangeSet changeSet = buildChangeSets(databaseObject, new DatabaseChangeLog(), diffResult, shouldInclude);
        // Both forms of the temporary changeset's header line are removed, with and without
        // splitStatements, so only the SQL is left to compare.
        String sql = serializer.serialize(changeSet, true).replace("-- changeset generated:temp-id splitStatements:false\n", "").replace("-- changeset generated:temp-id\n", "");
        if (sql.length() > SQL_FORMAT_MAX_LENGTH) {
            return sql;
        }
        // If formatting throws, the unformatted SQL is used and a warning is logged, so a
        // formatter problem never drops an object from the report.
        try {
            return SqlFormatter.format(sql);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(UnifiedDiffUtil.class)
                    .warning("Problem formatting SQL for " + databaseObject.getName() + ", no formatting used in report", e);
            return sql;
        }
    }

    @Getter
    @AllArgsConstructor
    public static class SqlDiff {
        private Map<ReportObject, String> targetCreateStatements;
        private Map<ReportObject, String> referenceCreateStatements;
    }
}
