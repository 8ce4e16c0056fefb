/*
 * Turns include and includeAll directive lines from a formatted SQL changelog into Liquibase
 * ParsedNode trees and passes each tree to the changelog for processing. Each handler first
 * requires its location attribute (file or path) to match, returning false otherwise, then runs
 * one regex per optional attribute over the same parameter string. A child node is built only for
 * attributes that match, and all of them hang under a single include or includeAll node. That node
 * goes to DatabaseChangeLog.handleChildNodeHelper, and ParsedNodeException or SetupException is
 * rethrown as ChangeLogParseException. Context and labels values have enclosing quotes stripped
 * and changelog parameters expanded; other values are stored exactly as captured.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.SetupException;
import liquibase.parser.AbstractFormattedChangeLogParser;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and no mutable state, so the compiled patterns are shared across
 * calls. Every pattern is case-insensitive and captures the attribute value in group 1.
 */
public class ProFormattedChangelogParserUtil {

    /**
     * Requires whitespace right before "filter:", so "resourceFilter:" and "endsWithFilter:" do
     * not match here. The value is either a double-quoted run, kept with its quotes, or a run of
     * non-whitespace. Because of the greedy leading ".*", the last occurrence in the line wins.
     */
    final static String FILTER_REGEX = ".*\\s+filter:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern FILTER_PATTERN = Pattern.compile(FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    final static String ENDS_WITH_FILTER_REGEX = ".*endsWithFilter:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern ENDS_WITH_FILTER_PATTERN = Pattern.compile(ENDS_WITH_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    final static String RESOURCE_FILTER_REGEX = ".*resourceFilter:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern RESOURCE_FILTER_PATTERN = Pattern.compile(RESOURCE_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    final static String MIN_DEPTH_REGEX = ".*minDepth:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern MIN_DEPTH_PATTERN = Pattern.compile(MIN_DEPTH_REGEX, Pattern.CASE_INSENSITIVE);

    final static String MAX_DEPTH_REGEX = ".*maxDepth:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern MAX_DEPTH_PATTERN = Pattern.compile(MAX_DEPTH_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The lazy prefix takes the earliest "path:". Optional quotes are dropped and the value stops
     * at whitespace or a quote, so path:"db/changes" captures db/changes.
     */
    final static String INCLUDE_ALL_PATH_REGEX = ".*?path:\\s*\"?([^\\s\"]+)\"?.*";
    final static Pattern INCLUDE_ALL_PATH_PATTERN = Pattern.compile(INCLUDE_ALL_PATH_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * "relativeToChangelogFile:" does not match this pattern, because "File" follows
     * "relativeToChangelog" where the colon is required; the next pattern covers that form.
     */
    final static String RELATIVE_TO_CHANGELOG_REGEX = ".*relativeToChangelog:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern RELATIVE_TO_CHANGELOG_PATTERN = Pattern.compile(RELATIVE_TO_CHANGELOG_REGEX, Pattern.CASE_INSENSITIVE);

    final static String RELATIVE_TO_CHANGELOG_FILE_REGEX = ".*relativeToChangelogFile:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern RELATIVE_TO_CHANGELOG_FILE_PATTERN = Pattern.compile(RELATIVE_TO_CHANGELOG_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * No whitespace is allowed after the colon, and only word characters are captured, e.g.
     * errorIfMissingOrEmpty:false gives false.
     */
    final static String ERROR_IF_MISSING_OR_EMPTY_REGEX = ".*errorIfMissingOrEmpty:(\\w+).*";
    final static Pattern ERROR_IF_MISSING_OR_EMPTY_PATTERN = Pattern.compile(ERROR_IF_MISSING_OR_EMPTY_REGEX, Pattern.CASE_INSENSITIVE);

    final static String RESOURCE_COMPARATOR_DEF_REGEX = ".*\\s+resourceComparator:\\s*(\"[^\"]*+\"|\\S*).*";
    final static Pattern RESOURCE_COMPARATOR_DEF_PATTERN = Pattern.compile(RESOURCE_COMPARATOR_DEF_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The negative lookahead stops the captured word from being one of the listed changeset
     * keywords followed by a colon; ignore:true captures true.
     */
    final static Pattern IGNORE_CHANGESET_PATTERN = Pattern.compile(".*" + "ignore:\\s*" + "((?!(?:context|" +
            "contextFilter|" +
            "labels|" +
            "dbms|" +
            "runWith|" +
            "runAlways|" +
            "runOnChange|" +
            "failOnError|" +
            "ignore|" +
            "logicalFilePath|" +
            "endDelimiter|" +
            "runInTransaction|" +
            "runWithSpoolFile|" +
            "splitStatements|" +
            "stripComments|" +
            "rollbackSplitStatements|" +
            "rollbackEndDelimiter" +
            ")\\s*:)\\w*)" + ".*", Pattern.CASE_INSENSITIVE);

    /**
     * Takes the earliest "file:" in the line and drops optional surrounding quotes. The value
     * stops at whitespace or a quote and may be empty, which still counts as a match.
     */
    final static String INCLUDE_FILE_REGEX = ".*?file:\\s*\"?([^\"\\s]*)\"?.*";
    final static Pattern INCLUDE_FILE_PATTERN = Pattern.compile(INCLUDE_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    final static String ERROR_IF_MISSING_REGEX = ".*errorIfMissing:(\\w+).*";
    final static Pattern ERROR_IF_MISSING_PATTERN = Pattern.compile(ERROR_IF_MISSING_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The matcher must already have matched, because group(0) throws IllegalStateException
     * otherwise; its whole matched text is the parameter string. Returns false without touching
     * the changelog when no file attribute is found.
     */
    public static boolean handleInclude(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Matcher includeMatcher) throws ChangeLogParseException {
        ParsedNode includeNode = new ParsedNode(null, "include");

        String includeParameters = includeMatcher.group(0);

        boolean matched=false;
        if (INCLUDE_FILE_PATTERN.matcher(includeParameters).matches()) {
            matched = true;
            Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine("Matched include tag");
            // A fresh matcher is passed because createChildNode runs matches() on it itself.
            addNode(includeNode, createChildNode("file", INCLUDE_FILE_PATTERN.matcher(includeParameters)));
        }
        if (!matched) {
            return false;
        }

        // When neither context form is present, the matcher and description are both null, and
        // createChildNode then returns null, so no context node is added.
        Matcher contextMatcher = determineContextMatcher(includeParameters);
        String contextDescription = determineContextDescription(contextMatcher);
        addNode(includeNode, createChildNode(contextDescription, contextMatcher, changeLog));


        // Passing the changelog strips quotes and expands changelog parameters in the labels
        // value.
        addNode(includeNode, createChildNode("labels", AbstractFormattedChangeLogParser.LABELS_PATTERN.matcher(includeParameters), changeLog));

        addNode(includeNode, createChildNode("ignore", IGNORE_CHANGESET_PATTERN.matcher(includeParameters)));
        addNode(includeNode, createChildNode("errorIfMissing", ERROR_IF_MISSING_PATTERN.matcher(includeParameters)));
        ParsedNode childNode = handleRelativeToChangelogAttributeInInclude(includeParameters);
        addNode(includeNode, childNode);

        try {
            // The changelog performs the actual include using the assembled node; the empty map is
            // passed as a fresh argument on each call.
            changeLog.handleChildNodeHelper(includeNode, resourceAccessor, new HashMap<>());
        } catch (ParsedNodeException | SetupException e) {
            throw new ChangeLogParseException(e);
        }

        return true;
    }

    /**
     * Tries relativeToChangelog first and falls back to relativeToChangelogFile. Either spelling
     * yields a node named relativeToChangelogFile, or null when neither is present.
     */
    private static ParsedNode handleRelativeToChangelogAttributeInInclude(String includeParameters)
        throws ChangeLogParseException {
        ParsedNode childNode = createChildNode("relativeToChangelogFile", RELATIVE_TO_CHANGELOG_PATTERN.matcher(includeParameters));
        if (childNode == null) {
            childNode = createChildNode("relativeToChangelogFile", RELATIVE_TO_CHANGELOG_FILE_PATTERN.matcher(includeParameters));
        }
        return childNode;
    }

    /**
     * Unlike handleInclude, reads capture group 1 of the caller's matcher, so that pattern must
     * define at least one group and must already have matched.
     */
    public static boolean handleIncludeAll(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Matcher includeAllMatcher) throws ChangeLogParseException {
        ParsedNode includeAllNode = new ParsedNode(null, "includeAll");

        String includeParameters = includeAllMatcher.group(1);

        if (INCLUDE_ALL_PATH_PATTERN.matcher(includeParameters).matches()) {
            Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine("Matched includeAll tag");
            addNode(includeAllNode, createChildNode("path", INCLUDE_ALL_PATH_PATTERN.matcher(includeParameters)));
        } else {
            return false;
        }

        ParsedNode childNode = handleRelativeToChangelogAttributeInInclude(includeParameters);
        addNode(includeAllNode, childNode);

        // A plain filter: attribute is preferred over resourceFilter:; both become the
        // resourceFilter node.
        addNode(includeAllNode, createChildNode("resourceFilter", determineResourceFilterMatcher(includeParameters)));
        addNode(includeAllNode, createChildNode("errorIfMissingOrEmpty", ERROR_IF_MISSING_OR_EMPTY_PATTERN.matcher(includeParameters)));
        addNode(includeAllNode, createChildNode("resourceComparator", RESOURCE_COMPARATOR_DEF_PATTERN.matcher(includeParameters)));

        Matcher contextMatcher = determineContextMatcher(includeParameters);
        String contextDescription = determineContextDescription(contextMatcher);
        addNode(includeAllNode, createChildNode(contextDescription, contextMatcher, changeLog));

        addNode(includeAllNode, createChildNode("labels", AbstractFormattedChangeLogParser.LABELS_PATTERN.matcher(includeParameters), changeLog));
        addNode(includeAllNode, createChildNode("ignore", IGNORE_CHANGESET_PATTERN.matcher(includeParameters)));
        // The depth is parsed before the node is created, so a bad value fails the whole
        // includeAll with ChangeLogParseException.
        addNode(includeAllNode, createChildNode("minDepth", determineMinDepth(includeParameters)));
        addNode(includeAllNode, createChildNode("maxDepth", determineMaxDepth(includeParameters)));
        addNode(includeAllNode, createChildNode("endsWithFilter", ENDS_WITH_FILTER_PATTERN.matcher(includeParameters)));
        try {
            changeLog.handleChildNodeHelper(includeAllNode, resourceAccessor, new HashMap<>());
        } catch (ParsedNodeException | SetupException e) {
            throw new ChangeLogParseException(e);
        }

        return true;
    }

    /**
     * contextFilter is checked before context, so a line carrying both yields the contextFilter
     * matcher. The returned matcher is already in a matched state.
     */
    public static Matcher determineContextMatcher(String line) {
        Matcher temp;
        if ((temp = AbstractFormattedChangeLogParser.CONTEXT_FILTER_PATTERN.matcher(line)).matches()) {
            return temp;
        } else if ((temp = AbstractFormattedChangeLogParser.CONTEXT_PATTERN.matcher(line)).matches()) {
            return temp;
        }

        return null;
    }

    /**
     * Re-runs matches(), which resets the matcher, so a matcher returned earlier in a matched
     * state gives the same group. The result may be an empty string; null means no matcher or no
     * match.
     */
    public static String getValueFromMatcher(Matcher matcher) {
        if ((matcher != null) && (matcher.matches())) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns null when minDepth is absent. Zero and positive values are accepted and negatives
     * throw. A quoted value such as minDepth:"2" keeps its quotes in the group, so parseInt fails
     * and the invalid-value exception is thrown, as it is for values beyond the int range.
     */
    public static Integer determineMinDepth(String line) throws ChangeLogParseException {
        Integer minDepth = null;
        Matcher minDepthMatcher = MIN_DEPTH_PATTERN.matcher(line);
        if (minDepthMatcher.matches()) {
            String minDepthString = minDepthMatcher.group(1);
            try {
                minDepth = Integer.parseInt(minDepthString);
                if (minDepth < 0) {
                    throw new ChangeLogParseException("Illegal min depth value of '" + minDepthString + "'.  The value must be > 0.");
                }
            } catch (NumberFormatException e) {
                throw new ChangeLogParseException("Invalid min depth value of '" + minDepthString + "'.  " +
                        "The value must be a valid integer > 0");
            }
        }
        return minDepth;
    }

    /**
     * Same rules as determineMinDepth: absent gives null, negatives throw, and non-numeric or
     * overflowing text such as 99999999999 throws the invalid-value exception.
     */
    public static Integer determineMaxDepth(String line) throws ChangeLogParseException {
        Integer maxDepth = null;
        Matcher maxDepthMatcher = MAX_DEPTH_PATTERN.matcher(line);
        if (maxDepthMatcher.matches()) {
            String maxDepthString = maxDepthMatcher.group(1);
            try {
                maxDepth = Integer.parseInt(maxDepthString);
                if (maxDepth < 0) {
                    throw new ChangeLogParseException("Illegal max depth value of '" + maxDepthString + "'.  The value must be > 0.");
                }
            } catch (NumberFormatException e) {
                throw new ChangeLogParseException("Invalid max depth value of '" + maxDepthString + "'.  " +
                        "The value must be a valid integer < MAX_VALUE");
            }
        }
        return maxDepth;
    }

    /**
     * Because the first pattern needs whitespace before "filter:", a line with only
     * resourceFilter:x falls through to the second pattern. Null means neither form is present.
     */
    public static Matcher determineResourceFilterMatcher(String line) {
        Matcher resourceFilterMatcher = FILTER_PATTERN.matcher(line);
        if (resourceFilterMatcher.matches()) {
            return resourceFilterMatcher;
        }

        Matcher filterDefMatcher = RESOURCE_FILTER_PATTERN.matcher(line);
        if (filterDefMatcher.matches()) {
            return filterDefMatcher;
        }

        return null;
    }

    /**
     * Compares the pattern by identity with the library's CONTEXT_PATTERN constant; a matcher
     * built from any other pattern is labelled contextFilter.
     */
    public static String determineContextDescription(Matcher contextMatcher) {
        String contextDescription = null;
        if (contextMatcher != null) {
            if (contextMatcher.pattern() == AbstractFormattedChangeLogParser.CONTEXT_PATTERN) {
                contextDescription = "context";
            } else {
                contextDescription = "contextFilter";
            }
        }
        return contextDescription;
    }

    /**
     * A null value yields null so the result can go straight to addNode. Any ParsedNodeException
     * from setValue is rewrapped.
     */
    public static ParsedNode createChildNode(String name, Integer intValue) throws ChangeLogParseException {
        try {
            if (intValue == null) {
                return null;
            }

            logMatch(name, intValue.toString());

            ParsedNode parsedNode = new ParsedNode(null, name);
            parsedNode.setValue(intValue);
            return parsedNode;
        } catch (ParsedNodeException pne) {
            throw new ChangeLogParseException(pne);
        }
    }

    /**
     * Silently skips a null child, which lets callers add optional attributes without their own
     * null checks.
     */
    public static void addNode(ParsedNode parent, ParsedNode child) throws ChangeLogParseException {
        try {
            if (child != null) {
                parent.addChild(child);
            }
        } catch (ParsedNodeException pne) {
            throw new ChangeLogParseException(pne);
        }
    }

    /**
     * Without a changelog, the value is stored exactly as captured, so resourceComparator:"x"
     * keeps its quotes.
     */
    public static ParsedNode createChildNode(String name, Matcher matcher) throws ChangeLogParseException {
        return createChildNode(name, matcher, null);
    }

    /**
     * Returns null when the attribute is absent, and an empty captured value still produces a
     * node. With a changelog, enclosing quotes are stripped before parameter expansion, so
     * labels:"a,b" becomes a,b.
     */
    public static ParsedNode createChildNode(String name, Matcher matcher, DatabaseChangeLog changeLog) throws ChangeLogParseException {
        try {
            String value = getValueFromMatcher(matcher);
            if (value == null) {
                return null;
            }
            if (changeLog != null) {
                value = changeLog.getChangeLogParameters().expandExpressions(StringUtil.stripEnclosingQuotes(value), changeLog);
            }
            logMatch(name, value);
            ParsedNode parsedNode = new ParsedNode(null, name);
            parsedNode.setValue(value);
            return parsedNode;
        } catch (ParsedNodeException pne) {
            throw new ChangeLogParseException(pne);
        }
    }

    /**
     * Skips logging for a null or empty attribute name and logs each match at fine level.
     */
    private static void logMatch(String attribute, String value) {
        if (StringUtils.isEmpty(attribute)) {
            return;
        }
        Scope.getCurrentScope().getLog(ProFormattedChangelogParserUtil.class).fine("Matched attribute '" + attribute + "' = '" + value + "'");
    }

}
