package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * The diff of two databases as written in the JSON diff output and the drift report: the two databases, and the
 * missing, unexpected and changed objects.
 */
public class FormattedDiffModel extends AbstractFormattedDiffSerializable {
    public int diffFormat = 1;
    public String created;
    public FormattedDiffDatabases databases;
    public List<FormattedDiffObject> missingObjects = new ArrayList<>();
    public List<FormattedDiffObject> unexpectedObjects = new ArrayList<>();
    public List<FormattedChangeObject> changedObjects = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return "diff";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "";
    }
}
