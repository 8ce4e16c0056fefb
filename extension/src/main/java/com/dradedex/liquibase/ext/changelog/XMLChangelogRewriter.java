/*
 * Rewrites the labels or context attributes on changeSet tags of an XML changelog so they match
 * the changesets held in databaseChangelog, and walks the include and includeAll tags found in the
 * same text. It parses the raw text with regular expressions rather than an XML parser. handle
 * first records every XML comment span in commentPositions, then visits each changeSet opening tag
 * and skips those that are inside comments, marked ignore="true" or given a non-matching dbms. For
 * each remaining tag it splices a rewritten tag into a growing copy of the text. Include and
 * includeAll tags are then processed against the original, unmodified text, and their comment
 * checks use the spans recorded at the start of handle.
 */
package com.dradedex.liquibase.ext.changelog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.IncludeAllFilter;
import liquibase.exception.LiquibaseException;
import liquibase.exception.SetupException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

public class XMLChangelogRewriter extends AbstractChangelogRewriter {
	/**
	 * Captures a changeSet opening tag plus the rest of its line. The possessive [^>]*+ stops at
	 * the first '>', and with MULTILINE the lazy .*?$ ends at the next line end, so the rewritten
	 * span covers that whole line tail. A tag name followed by a newline instead of a space is not
	 * matched.
	 */
	private static final String XML_CHANGE_SET_REGEX = "(<changeSet [^>]*+>.*?$)";
	private static final Pattern XML_CHANGE_SET_PATTERN = Pattern.compile(XML_CHANGE_SET_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	/**
	 * The ignore and dbms patterns are run with find on one captured changeSet string, so group 1
	 * holds the attribute value.
	 */
	private static final String XML_CHANGE_SET_IGNORE_REGEX = ".*?<changeSet.*?ignore=\"(.*?)\"[^>]*+>";
	private static final Pattern XML_CHANGE_SET_IGNORE_PATTERN = Pattern.compile(XML_CHANGE_SET_IGNORE_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_CHANGE_SET_DBMS_REGEX = ".*?<changeSet.*?dbms=\"(.*?)\"[^>]*+>";
	private static final Pattern XML_CHANGE_SET_DBMS_PATTERN = Pattern.compile(XML_CHANGE_SET_DBMS_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	/**
	 * The leading space keeps attribute names that merely end in id or author from matching.
	 */
	private static final String XML_CHANGE_SET_ID_REGEX = " id=\"(.*?)\"";
	private static final Pattern XML_CHANGE_SET_ID_PATTERN = Pattern.compile(XML_CHANGE_SET_ID_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_CHANGE_SET_AUTHOR_REGEX = " author=\"(.*?)\"";
	private static final Pattern XML_CHANGE_SET_AUTHOR_PATTERN = Pattern.compile(XML_CHANGE_SET_AUTHOR_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	
	private static final String XML_LABELS_REGEX = " labels=\"(.*?)\"";
	private static final Pattern XML_LABELS_PATTERN = Pattern.compile(XML_LABELS_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	
	private static final String XML_CONTEXT_REGEX = " context=\"(.*?)\"";
	/**
	 * The context patterns are case-insensitive, unlike the others, so CONTEXT= or Context= are
	 * also found.
	 */
	private static final Pattern XML_CONTEXT_PATTERN = Pattern.compile(XML_CONTEXT_REGEX, Pattern.CASE_INSENSITIVE);
	
	private static final String XML_CONTEXT_FILTER_REGEX = " contextFilter=\"(.*?)\"";
	private static final Pattern XML_CONTEXT_FILTER_PATTERN = Pattern.compile(XML_CONTEXT_FILTER_REGEX, Pattern.CASE_INSENSITIVE);
	
	/**
	 * Reads logicalFilePath from the databaseChangeLog root tag; determinePath uses it to look
	 * changesets up under their logical path.
	 */
	private static final String XML_DATABASECHANGELOG_REGEX = ".*?<databaseChangeLog.*?logicalFilePath=\"(.*?)\"[^>]*+>";
	private static final Pattern XML_DATABASECHANGELOG_PATTERN = Pattern.compile(XML_DATABASECHANGELOG_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	
	/**
	 * Requires a space after include, so includeAll tags are not picked up here;
	 * XML_INCLUDE_ALL_PATTERN handles them.
	 */
	private static final String XML_INCLUDE_REGEX = "(<include .*?[^>]*+>)";
	private static final Pattern XML_INCLUDE_PATTERN = Pattern.compile(XML_INCLUDE_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_FILE_REGEX = ".*?file=\"(.*?)\"[^>]*+>";
	private static final Pattern XML_INCLUDE_FILE_PATTERN = Pattern.compile(XML_INCLUDE_FILE_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_IGNORE_REGEX ="<include .*?ignore=\"(.*?)\"[^>]*+>";
	private static final Pattern XML_INCLUDE_IGNORE_PATTERN = Pattern.compile(XML_INCLUDE_IGNORE_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	
	private static final String XML_INCLUDE_ALL_IGNORE_REGEX ="<includeAll .*?ignore=\"(.*?)\"[^>]*+>";
	private static final Pattern XML_INCLUDE_ALL_IGNORE_PATTERN = Pattern.compile(XML_INCLUDE_ALL_IGNORE_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	/**
	 * Group 1 is the raw attribute text of an includeAll tag up to the first '>'. The path,
	 * filter, depth and other includeAll patterns are matched against that text.
	 */
	private static final String XML_INCLUDE_ALL_REGEX = "<includeAll (.*?)>";
	private static final Pattern XML_INCLUDE_ALL_PATTERN = Pattern.compile(XML_INCLUDE_ALL_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_PATH_REGEX = ".*?path=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_PATH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_PATH_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_FILTER_REGEX = ".*?filter=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_FILTER_PATTERN = Pattern.compile(XML_INCLUDE_ALL_FILTER_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_REGEX = ".*?relativeToChangelogFile=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_REGEX = ".*?errorIfMissingOrEmpty=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_PATTERN = Pattern.compile(XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_MIN_DEPTH_REGEX = ".*?minDepth=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_MIN_DEPTH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_MIN_DEPTH_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_MAX_DEPTH_REGEX = ".*?maxDepth=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_MAX_DEPTH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_MAX_DEPTH_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_RESOURCE_FILTER_REGEX = ".*?resourceFilter=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_RESOURCE_FILTER_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RESOURCE_FILTER_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	private static final String XML_INCLUDE_ALL_RESOURCE_COMPARATOR_REGEX = ".*?resourceComparator=\"(.*?)\"[^>]*+";
	private static final Pattern XML_INCLUDE_ALL_RESOURCE_COMPARATOR_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RESOURCE_COMPARATOR_REGEX, Pattern.MULTILINE|Pattern.DOTALL);
	public static final String LABELS_TAG = " labels=\"";
	public static final String CONTEXT_TAG = " context=\"";
	public static final String CONTEXT_FILTER_TAG = " contextFilter=\"";
	/**
	 * The (?s) flag repeats DOTALL, so a comment spanning several lines is one match.
	 */
	public static final String XML_COMMENT_REGEX = "(?s)<!--.*?-->";
	public static final Pattern XML_COMMENT_PATTERN = Pattern.compile(XML_COMMENT_REGEX, Pattern.MULTILINE|Pattern.DOTALL);

	/**
	 * Maps each XML comment's start offset to its end offset in the text passed to handle. It is
	 * cleared on each call, so it only describes the latest input.
	 */
	private final Map<Integer, Integer> commentPositions = new HashMap<Integer, Integer>();

	@Override
	public boolean supports(String path) {
		// The extension test is case-insensitive, so changelog.XML is handled too.
		return path.toLowerCase().endsWith(".xml");
	}

	@Override
	public String handle(String changelogString) throws LiquibaseException {
		// Rewrites accumulate in this copy while all matching runs on the original
		// changelogString, so match offsets must be shifted before splicing.
		String newChangeLogString = changelogString;

		commentPositions.clear();
		Matcher commentMatcher = XML_COMMENT_PATTERN.matcher(changelogString);
		while (commentMatcher.find()) {
			commentPositions.put(commentMatcher.start(), commentMatcher.end());
		}

		Matcher changesetMatcher = XML_CHANGE_SET_PATTERN.matcher(changelogString);
		while (changesetMatcher.find()) {
			String changeSetString = changesetMatcher.group(1);
			String id = getFirstGroupValue(changeSetString, XML_CHANGE_SET_ID_PATTERN);
			String author = getFirstGroupValue(changeSetString, XML_CHANGE_SET_AUTHOR_PATTERN);
			String path = determinePath(newChangeLogString);

			String ignoreMessage = "Ignoring changeset '" + id + "::" + author + "::" + path + "'";
			String dbmsMessage = "Mismatched dbms for changeset '" + id + "::" + author + "::" + path + "'";

			Matcher changesetIgnoreMatcher = XML_CHANGE_SET_IGNORE_PATTERN.matcher(changeSetString);
			Matcher changesetDbmsMatcher = XML_CHANGE_SET_DBMS_PATTERN.matcher(changeSetString);

			// A changeSet is rewritten only if no comment span wholly contains it, it lacks
			// ignore="true", and its dbms, if any, matches. The checks short-circuit, so each one
			// logs or sends its message only when the earlier ones passed.
			if (!isComment(changesetMatcher.start(), changesetMatcher.end(), ignoreMessage) &&
					!isIgnored(changeSetString, changesetIgnoreMatcher, ignoreMessage) &&
					isDbmsMatch(changeSetString, changesetDbmsMatcher, dbmsMessage)
			) {
				// fileValue is the attribute value currently in the file, or null when the tag has
				// none. For contexts, contextFilter is preferred whenever that word appears
				// anywhere in the captured string.
				Matcher matcher = modType == MOD_TYPE.LABELS ? XML_LABELS_PATTERN.matcher(changeSetString) : getContextMatcher(changeSetString);

				String fileValue = null;
				if (matcher.find()) {
					fileValue = matcher.group(1);
				}

				// offsets come from the original string, so shift them by the length already added or removed
				int delta = newChangeLogString.length() - changelogString.length();
				// For example, if an earlier tag gained ` labels="a"` (11 characters), delta is
				// 11, and a match at 200–260 in the original is spliced at 211–271 in the copy.
				newChangeLogString = modifyValueInXML(newChangeLogString, changeSetString, fileValue, changesetMatcher.start() + delta, changesetMatcher.end() + delta);
			}
		}

		// Both include passes scan the original text, so their match offsets line up with the
		// spans in commentPositions.
		handleInclude(changelogString);

		handleIncludes(changelogString);

		return newChangeLogString;
	}

	/**
	 * Treats a range as commented only if a single comment span fully contains it. A tag that
	 * starts inside a comment and ends after it counts as live.
	 */
	private boolean isComment(int start, int end, String message) {
		for (Map.Entry<Integer, Integer> entry : commentPositions.entrySet()) {
			if (start >= entry.getKey() && end <= entry.getValue()) {
				Scope.getCurrentScope().getLog(XMLChangelogRewriter.class).info(message);
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses contextFilter over context when the text contains that word. rewriteValueInXML must
	 * make the matching choice to replace the value read here.
	 */
	private Matcher getContextMatcher(String changeSetString) {
		if (changeSetString.contains("contextFilter")) {
			return XML_CONTEXT_FILTER_PATTERN.matcher(changeSetString);
		} else {
			return XML_CONTEXT_PATTERN.matcher(changeSetString);
		}
	}

	/**
	 * Visits each plain include tag that has a file attribute, skips commented or ignored ones,
	 * and hands the path to handleIncludedFile.
	 */
	private void handleInclude(String changelogString) throws LiquibaseException {
		Matcher includeTagMatcher = XML_INCLUDE_PATTERN.matcher(changelogString);
		while (includeTagMatcher.find()) {
			String includeString = includeTagMatcher.group(1);

			Matcher includeFileMatcher;
			if ((includeFileMatcher = XML_INCLUDE_FILE_PATTERN.matcher(includeString)).find()) {
				String includePath;
				if ((includePath = includeFileMatcher.group(1)) != null) {
					Matcher includeIgnoreMatcher = XML_INCLUDE_IGNORE_PATTERN.matcher(includeString);

					if (!isComment(includeTagMatcher.start(), includeTagMatcher.end(), "Ignoring commented include file '" + includePath + "'") &&
							!isIgnored(includeString, includeIgnoreMatcher, "Ignoring include file '" + includePath + "'")
					) {
						handleIncludedFile(includePath);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when an ignore attribute parses as true, case-insensitively. Any other
	 * value, such as "yes", leaves the element active.
	 */
	private boolean isIgnored(String stringToMatchOn, Matcher ignoreMatcher, String message) {
		// This cheap substring test avoids running the regex on elements with no ignore attribute.
		if (!stringToMatchOn.contains(" ignore")) {
			return false;
		}

		if (ignoreMatcher.find()) {
			if (Boolean.parseBoolean(ignoreMatcher.group(1))) {
				// this element has ignore=true, so skip it
				Scope.getCurrentScope().getUI().sendMessage(message);
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing dbms attribute, or one the regex cannot capture, counts as a match. Only a
	 * captured value that databaseChangelog rejects returns false.
	 */
	private boolean isDbmsMatch(String stringToMatchOn, Matcher dbmsMatcher, String message) {
		if (!stringToMatchOn.contains(" dbms")) {
			return true;
		}

		if (dbmsMatcher.find()) {
			String dbmsString = dbmsMatcher.group(1);

			if (!databaseChangelog.isDbmsMatch(dbmsString)) {
				// this "changeSet" element has a dbms that doesn't match, so skip it
				Scope.getCurrentScope().getUI().sendMessage(message);
				return false;
			}
		}

		return true;
	}

	/**
	 * For each includeAll tag that is outside comments and not ignored, reads
	 * errorIfMissingOrEmpty (default false), resolves the matching resources and passes them to
	 * handleFoundResources.
	 */
	@Override
	protected void handleIncludes(String changelogString) throws SetupException {
		Matcher includeAllTagMatcher = XML_INCLUDE_ALL_PATTERN.matcher(changelogString);
		while (includeAllTagMatcher.find()){

			String includeAllString = includeAllTagMatcher.group(1);
			String includeAllPath = getFirstGroupValue(includeAllString, XML_INCLUDE_ALL_PATH_PATTERN);

			// The same message is used for both the commented and the ignored case.
			String message = "Ignoring commented includeAll path '" + includeAllPath + "'";
			// The ignore check runs on the full tag, group(), because group(1) starts after the
			// "<includeAll " text that the ignore pattern requires.
			Matcher includeAllIgnoreMatcher = XML_INCLUDE_ALL_IGNORE_PATTERN.matcher(includeAllTagMatcher.group());
			if (!isComment(includeAllTagMatcher.start(), includeAllTagMatcher.end(), message) &&
					!isIgnored(includeAllTagMatcher.group(), includeAllIgnoreMatcher, message)) {
				boolean errorIfMissingOrEmpty = false;
				String errorIfMissingOrEmptyString = getFirstGroupValue(includeAllString, XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_PATTERN);
				if (errorIfMissingOrEmptyString != null) {
					errorIfMissingOrEmpty = Boolean.parseBoolean(errorIfMissingOrEmptyString);
				}

				// find the resources matching this includeAll tag
				SortedSet<Resource> resources = findResources(includeAllString, includeAllPath, errorIfMissingOrEmpty);
				handleFoundResources(includeAllPath, errorIfMissingOrEmpty, resources);
			}
		}
	}

	/**
	 * Builds the includeAll settings from the tag text, using defaults where needed. The filter
	 * falls back to resourceFilter, minDepth defaults to 1, maxDepth to Integer.MAX_VALUE and
	 * relativeToChangelogFile to false. The search itself is delegated to
	 * databaseChangelog.findResources with the current scope's resource accessor.
	 */
	private SortedSet<Resource> findResources(String includeAllTagString, String includeAllPath, boolean errorIfMissingOrEmpty) throws SetupException {
		// read filter definition
		String resourceFilterDef = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_FILTER_PATTERN);
		if (resourceFilterDef == null) {
			resourceFilterDef = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_RESOURCE_FILTER_PATTERN);
		}
		IncludeAllFilter resourceFilter = getIncludeAllFilter(resourceFilterDef);

		// read resource comparator definition
		String resourceComparatorDef = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_RESOURCE_COMPARATOR_PATTERN);
		Comparator<String> resourceComparator = getResourceComparator(resourceComparatorDef);

		// read minimum depth
		int minDepth = 1;
		String minDepthString = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_MIN_DEPTH_PATTERN);
		if (minDepthString != null) {
			// A non-numeric minDepth or maxDepth makes Integer.parseInt throw
			// NumberFormatException, which is unchecked and escapes this method.
			minDepth = Integer.parseInt(minDepthString);
		}
		// read maximum depth
		int maxDepth = Integer.MAX_VALUE;
		String maxDepthString = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_MAX_DEPTH_PATTERN);
		if (maxDepthString != null) {
				maxDepth = Integer.parseInt(maxDepthString);
		}

		// find "relativeToChangelogFile" property
		boolean isRelativeToChangelogFile = false;
		String isRelativeToChangelogFileString = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_PATTERN);
		if (isRelativeToChangelogFileString != null) {
			isRelativeToChangelogFile = Boolean.parseBoolean(isRelativeToChangelogFileString);
		}

		ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

		// find matching resources
		SortedSet<Resource> resources = databaseChangelog.findResources(
			includeAllPath,
			isRelativeToChangelogFile,
			resourceFilter,
			errorIfMissingOrEmpty,
			resourceComparator,
			resourceAccessor,
			minDepth,
			maxDepth
		);
		return resources;
	}

	/**
	 * Looks the changeset up by path, author and id. When it is found and its labels or context
	 * string is non-empty and differs from fileValue, the rewritten tag replaces the span [start,
	 * end) of newChangeLogString; otherwise the text is returned unchanged.
	 */
	private String modifyValueInXML(String newChangeLogString, String changeSetString, String fileValue, int start, int end) {
		String id = getFirstGroupValue(changeSetString, XML_CHANGE_SET_ID_PATTERN);
		String author = getFirstGroupValue(changeSetString, XML_CHANGE_SET_AUTHOR_PATTERN);
		String path = determinePath(newChangeLogString);
			
		ChangeSet changeSet;
		if ((changeSet = databaseChangelog.getChangeSet(path, author, id)) != null) {
			String newValue = modType == MOD_TYPE.LABELS ? changeSet.getLabels().toString() : createContextStringForFile(changeSet);
			// An empty new value never removes or blanks an existing attribute, and an equal value
			// skips the rewrite so the text stays as it was.
			if (StringUtil.isNotEmpty(newValue) && (fileValue == null || !fileValue.equals(newValue))) {
				String newChangeSetString = rewriteValueInXML(changeSetString, fileValue, newValue);
				newChangeLogString = newChangeLogString.substring(0, start) + newChangeSetString + newChangeLogString.substring(end);
			}
		}
		
		return newChangeLogString;
	}

	/**
	 * Inside an included file, a logicalFilePath on the root tag takes precedence over
	 * includedPath. For the root changelog, the path comes from databaseChangelog.
	 */
	@Override
	protected String determinePath(String newChangeLogString) {
		String path;
		if (includedPath != null) {
			String logicalFilePath;
			path = (logicalFilePath = getFirstGroupValue(newChangeLogString, XML_DATABASECHANGELOG_PATTERN)) != null ? logicalFilePath : includedPath;
		} else {
			path = getPath(databaseChangelog);
		}
		return path;
	}

	/**
	 * With no existing value, a new attribute is inserted before the first '>', which ends the
	 * opening tag. For example, <changeSet id="1" author="x"> with labels dev becomes <changeSet
	 * id="1" author="x" labels="dev">. With an existing value, the exact attribute text is
	 * replaced.
	 */
	private String rewriteValueInXML(String changeSetString, String fileValue, String newValue) {
		String newChangeSetString;
		if (modType == MOD_TYPE.LABELS) {
			if (fileValue == null) {
				// quoteReplacement keeps a $ or \ in the value from being read by replaceFirst as
				// a group reference or escape.
				newChangeSetString = changeSetString.replaceFirst(">", Matcher.quoteReplacement(LABELS_TAG + newValue + "\">"));
			} else {
				// String.replace swaps every occurrence of the exact old attribute text in the
				// captured string, which includes the rest of the line after the tag.
				newChangeSetString = changeSetString.replace(LABELS_TAG + fileValue + "\"", LABELS_TAG + newValue + "\"");
			}
		} else {
			if (fileValue == null) {
				newChangeSetString = changeSetString.replaceFirst(">", Matcher.quoteReplacement(CONTEXT_TAG + newValue + "\">"));
			} else if (changeSetString.contains(CONTEXT_FILTER_TAG)) {
				newChangeSetString = changeSetString.replace(CONTEXT_FILTER_TAG + fileValue + "\"", CONTEXT_FILTER_TAG + newValue + "\"");
			} else {
				newChangeSetString = changeSetString.replace(CONTEXT_TAG + fileValue + "\"", CONTEXT_TAG + newValue + "\"");
			}
		}
		return newChangeSetString;
	}
}
