/*
 * Rewrites the labels or context values of a JSON changelog to match the parsed DatabaseChangeLog
 * by scanning the text line by line, so lines it does not touch keep their formatting. A line
 * containing "changeSet": opens a changeset; id and author lines are remembered, and a labels or
 * context line is rewritten in place for the changeset they name. Reaching the "changes" key
 * closes the changeset, and if nothing was rewritten a new line is inserted just before it. State
 * lives in local flags inside handle, so the id and author keys must come before the labels or
 * context key.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class JsonChangelogRewriter extends AbstractChangelogRewriter {
    public static final String CONTEXT = "context";
    public static final String CONTEXT_FILTER = "contextFilter";
    public static final String LABELS = "labels";
    public static final String AUTHOR = "author";
    public static final String ID = "id";
    public static final String CHANGES = "changes";
    public static final String CHANGE_SET = "\"changeSet\":";
    public static final String LABELS_REPLACEMENT = "\"labels\": ";
    public static final String CONTEXT_REPLACEMENT = "\"context\": ";

    @Override
    public boolean supports(String changeLogFile) {
        // Chosen by extension alone, case-insensitively; the file content is not inspected.
        return changeLogFile.toLowerCase().endsWith(".json");
    }

    @Override
    public String handle(String changelogString) throws LiquibaseException {
        StringBuilder newChangeLogString = new StringBuilder();
        // Line endings are normalized so the split works for Windows files; output rejoins lines
        // with System.lineSeparator(), so endings follow the platform.
        String[] changeLogArray = changelogString.replace("\r\n", "\n").split("\n");

        boolean inChangeSet = false;
        String changesetAuthor = null;
        String changesetId = null;
        boolean addedLabels = false;
        boolean addedContexts = false;
        String lastLine = null;
        for (String line : changeLogArray) {
            if (!line.isEmpty()) {
                // The inserted line lands before "changes" because handleAddToJson appends to the
                // buffer before this line is appended at the end of the loop.
                if (inChangeSet && parseKeyValuePair(line.split(":")).key.equals(CHANGES)) {
                    handleAddToJson(newChangeLogString, changesetId, changesetAuthor, addedLabels, addedContexts, lastLine);
                    inChangeSet = false;
                    addedLabels = false;
                    addedContexts = false;
                } else if (!inChangeSet && line.contains(CHANGE_SET)) {
                    inChangeSet = true;
                } else if (inChangeSet) {
                    // Splitting on ":" means kva[1] is only the text between the first and second
                    // colon, so a value containing a colon is seen truncated.
                    String[] kva = line.split(":");
                    KeyValuePair kv = parseKeyValuePair(kva);
                    if (kv.key.equals(ID)) {
                        changesetId = kv.value;
                    } else if (kv.key.equals(AUTHOR)) {
                        changesetAuthor = kv.value;
                    } else if (this.modType == MOD_TYPE.LABELS && kv.key.equals(LABELS)) {
                        // The lookup uses whatever id and author were seen so far; if either key
                        // comes after labels, it uses null or a value left from an earlier
                        // changeset.
                        ChangeSet changeSet = getChangeSet(changesetAuthor, changesetId);

                        if (changeSet != null) {
                            // Clearing inChangeSet skips the rest of this changeset until the next
                            // "changeSet" line, so no new line is inserted for it.
                            if (changeSet.isIgnore()) {
                                String message = "Ignoring changeset '" + changeSet + "'";
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                inChangeSet = false;
                                addedLabels = false;
                            } else if (databaseChangelog.isDbmsMatch(changeSet.getDbmsSet())) {
                                // only add changeset if labels were added
                                if (kva.length > 1) {
                                    line = rewriteLabelsJSON(line, kva[1], kv.value, changeSet);
                                    addedLabels = true;
                                }
                            } else {
                                String message = "Mismatched DBMS for changeset '" + changeSet + "'";
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                inChangeSet = false;
                                addedLabels = false;
                            }
                        } else {
                            inChangeSet = false;
                            addedLabels = false;
                        }
                        // Cleared after each labels line; the later "changes" step then gets
                        // nulls, but insertion is skipped because addedLabels is set.
                        changesetId = null;
                        changesetAuthor = null;

                    } else if (this.modType == MOD_TYPE.CONTEXTS &&
                               (kv.key.startsWith(CONTEXT) || kv.key.startsWith(CONTEXT_FILTER))) {
                        ChangeSet changeSet = getChangeSet(changesetAuthor, changesetId);

                        if (changeSet != null) {
                            if (changeSet.isIgnore()) {
                                String message = "Ignoring changeset '" + changeSet + "'";
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                inChangeSet = false;
                                addedContexts = false;
                            } else if (databaseChangelog.isDbmsMatch(changeSet.getDbmsSet())) {
                                // only add changeset if contexts are added
                                if (kva.length > 1) {
                                    line = rewriteContextsJSON(line, kva[1], kv.value, changeSet);
                                    addedContexts =true;
                                }
                            } else {
                                String message = "Mismatched DBMS for changeset '" + changeSet + "'";
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                inChangeSet = false;
                                addedContexts = false;
                            }
                        } else {
                            inChangeSet = false;
                            addedContexts = false;
                        }
                        changesetId = null;
                        changesetAuthor = null;
                    }

                }
                newChangeLogString.append(line);
                newChangeLogString.append(System.lineSeparator());
                // Only non-empty lines update lastLine, whose indentation a new line copies.
                lastLine = line;
            } else {
                newChangeLogString.append(line);
                newChangeLogString.append(System.lineSeparator());
            }
        }
        handleIncludes(newChangeLogString.toString());
        return newChangeLogString.toString();
    }

    /**
     * Inserts only for the active mod type, and only when no existing line of that kind was
     * rewritten in this changeset.
     */
    private void handleAddToJson(StringBuilder newChangeLogString, String changesetId, String changesetAuthor, boolean addedLabels, boolean addedContexts, String lastLine) {
        if (this.modType == MOD_TYPE.LABELS && !addedLabels) {
            addNewLabelsLineToJson(newChangeLogString, changesetId, changesetAuthor, lastLine);
        } else if (this.modType == MOD_TYPE.CONTEXTS && !addedContexts) {
            addNewContextsLineToJson(newChangeLogString, changesetId, changesetAuthor, lastLine);
        }
    }

    private void addNewLabelsLineToJson(StringBuilder newChangeLogString, String changesetId, String changesetAuthor, String lastLine) {
        ChangeSet foundChange;
        if ((foundChange = getChangeSet(changesetAuthor, changesetId)) != null) {
            if (foundChange.getLabels() != null) {
                // Copies indentation from the previous line, e.g. lastLine `    "author": "bob",`
                // becomes `    "labels": "l1",` for labels l1.
                String changeSetLine = lastLine.split(":")[0].replaceFirst("\"(.*)\"", LABELS_REPLACEMENT) + "\"" + foundChange.getLabels() + "\",";
                newChangeLogString.append(changeSetLine);
                newChangeLogString.append(System.lineSeparator());
            }
        }
    }

    private void addNewContextsLineToJson(StringBuilder newChangeLogString, String changesetId, String changesetAuthor, String lastLine) {
        ChangeSet foundChange = getChangeSet(changesetAuthor, changesetId);
        String contextStringForFile = createContextStringForFile(foundChange);
        // A line is added only when the changeset is found and its context string is non-empty.
        if (foundChange != null && StringUtil.isNotEmpty(contextStringForFile)) {
            String changeSetLine = lastLine.split(":")[0].replaceFirst("\"(.*)\"", CONTEXT_REPLACEMENT) + "\"" + contextStringForFile + "\",";
            newChangeLogString.append(changeSetLine);
            newChangeLogString.append(System.lineSeparator());
        }
    }

    private String rewriteContextsJSON(String line, String keyValue, String value, ChangeSet foundChange) {
        String contextStringForFile = createContextStringForFile(foundChange);
        // Rewrites only when the computed string is non-empty and differs from value, e.g.
        // `"context": "a",` with target b becomes `"context": "b",`.
        if (foundChange != null && StringUtil.isNotEmpty(contextStringForFile) && !value.equals(contextStringForFile)) {
            line = line.replace(":" + keyValue, ": \"" + contextStringForFile + "\",");
        }
        return line;
    }

    private String rewriteLabelsJSON(String line, String keyValue, String value, ChangeSet foundChange) {
        String labels = null;
        // labels is assigned inside the condition, so the comparison and replacement use the
        // changeset's label text.
        if (foundChange != null && foundChange.getLabels() != null && StringUtil.isNotEmpty(labels = foundChange.getLabels().toString()) && !value.equals(labels)) {
            line = line.replace(":" + keyValue, ": \"" + labels + "\",");
        }
        return line;
    }

}
