/*
 * Rewrites the labels or contexts of changesets in a YAML changelog, line by line, so each matches
 * the ChangeSet that getChangeSet returns for that id and author. handle walks the text with a
 * small state. A line containing "changeSet:" starts collecting id and author, and a labels or
 * context line is rewritten in place. The "changes" key ends the header, and a new labels or
 * context line is inserted just before it when no line carrying a value was seen. The inherited
 * modType chooses which attribute is touched, and after the rewrite the original text is passed to
 * handleIncludes.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class YamlChangelogRewriter extends AbstractChangelogRewriter {

    public static final String CHANGES = "changes:";

    public static final String LABELS = "labels";

    public static final String CONTEXT = "context";

    public static final String CONTEXT_FILTER = "contextFilter";

    public static final String CHANGE_SET = "changeSet:";

    public static final String INCLUDE = "include:";

    public static final String INCLUDE_ALL = "includeAll:";

    public static final String FILE = "file: ";

    public static final String PATH = "path: ";

    public static final String LABELS_REPLACEMENT_STRING = "labels: ";

    public static final String CONTEXT_REPLACEMENT_STRING = "context: ";


    @Override
    public boolean supports(String file) {
        // Matches on the extension only, ignoring case, so "db.YML" is accepted and "db.json" is
        // not.
        if (!file.toLowerCase().endsWith(".yaml") && !file.toLowerCase().endsWith(".yml")) {
            return false;
        }
        return true;
    }

    @Override
    public String handle(String originalChangelogString) throws LiquibaseException {
        StringBuilder newChangeLogString = new StringBuilder();
        // CRLF becomes LF before splitting so no line keeps a carriage return, and output lines
        // are joined with the platform separator. split also drops empty lines at the very end of
        // the text.
        String[] changeLogLines = originalChangelogString.replace("\r\n", "\n").split("\n");
        // 1 while inside a changeset header, between a "changeSet:" line and its "changes" key; 0
        // otherwise, when lines pass through untouched.
        int changeSetState = 0;
        String id = null;
        String author = null;
        ChangeSet changeSet;
        KeyValuePair kvp;
        boolean containsLabels = false;
        boolean containsContexts = false;
        // Holds the last labels or context line seen in the current header; it is only re-emitted
        // when it had no value.
        String contextsLine = null;
        String labelsLine = null;

        for (String line : changeLogLines) {

            if (line.isEmpty()) {
                newChangeLogString.append(line);
                newChangeLogString.append(System.lineSeparator());
                continue;
            }
            // Reaching "changes" closes the header. Any inserted line lands above this one,
            // because the current line is appended only at the end of the loop. Example: if a
            // valueless labels: line was dropped earlier and the changeset labels are x, the line
            // labels: "x" is written just above changes:.
            if (changeSetState != 0 && parseKeyValuePair(line.split(":")).key.equals("changes")) {
                if (modType == MOD_TYPE.LABELS && !containsLabels) {
                    handleAddLabelsToYaml(newChangeLogString, id, author, line, labelsLine);
                }
                else if (modType == MOD_TYPE.CONTEXTS && !containsContexts) {
                    handleAddContextsToYaml(newChangeLogString, id, author, line, contextsLine);
                }
                //reset state for next loop
                changeSetState = 0;
                // id and author are not cleared here; the next header overwrites them.
                containsLabels = false;
                containsContexts = false;
                contextsLine = null;
                labelsLine = null;
            } else if (changeSetState != 0) {
                String[] keyValuePair = line.split(":");
                kvp = parseKeyValuePair(keyValuePair);
                // id and author must come before labels or context in the header, because the
                // lookup at that key uses whatever values have been seen so far.
                if (kvp.key.equals("id")) {
                    id = kvp.value;
                } else if (kvp.key.equals("author")) {
                    author = kvp.value;
                } else if (modType == MOD_TYPE.LABELS && kvp.key.equals(LABELS)) {
                    changeSet = getChangeSet(author, id);
                    // With no matching changeset the header is abandoned: the state returns to 0
                    // and this line is copied unchanged.
                    if(changeSet==null){
                    	changeSetState = 0;
                        containsLabels = false;
                        containsContexts = false;
                    }else{
	                    labelsLine = line;
	                    // Besides the message, id and author are cleared so a later header cannot
	                    // reuse them.
	                    if (changeSet.isIgnore()) {
	                        String ignoreMessage = "Ignoring changeset '" + changeSet + "'";
	                        Scope.getCurrentScope().getUI().sendMessage(ignoreMessage);
	                        //Reset state for next loop and don't modify labels
	                        changeSetState = 0;
	                        containsLabels = false;
	                        labelsLine = null;
	                        id = null;
	                        author = null;
	                    } else {
	                        // A labels key without a value is dropped here and re-added before "changes:"
	                        if (keyValuePair.length <= 1) {
	                            continue;
	                        }
	                        // keyValuePair[1] is the raw text between the first and second colon,
	                        // leading space included, and is the exact substring replaced.
	                        // Example: labels: old with changeset labels new becomes labels:
	                        // "new". A value that itself contains a colon is only replaced up to
	                        // that colon.
	                        String toReplace = keyValuePair[1];
	                        String fileValue = kvp.value;
	                        line = rewriteLabelsYaml(line, toReplace, fileValue, changeSet);
	                        // The header now has a labels value, so nothing is inserted at
	                        // "changes".
	                        containsLabels = true;
	                    }
                    }
                } else if (modType == MOD_TYPE.CONTEXTS && (kvp.key.equals(CONTEXT) || kvp.key.equals(CONTEXT_FILTER))) {
                    // Same flow as for labels, for both the context and contextFilter keys.
                    changeSet = getChangeSet(author, id);
                    if(changeSet==null){
                    	changeSetState = 0;
                        containsLabels = false;
                        containsContexts = false;
                    }else{
	                    contextsLine = line;
	                    if (changeSet.isIgnore()) {
	                        String ignoreMessage = "Ignoring changeset '" + changeSet + "'";
	                        Scope.getCurrentScope().getUI().sendMessage(ignoreMessage);
	                        //Reset state for next loop and don't modify contexts
	                        changeSetState = 0;
	                        containsContexts = false;
	                        contextsLine = null;
	                        id = null;
	                        author = null;
	                    } else {
	                        // A context key without a value is dropped here and re-added before "changes:"
	                        if (keyValuePair.length <= 1) {
	                            continue;
	                        }
	                        String toReplace = keyValuePair[1];
	                        String fileValue = kvp.value;
	                        line = rewriteContextsYaml(line, toReplace, fileValue, changeSet);
	                        containsContexts = true;
	                    }
                    }
                }
            } else if (line.contains(CHANGE_SET)) {
                changeSetState = 1;
            }

            newChangeLogString.append(line);
            newChangeLogString.append(System.lineSeparator());
        }
        // Receives the original text, not the rewritten one.
        handleIncludes(originalChangelogString);
        return newChangeLogString.toString();
    }

    /**
     * Uses the dropped valueless labels line when there was one, so its key and indentation are
     * kept; otherwise it builds the line from the "changes" line itself.
     */
    private void handleAddLabelsToYaml(StringBuilder newChangeLogString, String id, String author, String line, String labelsLine) {
        if (labelsLine == null) {
            addNewLabelsLineToYaml(newChangeLogString, id, author, line);
        } else {
            addNewLabelsLineToYaml(newChangeLogString, id, author, labelsLine);
        }
    }
    private void handleAddContextsToYaml(StringBuilder newChangeLogString, String id, String author, String line, String contextsLine) {
        if (contextsLine == null) {
            addNewContextsLineToYaml(newChangeLogString, id, author, line);
        } else {
            addNewContextsLineToYaml(newChangeLogString, id, author, contextsLine);
        }
    }

    /**
     * Replacing "changes:" with "labels: " keeps the indentation of the source line, while a
     * dropped labels line has no "changes:" and is only extended. Nothing is written when the
     * changeset is not found or its labels are empty, so a dropped valueless labels line then
     * disappears.
     */
    private void addNewLabelsLineToYaml(StringBuilder newChangeLogString, String id, String author, String line) {
        ChangeSet changeSet;
        changeSet = getChangeSet(author, id);
        if (changeSet != null && StringUtil.isNotEmpty(changeSet.getLabels().toString())) {
            String replace = line.replace(CHANGES, LABELS_REPLACEMENT_STRING) + " \"" + changeSet.getLabels() + "\"";
            newChangeLogString.append(replace);
            newChangeLogString.append(System.lineSeparator());
        }
    }

    private void addNewContextsLineToYaml(StringBuilder newChangeLogString, String id, String author, String line) {
        ChangeSet changeSet;
        changeSet = getChangeSet(author, id);
        String contexts;
        if (changeSet != null && StringUtil.isNotEmpty(contexts = createContextStringForFile(changeSet))) {
            String replace = line.replace(CHANGES, CONTEXT_REPLACEMENT_STRING) + " \"" + contexts + "\"";
            newChangeLogString.append(replace);
            newChangeLogString.append(System.lineSeparator());
        }
    }

    /**
     * Rewrites only when the changeset has a context filter; otherwise the line is returned
     * unchanged.
     */
    private String rewriteContextsYaml(String line, String toReplace, String fileValue, ChangeSet changeSet) {
        if (changeSet != null && changeSet.getContextFilter() != null) {
            String newContexts = createContextStringForFile(changeSet);
            line = replaceIfModified(line, toReplace, fileValue, newContexts);
        }
        return line;
    }

    private String rewriteLabelsYaml(String line, String toReplace, String fileValue, ChangeSet changeSet) {
        if (changeSet != null && changeSet.getLabels() != null) {
            String newLabels = changeSet.getLabels().toString();
            line = replaceIfModified(line, toReplace, fileValue, newLabels);
        }
        return line;
    }

    /**
     * Replaces the colon plus the raw value only when the new value is non-empty and differs from
     * the parsed file value, so unchanged lines keep their original formatting.
     */
    private String replaceIfModified(String line, String toReplace, String fileValue, String newValue) {
        if (StringUtil.isNotEmpty(newValue) && !fileValue.equals(newValue)) {
            if (toReplace.startsWith("\"") && toReplace.endsWith("\"")) {
                line = line.replace(":" + toReplace, ": \"" + newValue + "\",");
            } else {
                line = line.replace(":" + toReplace, ": \"" + newValue + "\"");
            }
        }
        return line;
    }
}
