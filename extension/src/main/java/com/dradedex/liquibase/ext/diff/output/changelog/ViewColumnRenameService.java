package com.dradedex.liquibase.ext.diff.output.changelog;

import com.dradedex.liquibase.ext.change.view.RenameViewColumnChange;
import com.dradedex.liquibase.ext.change.view.RenameViewColumnsAndUpdateBodyChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.change.core.CreateViewChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Pro diff-generation service: when a PostgreSQL view's columns were renamed, emits
 * {@link RenameViewColumnChange}s, or a single {@link RenameViewColumnsAndUpdateBodyChange}
 * when the view definition changed beyond the renames.
 */
public class ViewColumnRenameService extends AbstractChangeGenerator implements ChangedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (View.class.isAssignableFrom(objectType) && database instanceof PostgresDatabase && LicenseServiceUtils.isProLicenseValid()) {
            return 5;
        }
        return -1;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[] { Table.class };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
                               DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase,
                               ChangeGeneratorChain chain) {
        View view = (View) changedObject;
        List<ColumnRename> renames = detectColumnRenames(differences);
        if (renames.isEmpty()) {
            return chain.fixChanged(changedObject, differences, control, referenceDatabase, comparisonDatabase);
        }

        boolean definitionChanged = hasDefinitionChange(differences, renames);
        Change[] chainChanges = definitionChanged
                ? chain.fixChanged(changedObject, differences, control, referenceDatabase, comparisonDatabase)
                : null;

        // If the definition changed and we can extract both old and new bodies, use the consolidated change
        if (definitionChanged) {
            Change bundled = buildBundledChange(view, renames, differences, control, chainChanges);
            if (bundled != null) {
                return new Change[] { bundled };
            }
        }

        // Apply metadata-only column renames
        List<Change> changes = new ArrayList<>();
        for (ColumnRename rename : renames) {
            RenameViewColumnChange renameChange = new RenameViewColumnChange();
            renameChange.setViewName(view.getName());
            renameChange.setOldColumnName(rename.oldName);
            renameChange.setNewColumnName(rename.newName);
            if (control.getIncludeCatalog()) {
                renameChange.setCatalogName(view.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                renameChange.setSchemaName(view.getSchema().getName());
            }
            changes.add(renameChange);
        }

        if (chainChanges != null) {
            Collections.addAll(changes, chainChanges);
        }
        return changes.toArray(EMPTY_CHANGE);
    }

    /**
     * Builds a {@link RenameViewColumnsAndUpdateBodyChange} with both old and new column names and view bodies.
     * Returns non-null only when {@code chainChanges} contains a {@link CreateViewChange} carrying the new body.
     * The old body is read from the comparison (database) view definition.
     *
     * @param view         the changed view whose name and schema are used for the change
     */
    private Change buildBundledChange(View view, List<ColumnRename> renames, ObjectDifferences differences,
                                      DiffOutputControl control, Change[] chainChanges) {
        if (renames.isEmpty()) {
            return null;
        }

        // New body: select query of the view change emitted by the chain
        String newBody = null;
        if (chainChanges != null) {
            for (Change change : chainChanges) {
                if (change instanceof CreateViewChange) {
                    newBody = ((CreateViewChange) change).getSelectQuery();
                    break;
                }
            }
        }

        // Old body: definition of the view as it exists in the comparison database.
        String oldBody = null;
        {
            Difference defDiff = differences.getDifference("definition");
            if (defDiff != null && defDiff.getComparedValue() != null) {
                oldBody = defDiff.getComparedValue().toString();
            }
        }

        if (newBody == null || oldBody == null) {
            return null;
        }

        RenameViewColumnsAndUpdateBodyChange bundled = new RenameViewColumnsAndUpdateBodyChange();
        bundled.setViewName(view.getName());
        bundled.setOldColumnNames(renames.stream().map(r -> r.oldName).collect(Collectors.joining(",")));
        bundled.setNewColumnNames(renames.stream().map(r -> r.newName).collect(Collectors.joining(",")));
        bundled.setOldBody(oldBody);
        bundled.setNewBody(newBody);
        if (control.getIncludeCatalog()) {
            bundled.setCatalogName(view.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            bundled.setSchemaName(view.getSchema().getName());
        }
        return bundled;
    }

    /**
     * Returns {@code true} when the view definition has a textual change beyond what a metadata-only
     * column rename would account for.  Returns {@code false} when there is no definition difference
     * or when the definition matches exactly once column-name substitutions are applied — both cases
     * mean we can safely use a {@link RenameViewColumnChange} without bundling a body update.
     */
    boolean hasDefinitionChange(ObjectDifferences differences, List<ColumnRename> renames) {
        Difference defDiff = differences.getDifference("definition");
        if (defDiff == null) {
            return false;
        }

        String refDef = defDiff.getReferenceValue() != null ? defDiff.getReferenceValue().toString() : "";
        String compDef = defDiff.getComparedValue() != null ? defDiff.getComparedValue().toString() : "";

        // Normalize whitespace and trailing semicolons before comparing
        String normalizedRef = normalizeDefinition(refDef);
        String normalizedComp = normalizeDefinition(compDef);

        if (normalizedRef.equals(normalizedComp)) {
            return false;
        }

        // Apply each rename to the compared definition and test equality.
        // If the only difference is the renamed names, the modified compSide equals the ref.
        String normalizedCompSide = applyRenames(normalizedComp, renames);
        if (normalizedRef.equals(normalizedCompSide)) {
            return false;
        }

        // definition differs beyond metadata-only renames
        return true;
    }

    /**
     * Strips trailing semicolons and collapses internal whitespace runs to a single space so that
     * definition strings can be compared reliably.
     */
    private static String normalizeDefinition(String definition) {
        return definition.strip().replaceAll(";\\s*$", "").replaceAll("\\s+", " ");
    }

    /**
     * Applies each {@link ColumnRename} to {@code s}, replacing {@code "oldName"} and
     * the bare {@code oldName} with the formatted new name.
     */
    private static String applyRenames(String s, List<ColumnRename> renames) {
        if (renames == null || renames.isEmpty()) {
            return s;
        }
        for (ColumnRename rename : renames) {
            String replacement = formatIdentifier(rename.newName);
            // Replace double-quoted form first (unambiguous), then the bare form.
            // Use quoteReplacement so $ and \ in the replacement keep their literal meaning.
            s = s.replace("\"" + rename.oldName + "\"", replacement);
            s = s.replaceAll("(?<![\\w\"])" + Pattern.quote(rename.oldName) + "(?![\\w\"])",
                             Matcher.quoteReplacement(replacement));
        }
        return s;
    }

    /**
     * Returns {@code name} for plain lowercase identifiers, or the double-quoted form otherwise.
     */
    private static String formatIdentifier(String name) {
        if (name.matches("[a-z_][a-z0-9_]*")) {
            return name;
        }
        return "\"" + name + "\"";
    }

    /**
     * Detects renamed columns by looking for positional name differences between the
     * reference and compared column lists.
     *
     * @return one {@link ColumnRename} per positionally-differing column name pair where the
     *         new name is absent from the reference set and the reference name is absent from
     *         the compared set.
     */
    List<ColumnRename> detectColumnRenames(ObjectDifferences differences) {
        List<Column> referenceColumns = extractColumns(differences, true);
        List<Column> comparedColumns = extractColumns(differences, false);
        if (referenceColumns == null || comparedColumns == null) {
            return new ArrayList<>();
        }

        Set<String> referenceNames = collectNames(referenceColumns);
        Set<String> comparedNames = collectNames(comparedColumns);

        List<ColumnRename> renames = new ArrayList<>();
        int minSize = Math.min(referenceColumns.size(), comparedColumns.size());
        for (int i = 0; i < minSize; i++) {
            String refName = referenceColumns.get(i).getName();
            String compName = comparedColumns.get(i).getName();
            if (refName != null && compName != null && !refName.equals(compName)) {
                // Neither name may appear on the other side
                if (!referenceNames.contains(compName) && !comparedNames.contains(refName)) {
                    renames.add(new ColumnRename(compName, refName));
                }
            }
        }
        return renames;
    }

    private static Set<String> collectNames(List<Column> columns) {
        Set<String> names = new HashSet<>();
        for (Column col : columns) {
            if (col.getName() != null) {
                names.add(col.getName());
            }
        }
        return names;
    }

    private static List<Column> extractColumns(ObjectDifferences differences, boolean reference) {
        Difference columnsDiff = differences.getDifference("columns");
        if (columnsDiff != null) {
            Object value = reference ? columnsDiff.getReferenceValue() : columnsDiff.getComparedValue();
            if (value instanceof List) {
                return (List<Column>) value;
            }
        }
        return null;
    }

    /**
     * Holder for a detected rename pair.
     */
    static class ColumnRename {
        final String oldName;
        final String newName;

        ColumnRename(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }
    }
}
