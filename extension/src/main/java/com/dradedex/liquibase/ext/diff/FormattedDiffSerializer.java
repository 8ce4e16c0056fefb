/*
 * Writes the formatted diff model as JSON through Liquibase's JSON changelog serializer, changing
 * only field order and field content. getComparator orders the model's fields and each object
 * entry's fields by fixed attribute lists, and every serialized object has snapshotId removed from
 * its fields.
 */
package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.json.JsonChangeLogSerializer;

public class FormattedDiffSerializer extends JsonChangeLogSerializer {

    /**
     * Order of the model's fields in the output; it is the same list that
     * AbstractFormattedDiffSerializable declares.
     */
    private final List<String> topLevelAttributes = new ArrayList<>(
            Arrays.asList(
                    "diffFormat", "created", "databases", "missingObjects", "unexpectedObjects",
                    "changedObjects"
            ));
    /**
     * Order of fields inside each changed or diff object entry, with differences placed last.
     */
    private final List<String> changedLevelAttributes = new ArrayList<>(
            Arrays.asList(
                    "name", "type", "relationName", "schemaName",
                    "catalogName", "tablespace", "differences"
            ));

    @Override
    protected Comparator<String> getComparator(LiquibaseSerializable object) {
        // Model fields use the top-level order, object entries use the changed-level order, and
        // any other object keeps the parent serializer's ordering.
        if (object instanceof FormattedDiffModel) {
            return new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return compareWorker(topLevelAttributes, o1, o2);
                }
            };

        } else if (object instanceof FormattedChangeObject || object instanceof FormattedDiffObject) {
            return new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return compareWorker(changedLevelAttributes, o1, o2);
                }
            };
        } else {
            return super.getComparator(object);
        }
    }

    @Override
    protected Set<String> getSerializableObjectFields(LiquibaseSerializable object) {
        // Removes snapshotId from whatever set the object returns, so that field never appears in
        // this output.
        Set<String> fields = object.getSerializableFields();
        fields.remove("snapshotId");
        return fields;
    }

    /**
     * Two listed names sort by their position in the list; otherwise the names fall back to
     * natural string order. Example: created against missingObjects gives -1 (positions 1 and 3),
     * while name against an unlisted zzz compares alphabetically.
     */
    private int compareWorker(List<String> attributes,String o1, String o2) {
        if (attributes.contains(o1) && attributes.contains(o2)) {
            int pos1 = attributes.indexOf(o1);
            int pos2 = attributes.indexOf(o2);
            if (pos1 > pos2) { return 1; }
            else if (pos1 < pos2) { return -1; }
            else { return 0; }
        } else {
            return o1.compareTo(o2);
        }
    }

    @Override
    public int getPriority() {
        return -1;
    }
}
