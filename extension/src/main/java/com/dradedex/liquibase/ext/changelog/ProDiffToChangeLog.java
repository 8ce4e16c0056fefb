package com.dradedex.liquibase.ext.changelog;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeWithColumns;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.DropForeignKeyConstraintChange;
import liquibase.change.core.DropPrimaryKeyChange;
import liquibase.changelog.ChangeSet;
import liquibase.changeset.ChangeSetService;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.changelog.core.MissingForeignKeyChangeGenerator;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.diff.output.changelog.core.UnexpectedForeignKeyChangeGenerator;
import liquibase.exception.DatabaseException;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.ForeignKey;
import liquibase.util.StringUtil;

public class ProDiffToChangeLog extends DiffToChangeLog {

    private static final Set<String> IDENTIFIER_FIELDS = Set.of(
            "tableName", "viewName", "indexName", "sequenceName",
            "procedureName", "functionName", "triggerName",
            "constraintName", "columnName", "columnNames", "schemaName",
            "baseTableName", "baseColumnNames", "referencedTableName", "referencedColumnNames"
    );

    private final boolean isPostgres;
    private final DiffOutputControl diffOutputControl;
    private DiffResult diffResult;
    private Resource changeLogResource;

    public ProDiffToChangeLog(DiffResult diffResult, DiffOutputControl diffOutputControl, boolean skipObjectSorting) {
        super(diffResult, diffOutputControl, skipObjectSorting);
        this.isPostgres = diffResult.getReferenceSnapshot().getDatabase() instanceof PostgresDatabase;
        this.diffOutputControl = diffOutputControl;
        this.diffResult = diffResult;
    }

    @Override
    public void setDiffResult(DiffResult diffResult) {
        super.setDiffResult(diffResult);
        this.diffResult = diffResult;
    }

    public DiffResult getDiffResult() {
        return diffResult;
    }

    /*
     * The host's printing, handed to the print service of the highest priority (the object changelogs need a licence).
     */
    @Override
    public void print(String changeLogFile, ChangeLogSerializer changeLogSerializer, Boolean overwriteOutputFile) throws ParserConfigurationException, IOException, DatabaseException {
        this.changeLogResource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(changeLogFile);
        super.print(changeLogFile, changeLogSerializer, overwriteOutputFile);
    }

    @Override
    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
        findPrintService().printNew(changeLogSerializer, file);
    }

    @Override
    public void print(PrintStream out, ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
        findPrintService().print(changeLogResource, out, changeLogSerializer);
    }

    private StandardChangelogPrintService findPrintService() {
        StandardChangelogPrintService service = Scope.getCurrentScope().getServiceLocator()
                .findInstances(StandardChangelogPrintService.class).stream()
                .max(Comparator.comparingInt(StandardChangelogPrintService::getPriority))
                .orElseGet(StandardChangelogPrintService::new);
        service.setDiffToChangeLog(this);
        return service;
    }

    @Override
    public List<ChangeSet> generateChangeSets() {
        Scope.getCurrentScope().getUI().sendMessage("Generating changesets");
        Scope.getCurrentScope().getLog(getClass()).info("Generating changesets");
        List<ChangeSet> baseChangeSets = super.generateChangeSets();
        // Postgres stores all identifiers in lowercase unless quoted. If any identifiers
        // are mixed-case or uppercase, they must be quoted to preserve their case.
        if (isPostgres) {
            baseChangeSets = quoteUpperCaseIdentifiers(baseChangeSets);
        }
        // Liquibase runs the changesets in the order they appear in the changelog,
        // so an FK or index changeset that comes before the addColumn changeset creating its
        // column would fail. Move such addColumn changesets before the FK or index changeset
        // that references them.
        baseChangeSets = reorderAddColumnBeforeDependents(baseChangeSets);
        // On PostgreSQL, a primary key that is dropped and re-added cannot be dropped
        // while other FKs still reference it, so those FKs are dropped and re-added around the PK change.
        if (isPostgres) {
            baseChangeSets = synthesizeDependentFkChangesAroundPkChanges(baseChangeSets, getDiffResult(), diffOutputControl);
        }
        return baseChangeSets;
    }

    /**
     * Finds tables whose primary key is both dropped and added in the change sets. For each such
     * table that is referenced by FKs in the comparison snapshot, the PK drop change set is replaced
     * by one that drops those FKs, drops and re-adds the PK, and then re-adds the FKs that also exist
     * in the reference snapshot. The separate PK add change set and standalone drops of the absorbed
     * FKs are left out.
     */
    static List<ChangeSet> synthesizeDependentFkChangesAroundPkChanges(
            List<ChangeSet> changeSets,
            DiffResult diffResult,
            DiffOutputControl diffOutputControl) {
        if (changeSets == null || changeSets.isEmpty() || diffResult == null) {
            return changeSets;
        }
        DatabaseSnapshot comparisonSnapshot = diffResult.getComparisonSnapshot();
        if (comparisonSnapshot == null) {
            return changeSets;
        }

        final DiffOutputControl control = diffOutputControl != null ? diffOutputControl : new DiffOutputControl();

        // O(N): index every change-set body that contains a DropPrimaryKeyChange / AddPrimaryKeyChange
        Map<String, PkSwap> swapsByTable = collectPkSwaps(changeSets);
        if (!resolveInboundFks(swapsByTable, comparisonSnapshot)) {
            return changeSets;
        }

        Database referenceDb = diffResult.getReferenceSnapshot() != null ? diffResult.getReferenceSnapshot().getDatabase() : comparisonSnapshot.getDatabase();
        Database comparisonDb = comparisonSnapshot.getDatabase();
        Set<String> referenceFkNameSet = collectFkNames(diffResult.getReferenceSnapshot());

        // Rebuild each impacted change-set with synthetic bundle
        Map<ChangeSet, ChangeSet> replaceMap = new IdentityHashMap<>();
        Set<ChangeSet> changeSetsToSkip = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<String> absorbedDropFkNames = new HashSet<>();

        for (PkSwap swap : swapsByTable.values()) {
            if (swap.inboundFks == null || swap.inboundFks.isEmpty()) {
                continue;
            }

            ChangeSet merged = buildMergedChangeSet(swap, control, referenceDb, comparisonDb, referenceFkNameSet);
            replaceMap.put(swap.dropChangeSet, merged);
            changeSetsToSkip.add(swap.addChangeSet);

            // Mark the standalone FK drop CS as absorbed — we now emit the drop inline.
            for (ForeignKey fk : swap.inboundFks) {
                if (fk.getName() != null) {
                    absorbedDropFkNames.add(normalizeIdentifier(fk.getName()));
                }
            }
        }

        // Second pass: any standalone FK drop CS whose constraint name is in our absorbed set gets skipped.
        addAbsorbedStandaloneDropFkChangeSets(changeSets, absorbedDropFkNames, changeSetsToSkip);

        Scope.getCurrentScope().getLog(ProDiffToChangeLog.class).info(
                "Synthesized dependent FK drop/re-add around " + replaceMap.size()
                        + " PostgreSQL PK swap(s) (SECURE-307)");

        List<ChangeSet> rebuilt = rebuildChangeSets(changeSets, replaceMap, changeSetsToSkip);
        return repositionBundlesBeforeDependentAddFks(rebuilt, swapsByTable.values(), replaceMap);
    }

    /**
     * Walks the change sets once and records, for each table name, the {@link DropPrimaryKeyChange}
     * and {@link AddPrimaryKeyChange} observed inside that change set's body. Using a single linear
     * pass keeps this linear in the number of change sets.
     */
    private static Map<String, PkSwap> collectPkSwaps(List<ChangeSet> changeSets) {
        Map<String, PkSwap> swapsByTable = new LinkedHashMap<>();
        for (ChangeSet cs : changeSets) {
            for (Change change : cs.getChanges()) {
                if (change instanceof DropPrimaryKeyChange) {
                    DropPrimaryKeyChange dropPk = (DropPrimaryKeyChange) change;
                    PkSwap swap = swapsByTable.computeIfAbsent(normalizeIdentifier(dropPk.getTableName()), k -> new PkSwap());
                    swap.dropChangeSet = cs;
                    swap.dropChange = dropPk;
                } else if (change instanceof AddPrimaryKeyChange) {
                    AddPrimaryKeyChange addPk = (AddPrimaryKeyChange) change;
                    PkSwap swap = swapsByTable.computeIfAbsent(normalizeIdentifier(addPk.getTableName()), k -> new PkSwap());
                    swap.addChangeSet = cs;
                    swap.addChange = addPk;
                }
            }
        }
        return swapsByTable;
    }

    /**
     * From a single pass across comparison-snapshot FKs, resolve inbound FKs for each qualified PK swap.
     * Returns true when at least one swap has inbound FKs to synthesize around.
     */
    private static boolean resolveInboundFks(Map<String, PkSwap> swapsByTable, DatabaseSnapshot comparisonSnapshot) {
        Set<ForeignKey> allFks = comparisonSnapshot.get(ForeignKey.class);
        if (allFks == null || allFks.isEmpty()) {
            return false;
        }
        boolean anySynthesisNeeded = false;
        for (Map.Entry<String, PkSwap> entry : swapsByTable.entrySet()) {
            PkSwap swap = entry.getValue();
            if (swap.dropChangeSet == null || swap.addChangeSet == null) {
                continue;
            }
            // Collect dependent FKs (inbound FKs for this table)
            List<ForeignKey> inbound = new ArrayList<>();
            for (ForeignKey fk : allFks) {
                if (fk.getPrimaryKeyTable() != null
                        && normalizeIdentifier(fk.getPrimaryKeyTable().getName()).equals(entry.getKey())) {
                    inbound.add(fk);
                }
            }
            if (!inbound.isEmpty()) {
                swap.inboundFks = inbound;
                anySynthesisNeeded = true;
            }
        }
        return anySynthesisNeeded;
    }

    /**
     * Builds a new change set that drops the inbound FK's, drops+re-adds the
     * PK, and then re-adds the inbound FK's.
     */
    private static ChangeSet buildMergedChangeSet(
            PkSwap swap,
            DiffOutputControl control,
            Database referenceDb,
            Database comparisonDb,
            Set<String> referenceFkNameSet) {
        List<DropForeignKeyConstraintChange> dropFks = new ArrayList<>();
        List<AddForeignKeyConstraintChange> addFks = new ArrayList<>();
        UnexpectedForeignKeyChangeGenerator dropGen = new UnexpectedForeignKeyChangeGenerator();
        MissingForeignKeyChangeGenerator addGen = new MissingForeignKeyChangeGenerator();

        for (ForeignKey fk : swap.inboundFks) {
            // Drop every inbound FK found in the comparison database
            collectChanges(dropGen.fixUnexpected(fk, control, referenceDb, comparisonDb, null),
                    DropForeignKeyConstraintChange.class, dropFks);

            // Re-add only the FKs that also exist in the reference database
            if (fk.getName() != null && referenceFkNameSet.contains(normalizeIdentifier(fk.getName()))) {
                collectChanges(addGen.fixMissing(fk, control, referenceDb, comparisonDb, null),
                        AddForeignKeyConstraintChange.class, addFks);
            }
        }

        ChangeSet merged = newMergedChangeSetFrom(swap.dropChangeSet);
        for (DropForeignKeyConstraintChange d : dropFks) {
            merged.addChange(d);
        }
        merged.addChange(swap.dropChange);
        merged.addChange(swap.addChange);
        for (AddForeignKeyConstraintChange a : addFks) {
            merged.addChange(a);
        }
        return merged;
    }

    /**
     * Copies the generated changes of {@code expectedType} into {@code sink}.
     */
    private static <T extends Change> void collectChanges(Change[] generated, Class<T> expectedType, List<T> sink) {
        if (generated == null) {
            return;
        }
        for (Change c : generated) {
            if (expectedType.isInstance(c)) {
                sink.add(expectedType.cast(c));
            }
        }
    }

    /**
     * Creates a new empty {@link ChangeSet} whose metadata (id, author, filePath, contextFilter, dbms,
     * runOnChange, etc.) matches {@code template}. Callers add changes with {@link ChangeSet#addChange}.
     */
    private static ChangeSet newMergedChangeSetFrom(ChangeSet template) {
        ChangeSetService changeSetService = ChangeSetServiceFactory.getInstance().createChangeSetService();
        ChangeSet merged = changeSetService.createChangeSet(
                template.getId(),
                template.getAuthor(),
                template.isAlwaysRun(),
                template.isRunOnChange(),
                template.getFilePath(),
                template.getContextFilter() != null ? template.getContextFilter().toString() : null,
                template.getDbmsSet() != null ? StringUtil.join(template.getDbmsSet(), ",") : null,
                template.getRunWith(),
                template.getRunWithSpoolFile(),
                template.isRunInTransaction(),
                template.getObjectQuotingStrategy() != null ? template.getObjectQuotingStrategy() : ObjectQuotingStrategy.LEGACY,
                template.getChangeLog());
        merged.setCreated(template.getCreated());
        merged.setLabels(template.getLabels());
        return merged;
    }

    /**
     * Returns a new list where each original change set has been replaced by
     * either the synthetic bundle (from {@code replaceMap}),
     * or itself (unchanged). Change sets in {@code skip} are left out. Preserves order.
     */
    private static List<ChangeSet> rebuildChangeSets(
            List<ChangeSet> original,
            Map<ChangeSet, ChangeSet> replaceMap,
            Set<ChangeSet> skip) {
        List<ChangeSet> result = new ArrayList<>(original.size());
        for (ChangeSet cs : original) {
            if (skip.contains(cs)) {
                continue;
            }
            ChangeSet replacement = replaceMap.get(cs);
            result.add(replacement != null ? replacement : cs);
        }
        return result;
    }

    private static Set<String> collectFkNames(DatabaseSnapshot snapshot) {
        if (snapshot == null) {
            return Collections.emptySet();
        }
        Set<ForeignKey> fks = snapshot.get(ForeignKey.class);
        if (fks == null || fks.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> names = new HashSet<>(fks.size());
        for (ForeignKey fk : fks) {
            if (fk.getName() != null) {
                names.add(normalizeIdentifier(fk.getName()));
            }
        }
        return names;
    }

    /**
     * Adds to {@code skip} every change set whose entire body is a single
     * {@link DropForeignKeyConstraintChange} for an FK that has been absorbed into a
     * PK-swap bundle.
     */
    private static void addAbsorbedStandaloneDropFkChangeSets(
            List<ChangeSet> changeSets,
            Set<String> absorbedDropFkNames,
            Set<ChangeSet> skip) {
        if (absorbedDropFkNames.isEmpty()) {
            return;
        }
        for (ChangeSet cs : changeSets) {
            List<Change> changes = cs.getChanges();
            if (changes.size() != 1) {
                continue;
            }
            Change only = changes.get(0);
            if (!(only instanceof DropForeignKeyConstraintChange)) {
                continue;
            }
            String name = ((DropForeignKeyConstraintChange) only).getConstraintName();
            if (name != null && absorbedDropFkNames.contains(normalizeIdentifier(name))) {
                skip.add(cs);
            }
        }
    }

    /**
     * Moves each synthesized PK-swap bundle to before the first standalone FK add that references
     * the new PK.
     */
    private static List<ChangeSet> repositionBundlesBeforeDependentAddFks(
            List<ChangeSet> changeSets,
            Collection<PkSwap> swaps,
            Map<ChangeSet, ChangeSet> replaceMap) {
        Map<ChangeSet, PkSwap> bundleToSwap = collectBundleToSwapMap(swaps, replaceMap);
        if (bundleToSwap.isEmpty()) {
            return changeSets;
        }
        List<ChangeSet> result = new ArrayList<>(changeSets);
        for (Map.Entry<ChangeSet, PkSwap> entry : bundleToSwap.entrySet()) {
            repositionSingleBundle(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static Map<ChangeSet, PkSwap> collectBundleToSwapMap(
            Collection<PkSwap> swaps, Map<ChangeSet, ChangeSet> replaceMap) {
        Map<ChangeSet, PkSwap> bundleToSwap = new IdentityHashMap<>();
        for (PkSwap swap : swaps) {
            ChangeSet bundle = replaceMap.get(swap.dropChangeSet);
            if (bundle != null) {
                bundleToSwap.put(bundle, swap);
            }
        }
        return bundleToSwap;
    }

    private static void repositionSingleBundle(
            List<ChangeSet> result, ChangeSet bundle, PkSwap swap) {
        if (!bundleHasAddFk(bundle)) {
            return;
        }
        int bundleIdx = indexOfSame(result, bundle);
        if (bundleIdx < 0) {
            return;
        }
        String newPkTable = normalizeIdentifier(swap.addChange.getTableName());
        Set<String> newPkCols = splitColumnNames(swap.addChange.getColumnNames());
        int earliestDependentIdx =
                findEarliestDependentAddFk(result, bundleIdx, newPkTable, newPkCols);
        if (earliestDependentIdx >= 0) {
            result.remove(bundleIdx);
            result.add(earliestDependentIdx, bundle);
        }
    }

    private static int findEarliestDependentAddFk(
            List<ChangeSet> changeSets, int beforeIdx, String newPkTable, Set<String> newPkCols) {
        for (int i = 0; i < beforeIdx; i++) {
            if (isStandaloneAddFkReferencingNewPk(
                    changeSets.get(i), newPkTable, newPkCols)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the bundle contains any FK add.
     */
    private static boolean bundleHasAddFk(ChangeSet bundle) {
        for (Change c : bundle.getChanges()) {
            if (c instanceof AddForeignKeyConstraintChange) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfSame(List<ChangeSet> list, ChangeSet target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Single-change standalone {@link AddForeignKeyConstraintChange} that references {@code newPkTable}
     * on any of {@code newPkCols} — i.e. a FK dependent of the new PK.
     */
    private static boolean isStandaloneAddFkReferencingNewPk(
            ChangeSet cs, String newPkTable, Set<String> newPkCols) {
        List<Change> changes = cs.getChanges();
        if (changes.size() != 1) {
            return false;
        }
        Change only = changes.get(0);
        if (!(only instanceof AddForeignKeyConstraintChange)) {
            return false;
        }
        AddForeignKeyConstraintChange addFk = (AddForeignKeyConstraintChange) only;
        if (!newPkTable.equals(normalizeIdentifier(addFk.getReferencedTableName()))) {
            return false;
        }
        for (String col : splitColumnNames(addFk.getReferencedColumnNames())) {
            if (newPkCols.contains(col)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> splitColumnNames(String columnNames) {
        if (columnNames == null || columnNames.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> cols = new HashSet<>();
        for (String col : columnNames.split("\\s*,\\s*")) {
            if (!col.isEmpty()) {
                cols.add(normalizeIdentifier(col));
            }
        }
        return cols;
    }

    private static String normalizeIdentifier(String name) {
        // PostgreSQL folds unquoted identifiers to lowercase, so lowercase folding covers the common case.
        if (name == null) {
            return "";
        }
        return name.toLowerCase();
    }

    /**
     * The PK drop and add found for one table, plus the FKs that reference that table.
     */
    private static final class PkSwap {
        ChangeSet dropChangeSet;
        DropPrimaryKeyChange dropChange;
        ChangeSet addChangeSet;
        AddPrimaryKeyChange addChange;
        List<ForeignKey> inboundFks;
    }

    /**
     * Walks the list of changesets in order, tracking which ones add columns,
     * which ones create indexes, and which ones add FKs. If an indexes or FKs
     * comes before a changeset with an addColumn that creates the column it
     * references, move the addColumn changeset to before the index or FK
     * changeset.
     *
     * @param changeSets List of changesets from diff output
     * @return List of changesets with addColumn changesets moved to before dependent index/FK changesets
     */
    static List<ChangeSet> reorderAddColumnBeforeDependents(List<ChangeSet> changeSets) {
        if (changeSets == null || changeSets.size() < 2) {
            return changeSets;
        }

        Map<String, Deque<Integer>> addColumnPositionsByColumn = indexAddColumnPositions(changeSets);
        if (addColumnPositionsByColumn.isEmpty()) {
            return changeSets;
        }

        Map<Integer, List<Integer>> insertionsBeforePos = new TreeMap<>();  // pos -> addColumn positions to insert before, in original order
        Set<Integer> movedOriginals = new HashSet<>();  // addColumn positions consumed during the move walk

        planAddColumnMoves(changeSets, addColumnPositionsByColumn, insertionsBeforePos, movedOriginals);

        if (insertionsBeforePos.isEmpty()) {
            return changeSets;
        }

        Scope.getCurrentScope().getLog(ProDiffToChangeLog.class).info(
                "Reordered addColumn changesets before dependent FK/index changesets (DAT-22831)");

        return rebuildWithInsertions(changeSets, insertionsBeforePos, movedOriginals);
    }

    /** Maps each (normalized) "TABLE.COLUMN" that an addColumn change registers to the change set positions that add it; used to decide where addColumn changesets need to be moved */
    private static Map<String, Deque<Integer>> indexAddColumnPositions(List<ChangeSet> changeSets) {
        Map<String, Deque<Integer>> byColumn = new HashMap<>();
        for (int i = 0; i < changeSets.size(); i++) {
            for (String tableColumn : getProvidedNewColumns(changeSets.get(i))) {
                byColumn.computeIfAbsent(tableColumn, k -> new ArrayDeque<>()).addLast(i);
            }
        }
        return byColumn;
    }

    /**
     * Marks addColumn changesets to move; fills in {@code insertionsBeforePos}
     * with the original positions of these columns as well as the position to
     * insert with a tree map, as well as {@code movedOriginals} with these same
     * original positions.
     */
    private static void planAddColumnMoves(
            List<ChangeSet> changeSets,
            Map<String, Deque<Integer>> addColumnPositionsByColumn,
            Map<Integer, List<Integer>> insertionsBeforePos,
            Set<Integer> movedOriginals) {
        for (int i = 0; i < changeSets.size(); i++) {
            Set<String> required = getRequiredNewColumns(changeSets.get(i));
            if (required.isEmpty()) {
                continue;
            }
            for (String tableColumn : new TreeSet<>(required)) {
                Deque<Integer> queue = addColumnPositionsByColumn.get(tableColumn);
                if (queue == null) {
                    continue;
                }
                // Drain any addColumn positions already at or before this i (already in place) or already consumed.
                while (!queue.isEmpty()
                        && (queue.peekFirst() <= i || movedOriginals.contains(queue.peekFirst()))) {
                    queue.pollFirst();
                }
                if (!queue.isEmpty()) {
                    int origPos = queue.pollFirst();
                    insertionsBeforePos.computeIfAbsent(i, k -> new ArrayList<>()).add(origPos);
                    movedOriginals.add(origPos);
                }
            }
        }
    }

    private static List<ChangeSet> rebuildWithInsertions(
            List<ChangeSet> changeSets,
            Map<Integer, List<Integer>> insertionsBeforePos,
            Set<Integer> movedOriginals) {
        List<ChangeSet> result = new ArrayList<>(changeSets.size());
        for (int i = 0; i < changeSets.size(); i++) {
            List<Integer> insertHere = insertionsBeforePos.get(i);
            if (insertHere != null) {
                for (int origPos : insertHere) {
                    result.add(changeSets.get(origPos));
                }
            }
            if (!movedOriginals.contains(i)) {
                result.add(changeSets.get(i));
            }
        }
        return result;
    }

    /**
     * Extracts the set of columns that the FK and index changes of a change set need to be present.
     *
     * @param changeSet The changeset to inspect
     * @return Set of column names in format "TABLE.COLUMN" (normalized)
     */
    private static Set<String> getRequiredNewColumns(ChangeSet changeSet) {
        Set<String> required = new HashSet<>();

        for (Change change : changeSet.getChanges()) {
            if (change instanceof AddForeignKeyConstraintChange) {
                AddForeignKeyConstraintChange fkChange = (AddForeignKeyConstraintChange) change;
                String tableName = normalizeCase(fkChange.getBaseTableName());
                String columnNames = fkChange.getBaseColumnNames();
                if (tableName != null && columnNames != null) {
                    for (String col : columnNames.split("\\s*,\\s*")) {
                        required.add(tableName + "." + normalizeCase(col));
                    }
                }
            } else if (change instanceof CreateIndexChange) {
                CreateIndexChange indexChange = (CreateIndexChange) change;
                String tableName = normalizeCase(indexChange.getTableName());
                if (tableName != null && indexChange.getColumns() != null) {
                    for (ColumnConfig col : indexChange.getColumns()) {
                        required.add(tableName + "." + normalizeCase(col.getName()));
                    }
                }
            }
        }

        return required;
    }

    /**
     * Extracts the set of TABLE.COLUMN pairs registered by addColumn
     * changes in this change set into a Set.
     *
     * @param changeSet The changeset to inspect
     * @return Set of tableName.columnName pairs (normalized)
     */
    private static Set<String> getProvidedNewColumns(ChangeSet changeSet) {
        Set<String> provided = new HashSet<>();
        for (Change change : changeSet.getChanges()) {
            if (change instanceof AddColumnChange) {
                AddColumnChange addColChange = (AddColumnChange) change;
                String tableName = normalizeCase(addColChange.getTableName());
                if (tableName != null && addColChange.getColumns() != null) {
                    for (ColumnConfig col : addColChange.getColumns()) {
                        provided.add(tableName + "." + normalizeCase(col.getName()));
                    }
                }
            }
        }
        return provided;
    }

    private static String normalizeCase(String name) {
        // Fold to uppercase so table and column names compare case-insensitively.
        if (name == null) {
            return null;
        }
        return name.toUpperCase();
    }

    /**
     * Rebuilds each change set whose changes hold uppercase identifiers to quote all objects.
     */
    private List<ChangeSet> quoteUpperCaseIdentifiers(List<ChangeSet> changeSets) {
        List<ChangeSet> result = new ArrayList<>(changeSets.size());
        for (ChangeSet cs : changeSets) {
            if (cs.getObjectQuotingStrategy() == ObjectQuotingStrategy.QUOTE_ALL_OBJECTS
                    || !hasUpperCaseIdentifiers(cs.getChanges().toArray(new Change[0]))) {
                result.add(cs);
                continue;
            }
            ChangeSet quoted = ChangeSetServiceFactory.getInstance().createChangeSetService().createChangeSet(
                    cs.getId(), cs.getAuthor(), cs.isAlwaysRun(), cs.isRunOnChange(), cs.getFilePath(),
                    cs.getContextFilter() != null ? cs.getContextFilter().toString() : null,
                    cs.getDbmsSet() != null ? StringUtil.join(cs.getDbmsSet(), ",") : null,
                    cs.getRunWith(), cs.getRunWithSpoolFile(), cs.isRunInTransaction(),
                    ObjectQuotingStrategy.QUOTE_ALL_OBJECTS, cs.getChangeLog());
            quoted.setCreated(cs.getCreated());
            quoted.setLabels(cs.getLabels());
            cs.getChanges().forEach(quoted::addChange);
            result.add(quoted);
        }
        return result;
    }

    /**
     * Checks if any identifiers in the changes contain uppercase characters.
     */
    private boolean hasUpperCaseIdentifiers(Change[] changes) {
        for (Change change : changes) {
            if (changeHasUpperCaseIdentifiers(change)) {
                return true;
            }
        }
        return false;
    }

    private boolean changeHasUpperCaseIdentifiers(Change change) {
        for (String fieldName : change.getSerializableFields()) {
            if (IDENTIFIER_FIELDS.contains(fieldName)) {
                Object value = change.getSerializableFieldValue(fieldName);
                if (value instanceof String && StringUtil.hasUpperCase((String) value)) {
                    return true;
                }
            }
        }

        // Also check column names in ChangeWithColumns changes
        if (change instanceof ChangeWithColumns) {
            List<? extends ColumnConfig> columns = ((ChangeWithColumns<?>) change).getColumns();
            if (columns != null) {
                for (ColumnConfig column : columns) {
                    if (column.getName() != null && StringUtil.hasUpperCase(column.getName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /*
     * The ordering hooks of the host's DiffToChangeLog: where a dependency parser supports the database, it adds the
     * view, stored logic and catalog dependencies that order the generated changelog, reading both snapshots from the scope.
     */
    @Override
    protected boolean supportsSortingObjects(Database database) {
        return findDependencyParser(database) != null || super.supportsSortingObjects(database);
    }

    @Override
    protected void addDependencies(liquibase.util.DependencyUtil.DependencyGraph<String> graph, List<String> schemas,
                                   Database database) throws liquibase.exception.DatabaseException {
        liquibase.diff.output.changelog.DatabaseDependencyParser parser = findDependencyParser(database);
        if (parser == null) {
            super.addDependencies(graph, schemas, database);
            return;
        }
        Map<String, Object> snapshots = new HashMap<>();
        snapshots.put("referenceSnapshot", getDiffResult().getReferenceSnapshot());
        snapshots.put("comparisonSnapshot", getDiffResult().getComparisonSnapshot());
        try {
            Scope.child(snapshots, () -> {
                parser.addSystemCatalogDependencies(graph, schemas);
                parser.addViewDependencies(graph, schemas);
                parser.addStoredProcedureDependencies(graph, schemas);
                parser.calculateDependencyLevels(graph, schemas);
            });
        } catch (Exception e) {
            throw new liquibase.exception.DatabaseException(e);
        }
    }

    private static liquibase.diff.output.changelog.DatabaseDependencyParser findDependencyParser(Database database) {
        return Scope.getCurrentScope().getServiceLocator()
                .findInstances(liquibase.diff.output.changelog.DatabaseDependencyParser.class).stream()
                .filter(parser -> parser.supports(database)).findFirst().orElse(null);
    }
}
