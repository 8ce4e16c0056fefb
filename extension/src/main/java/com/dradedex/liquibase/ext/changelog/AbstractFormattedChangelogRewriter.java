package com.dradedex.liquibase.ext.changelog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for handling updating/adding lines to the changelog while preserving formatting that isn't already being updated.
 */
public abstract class AbstractFormattedChangelogRewriter extends AbstractChangelogRewriter {

    public static final String LABELS = " labels:";
    public static final String CONTEXT = " context:";
    public static final String CONTEXT_FILTER = " contextFilter:";

    protected static final String FORMATTED_LABELS_REGEX = ".*labels:(\\S*).*";
    protected static final Pattern FORMATTED_LABELS_PATTERN =
        Pattern.compile(FORMATTED_LABELS_REGEX, Pattern.CASE_INSENSITIVE);

    // Account for contexts specified as a comma-delimited string or as a single value
    // Examples to match:
    //   context:a,b,c
    //   context:"a, b, c"
    //   context:abc
    protected static final String FORMATTED_CONTEXT_REGEX = ".*context:(\".*\"|\\S*).*";
    protected static final Pattern FORMATTED_CONTEXT_PATTERN = Pattern.compile(FORMATTED_CONTEXT_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String FORMATTED_CONTEXT_FILTER_REGEX = ".*contextFilter:(\".*\"|\\S*).*";
    protected static final Pattern FORMATTED_CONTEXT_FILTER_PATTERN = Pattern.compile(FORMATTED_CONTEXT_FILTER_REGEX, Pattern.CASE_INSENSITIVE);
    protected final String FORMATTED_CHANGE_SET_REGEX = String.format("\\s*%s[\\s]*changeset\\s+(\"[^\"]+\"|[^:]+):\\s*(\"[^\"]+\"|\\S+).*", getSingleLineCommentSequence());
    protected final Pattern FORMATTED_CHANGE_SET_PATTERN =
        Pattern.compile(FORMATTED_CHANGE_SET_REGEX, Pattern.CASE_INSENSITIVE);

    // Unable to handle matching multi-line comments at this time, will match alternate case where changeset is specified with only one -
    protected final String FORMATTED_ALT_CHANGE_SET_ONE_DASH_REGEX = String.format("%s[\\s]*changeset\\s.*", getSingleLineCommentOneCharacter());
    protected final Pattern FORMATTED_ALT_CHANGE_SET_ONE_DASH_PATTERN =
            Pattern.compile(FORMATTED_ALT_CHANGE_SET_ONE_DASH_REGEX, Pattern.CASE_INSENSITIVE);

    // Account for alternate case where changeset has no other info
    protected final String FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_REGEX = String.format("\\s*%s[\\s]*changeset[\\s]*.*$", getSingleLineCommentSequence());
    protected final Pattern FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN =
            Pattern.compile(FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_REGEX, Pattern.CASE_INSENSITIVE);

    private static final String FORMATTED_DBMS_REGEX = ".*dbms:([^,][\\w!,]+).*";
    private static final Pattern FORMATTED_DBMS_PATTERN = Pattern.compile(FORMATTED_DBMS_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String FORMATTED_IGNORE_REGEX = ".*ignore:(\\w*).*";
    protected static final Pattern FORMATTED_IGNORE_PATTERN = Pattern.compile(FORMATTED_IGNORE_REGEX, Pattern.CASE_INSENSITIVE);
    // Match ignore lines that do not appear at the end of the changeset definition, may be multi-liner so separate from other ignore-related regex
    protected final String FORMATTED_ALT_IGNORE_REGEX = String.format("%s[\\s]*ignore:(\\w+)", getSingleLineCommentSequence());
    protected final Pattern FORMATTED_ALT_IGNORE_PATTERN =
        Pattern.compile(FORMATTED_ALT_IGNORE_REGEX, Pattern.CASE_INSENSITIVE);

    protected abstract String getSingleLineCommentOneCharacter();

    protected abstract String getSingleLineCommentSequence();

    protected abstract String getFirstLine();

    protected abstract String getSequenceName();

    @Override
    public String handle(String changeLogString) throws LiquibaseException {
        if (!changeLogString.toLowerCase().contains(getFirstLine())) {
            throw new LiquibaseException(String.format("Changelog file '%s' is not in the formatted %s format",
                changelogFile, getSequenceName()));
        }
        AtomicReference<String> modifiedChangeLogString = new AtomicReference<>(changeLogString);
        String[] changeLogArray = changeLogString.replace("\r\n", "\n").split("\n");

        Arrays.stream(changeLogArray).forEach(
            line -> {
                if (matchForChangeset(line)
                    && !isIgnored(line)
                    && isDbmsMatch(line)
                ) {
                    modifyFormattedSequence(modifiedChangeLogString, line);

                }
            });
        return modifiedChangeLogString.get();
    }

    private boolean isIgnored(String line) {
        Matcher matcher = FORMATTED_IGNORE_PATTERN.matcher(line);
        boolean isIgnore = false;
        if (matcher.find()) {
            isIgnore = matcher.group(1).equalsIgnoreCase("true");
        } else {
            matcher = FORMATTED_ALT_IGNORE_PATTERN.matcher(line);
            if (matcher.find()) {
                isIgnore = matcher.group(1).equalsIgnoreCase("true");
            }
        }
        if (isIgnore) {
            String message = "Ignoring changeset '" + createChangeSetDisplayString(line) + "'";
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
        return isIgnore;
    }

    /**
     * Attempt to create a display string from a changeset line
     *
     * @param line the line from the changelog
     * @return either 1) the original line if a changeset display string cannot be formed (e.g. a different format
     * that isn't matched as a changeset), or 2) the changeset display string from the line, print the changeset
     * details split by double colons
     */
    private String createChangeSetDisplayString(String line) {
        Matcher changeSetMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(line);
        if (changeSetMatcher.find()) {
            ChangeSetObject changeSetObject = getResult(changeSetMatcher);
            line = String.format("%s::%s::%s", changeSetObject.id, changeSetObject.author, changeSetObject.path);
        }
        return line;
    }

    private boolean isDbmsMatch(String line) {
        Matcher matcher = FORMATTED_DBMS_PATTERN.matcher(line);
        boolean isDbmsMatch = true;
        if (matcher.find()) {
            String dbms = matcher.group(1);
            isDbmsMatch = this.databaseChangelog.isDbmsMatch(dbms);
        }
        if (!isDbmsMatch) {
            String message = "Mismatched DBMS value for changeset '" + createChangeSetDisplayString(line) + "'";
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
        return isDbmsMatch;
    }

    private String addNewLabelsOrContexts(String foundChange, String changeSetInfo) {
        String newChangeSetString;
        if (modType == MOD_TYPE.LABELS) {
            newChangeSetString = String.format("%s%s%s ", foundChange, LABELS, changeSetInfo);
        } else { // adding missing context
            // Always add contexts as a quoted string
            newChangeSetString = String.format("%s%s\"%s\" ", foundChange, CONTEXT, changeSetInfo);
        }
        return newChangeSetString;
    }

    private boolean matchForChangeset(String line) {
        if (FORMATTED_CHANGE_SET_PATTERN.matcher(line).find()) {
            return true;
        } else if (FORMATTED_ALT_CHANGE_SET_ONE_DASH_PATTERN.matcher(line).find()) {
            return true;
        } else {
            return FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN.matcher(line).find();
        }
    }

    /**
     * Find the label/contexts part in the line and start the update process, if necessary
     *
     * @param newChangeLogString current change log string
     * @param foundChange        change details from the line found to have a change
     */
    private void modifyFormattedSequence(AtomicReference<String> newChangeLogString, String foundChange) {
        Matcher matcher = null;
        String fileValue = null;
        if (modType == MOD_TYPE.LABELS) {
            matcher = FORMATTED_LABELS_PATTERN.matcher(foundChange);
        } else {
            matcher = getContextsMatcher(foundChange);
        }
        if (matcher.find()) {
            fileValue = (matcher.groupCount() > 0) ? matcher.group(1) : null;
        }
        newChangeLogString.set(modifyValueInFormattedSequence(newChangeLogString.get(), foundChange, fileValue));
    }

    private Matcher getContextsMatcher(String foundChange) {
        Matcher matcher;
        matcher = FORMATTED_CONTEXT_PATTERN.matcher(foundChange);
        if (matcher.find()) {
            matcher.reset();
            return matcher;
        }
        // Looking for 'contextFilter' label
        return FORMATTED_CONTEXT_FILTER_PATTERN.matcher(foundChange);
    }

    private String modifyValueInFormattedSequence(String changeLogString, String changeSetString, String fileValue) {
        ChangeSet foundChange;
        String foundChangeString = changeSetString;
        Matcher changeSetMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(foundChangeString);
        if ((foundChange = matchChangeSet(changeSetMatcher)) != null) {
            String changeSetInfo = (modType == MOD_TYPE.LABELS) ? foundChange.getLabels().toString() :
                createContextStringForFile(foundChange);
            if (StringUtils.isEmpty(changeSetInfo)) {
                return changeLogString;
            }

            String newChangeSetString;
            if (fileValue == null) {   // look to add missing labels/context info to the line
                newChangeSetString = addNewLabelsOrContexts(foundChangeString, changeSetInfo);
            } else {   // compare/update the existing label/context info
                if (!fileValue.trim().equals(changeSetInfo)) {
                    if (this.modType == MOD_TYPE.LABELS) {
                        // labels are not quoted
                        newChangeSetString = replaceAttribute(foundChangeString, LABELS, fileValue, changeSetInfo, false);                    } else {
                        String attributeName = foundChangeString.contains(CONTEXT_FILTER) ? CONTEXT_FILTER : CONTEXT;
                        // contexts are quoted when needed
                        newChangeSetString = replaceAttribute(foundChangeString, attributeName, fileValue, changeSetInfo, true);
                    }
                } else {
                    // Value did not change, no need to update
                    return changeLogString;
                }
            }
            return replaceChangeSet(changeLogString, foundChangeString, newChangeSetString);
        } else {
            Scope.getCurrentScope().getLog(AbstractFormattedChangelogRewriter.class).info("Unable to match changeset '" + changeSetString + "'");
        }
        return changeLogString;
    }

    private static String replaceChangeSet(String changeLogString, String foundChangeString, String newChangeSetString) {
        StringBuilder newChangeLogString = new StringBuilder();

        //Create the CHANGE_SET_PATTERN matcher with the passed in foundChange
        Matcher changeSetPatternMatcher;
        if ((changeSetPatternMatcher = new FormattedSqlChangeLogParser().CHANGE_SET_PATTERN.
                matcher(foundChangeString)).find()) {
            // captured groups 2 and 1 are id and author
            String changeSetId = changeSetPatternMatcher.group(2);
            String changeSetAuthor = changeSetPatternMatcher.group(1);

            //Iterate through the lines and find the one that contains the same id and author
            boolean containsChangeSet = false;
            for (String line : changeLogString.split("(?<=\n)")) {
                // if we already replaced then leave the line as-is
                if (!containsChangeSet) {
                    String lineToMatch = line.trim();

                    Matcher lineChangeSetPatternMatcher;
                    if ((lineChangeSetPatternMatcher = new FormattedSqlChangeLogParser().CHANGE_SET_PATTERN.matcher(lineToMatch)).matches()) {
                        String lineId = lineChangeSetPatternMatcher.group(2);
                        String lineAuthor = lineChangeSetPatternMatcher.group(1);
                        //If the id and author are matched
                        if (lineId.equalsIgnoreCase(changeSetId) &&
                                lineAuthor.equalsIgnoreCase(changeSetAuthor)) {
                            //Update the line and set the line update flag
                            line = line.replace(foundChangeString, newChangeSetString);
                            containsChangeSet = true;
                        }
                    }
                }
                // append buffered line
                newChangeLogString.append(line);
            }
        } else {
            //We should not hit this.  foundChangeString is from FORMATTED_CHANGE_SET_PATTERN so it should be able to be parsed
            //In the CHANGE_SET_PATTERN
            throw new UnexpectedLiquibaseException(
                    "Change set specification '" + foundChangeString + "' is not valid");
        }
        return newChangeLogString.toString();
    }

    private String replaceAttribute(String changeSetString, String attributeName, String oldValue, String newValue,
                                    boolean doQuoteNewValForGrammar) {
        String attrPattern = "(\\s" + Pattern.quote(attributeName.trim()) + "\\s*)" + Pattern.quote(oldValue) + "(?=\\s|$)";
        String replacementValue = newValue;
        if (doQuoteNewValForGrammar) {
            boolean oldWasQuoted = oldValue.startsWith("\"") && oldValue.endsWith("\"");
            boolean newNeedsQuotes = newValue.contains(" ") || newValue.contains(",") || newValue.contains("(") || newValue.contains(")");
            if (oldWasQuoted || newNeedsQuotes) {
                replacementValue = "\"" + newValue.replace("\"", "\\\"") + "\"";
            }
        }
        return changeSetString.replaceFirst(attrPattern, "$1" + Matcher.quoteReplacement(replacementValue));
    }

    private ChangeSet matchChangeSet(Matcher changeSetMatcher) {
        if (!changeSetMatcher.find()) {
            return null;
        }

        ChangeSetObject changeSetObject = getResult(changeSetMatcher);

        //Get changeSet by path, author, and id
        return databaseChangelog.getChangeSet(changeSetObject.path, changeSetObject.author, changeSetObject.id);
    }

    private ChangeSetObject getResult(Matcher changeSetMatcher) {
        //Get id
        String id = changeSetMatcher.group(2);
        if (id != null) {
            id = id.replace("\"", "");
        }

        //Get author
        String author = changeSetMatcher.group(1);
        if (author != null) {
            author = author.replace("\"", "");
        }

        //Get the path
        String path = determinePath(null);

        return new ChangeSetObject(id, author, path);
    }

    private static class ChangeSetObject {
        public final String id;
        public final String author;
        public final String path;

        public ChangeSetObject(String id, String author, String path) {
            this.id = id;
            this.author = author;
            this.path = path;
        }
    }
}
