/*
 * Extends the base formatted SQL changelog parser with comment directives that load statement text
 * from a file, hand include and includeAll lines to ProFormattedChangelogParserUtil, attach a
 * rollback read from a SQL file, and queue a tagDatabase change, each gated by a Pro license
 * check. configureChangeSet runs once per line and tries those directives in a fixed order: file,
 * include and includeAll through handleAdditionalLines, then rollbackSqlFile, then tagDatabase.
 * Any other line goes to the base class. Statement and rollback bodies collect in caller-owned
 * StringBuilders, which the finalize methods trim in place; parameter expansion runs only when the
 * text contains "${". The directive patterns are instance fields built from
 * getSingleLineCommentSequence, so they follow whatever comment marker that method returns.
 */
package com.dradedex.liquibase.ext.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.core.RawSQLChange;
import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

public class ProFormattedSqlChangeLogParser extends FormattedSqlChangeLogParser {

    public static final String ENCODING = "encoding";
    public static final String RELATIVE_TO_CHANGELOG = "relativeToChangelog";
    public static final String RELATIVE_TO_CHANGELOG_FILE = "relativeToChangelogFile";
    /**
     * Same key as the literal set on a change at the file-directive branch of configureChangeSet.
     */
    public static final String EXTERNAL_FILE_REFERENCE_ATTRIBUTE = "EXTERNAL_FILE_REFERENCE";

    /**
     * Matches a whole line such as '<comment>rollbackSqlFile path:undo.sql
     * relativeToChangelog:true', where leading whitespace is allowed; group 1 keeps everything
     * after the keyword, and the attribute patterns below are run against it.
     */
    protected final String ROLLBACK_SQL_FILE_REGEX = String.format("\\s*%s[\\s]*rollbackSqlFile[\\s]+(.*)", getSingleLineCommentSequence());
    protected final Pattern ROLLBACK_SQL_FILE_PATTERN = Pattern.compile(ROLLBACK_SQL_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Needs a colon right after tagDatabase and at least one whitespace before the value; the
     * reluctant space quantifier leaves any further spaces in group 1, so '<comment>tagDatabase:
     * v1' captures ' v1'.
     */
    protected final String TAG_DATABASE_REGEX = String.format("\\s*?%s[\\s]*?tagDatabase:[\\s]+?(.*)", getSingleLineCommentSequence());
    protected final Pattern TAG_DATABASE_PATTERN = Pattern.compile(TAG_DATABASE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Has no capture group, and 'include' must be followed by whitespace, so an includeAll line
     * never matches here.
     */
    protected final String INCLUDE_REGEX = String.format("\\s*%s[\\s]*include[\\s]+file:.*", getSingleLineCommentSequence());
    protected final Pattern INCLUDE_PATTERN = Pattern.compile(INCLUDE_REGEX, Pattern.CASE_INSENSITIVE);

    protected final String INCLUDE_ALL_REGEX = String.format("\\s*%s[\\s]*includeAll[\\s]+(.*)", getSingleLineCommentSequence());
    protected final Pattern INCLUDE_ALL_PATTERN = Pattern.compile(INCLUDE_ALL_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * 'file' must come straight after the comment marker and optional spaces, so '<comment>include
     * file:x' is not a file directive; group 1 holds the path and encoding attributes.
     */
    protected final String FILE_REGEX = String.format("\\s*%s[\\s]*file[\\s]+(.*)", getSingleLineCommentSequence());
    protected final Pattern FILE_PATTERN = Pattern.compile(FILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is either a double-quoted value, quotes included, or the run of non-space characters
     * after 'path:'. For example, 'path:sql/a.sql encoding:UTF-8' gives 'sql/a.sql'. The greedy
     * leading .* makes the last 'path:' on a line win.
     */
    protected static final String PATH_REGEX = ".*path:\\s*(\".*?\"|\\S*).*";
    protected final Pattern PATH_PATTERN = Pattern.compile(PATH_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Unlike PATH_REGEX, no whitespace is allowed after the colon: 'encoding:UTF-8' captures
     * 'UTF-8', while 'encoding: UTF-8' captures nothing.
     */
    private static final String ENCODING_REGEX = ".*encoding:(\".*?\"|\\S*).*";
    private final Pattern ENCODING_PATTERN = Pattern.compile(ENCODING_REGEX, Pattern.CASE_INSENSITIVE);

    // 16MB. Statement bodies at or above this size are logged by logLargeBody.
    private static final int LARGE_BODY_LOG_THRESHOLD = 16 * 1024 * 1024;

    /**
     * Ranks five above the base formatted SQL parser, so when both support a file the service
     * lookup, which takes the highest priority, picks this one.
     */
    @Override
    public int getPriority() {
        return super.getPriority() + 5;
    }

    /**
     * After the base class applies the sequence, a change for which isNotEndDelimiter(change)
     * holds gets the end delimiter pattern "\n/$", so a slash following a newline closes the
     * statement.
     */
    @Override
    protected void setChangeSequence(final AbstractSQLChange change, String finalCurrentSequence) {
        super.setChangeSequence(change, finalCurrentSequence);
        if (isNotEndDelimiter(change)) {
            change.setEndDelimiter("\n/$");
        }
    }

    /**
     * Returns null for an all-whitespace body. In every other case the caller's builder is itself
     * left holding the trimmed text, because trimming mutates it.
     */
    protected String finalizeChangeSequence(final ChangeLogParameters changeLogParameters, final StringBuilder currentSequence,
                                                   final DatabaseChangeLog changeLog) {
        // Trim the StringBuilder in place and skip expandExpressions when the body has no
        // ${...} placeholders.
        String trimmed;
        if ((trimmed = trimInPlaceToNull(currentSequence)) == null) {
            return null;
        }
        // This is a plain substring test, so 'SELECT 1' is returned as is while 'SELECT ${col}'
        // goes through expandExpressions.
        boolean hasPlaceholder = trimmed.indexOf("${") >= 0;
        // Logged before the branch, so a large body is reported whether or not expansion follows.
        logLargeBody(trimmed.length(), hasPlaceholder, "changeset");
        if (!hasPlaceholder) {
            return trimmed;
        }
        return changeLogParameters.expandExpressions(trimmed, changeLog);
    }

    /**
     * Mirrors finalizeChangeSequence, except that a blank rollback still goes through
     * expandExpressions with an empty string instead of returning null.
     */
    protected String finalizeRollbackSequence(final ChangeLogParameters changeLogParameters,
                                              final StringBuilder currentRollbackSequence, final DatabaseChangeLog changeLog) {
        String trimmed;
        if ((trimmed = trimInPlaceToNull(currentRollbackSequence)) == null) {
            return changeLogParameters.expandExpressions("", changeLog);
        }
        boolean hasPlaceholder = trimmed.indexOf("${") >= 0;
        logLargeBody(trimmed.length(), hasPlaceholder, "rollback");
        if (!hasPlaceholder) {
            return trimmed;
        }
        return changeLogParameters.expandExpressions(trimmed, changeLog);
    }

    /**
     * Logs large statement bodies, with their size and the maximum heap, so that an
     * OutOfMemoryError during expression expansion is easier to diagnose. The message tells
     * whether expandExpressions will run on the full buffer or be skipped.
     */
    private static void logLargeBody(final int bodyLength, final boolean hasPlaceholder,
                                     final String bodyKind) {
        // Compares the character count, not encoded bytes, against 16 * 1024 * 1024.
        if (bodyLength < LARGE_BODY_LOG_THRESHOLD) {
            return;
        }
        // Integer division floors, so a 20,000,000-character body is reported as 19 MB.
        long bodyMb = bodyLength / (1024L * 1024L);
        // maxMemory is the JVM heap ceiling, the value set by -Xmx, converted to MB the same way.
        long maxHeapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
        String detail = hasPlaceholder
            ? "contains ${...} parameter references; calling expandExpressions on the full buffer. "
              + "If this run hits OutOfMemoryError, raise -Xmx (expansion needs roughly 4x the body "
              + "size as transient memory)."
            : "contains no ${...} parameter references; short-circuiting expandExpressions to avoid "
              + "the OSS doubling-grow allocation.";
        // Written at fine level, so the message appears only when that level is enabled for this
        // class's logger.
        Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine(
            String.format(
                "Large %s body (%d MB, -Xmx=%d MB) %s",
                bodyKind, bodyMb, maxHeapMb, detail
            )
        );
    }

    /**
     * Routes changeset bodies through finalizeChangeSequence; a blank body sets the change's SQL
     * to null.
     */
    @Override
    protected void setChangeSequence(final ChangeLogParameters changeLogParameters,
                                     final StringBuilder currentSequence,
                                     final ChangeSet changeSet, final AbstractSQLChange change) {
        final String sql = finalizeChangeSequence(changeLogParameters, currentSequence, changeSet.getChangeLog());

        change.setSql(sql);
    }

    /**
     * Trim ASCII whitespace (chars {@code <= U+0020}) from both ends of {@code buffer} in place.
     * Returns the trimmed content as a String, or {@code null} if the result is empty.
     */
    private static String trimInPlaceToNull(final StringBuilder buffer) {
        // Uses the same <= ' ' rule as String.trim, so tabs, newlines and other control characters
        // are dropped too. For example, '\t a \n' ends with left 2 and right 3 and returns 'a'.
        int len = buffer.length();
        int left = 0;
        while (left < len && buffer.charAt(left) <= ' ') {
            left++;
        }
        int right = len;
        // The right > left bound keeps the second scan from crossing the first, so an all-blank
        // buffer ends with left == right.
        while (right > left && buffer.charAt(right - 1) <= ' ') {
            right--;
        }
        // Blank input, including an empty buffer with len 0, returns null and leaves the buffer
        // untouched.
        if (left == right) {
            return null;
        }
        // The tail is cut before the head is deleted, so right, an index into the original buffer,
        // is still valid when used.
        if (right < len) {
            buffer.setLength(right);
        }
        // delete shifts the remaining characters to the start; it is skipped when there is no
        // leading whitespace.
        if (left > 0) {
            buffer.delete(0, left);
        }
        return buffer.toString();
    }

    /**
     * Called per line while a changeset is being read. The three branches below are exclusive and
     * tried in order, so a line taken as file, include or includeAll is never also treated as
     * rollbackSqlFile or tagDatabase.
     */
    @Override
    protected void configureChangeSet(final String physicalChangeLogLocation,
                                      final ChangeLogParameters changeLogParameters,
                                      final BufferedReader reader,
                                      final StringBuilder currentSequence,
                                      final StringBuilder currentRollbackSequence,
                                      final ChangeSet changeSet, final int count,
                                      final String line, final Matcher commentMatcher,
                                      final ResourceAccessor resourceAccessor, final DatabaseChangeLog changeLog,
                                      final AbstractSQLChange change, final Matcher rollbackSplitStatementsPatternMatcher, final boolean rollbackSplitStatements, final String rollbackEndDelimiter, final AtomicBoolean changeSetFinished)
        throws ChangeLogParseException, IOException {

        final Matcher rollbackSqlFileMatcher = ROLLBACK_SQL_FILE_PATTERN.matcher(line);
        final Matcher tagDatabaseMatcher = TAG_DATABASE_PATTERN.matcher(line);

        // A true return means the directive has already been applied; for a file line the file's
        // text is by now appended to currentSequence.
        if (handleAdditionalLines(changeLog, resourceAccessor, line, currentSequence)) { // Handle file, include, includeAll
            // Check if this is a file command and set EXTERNAL_FILE_REFERENCE flag
            if (change != null) {
                // handleAdditionalLines returns true for all three directives, so the file pattern
                // is checked again to flag only changes fed from a file.
                final Matcher fileMatcher = FILE_PATTERN.matcher(line);
                if (fileMatcher.matches()) {
                    change.set("EXTERNAL_FILE_REFERENCE", Boolean.TRUE);
                }
            }
            // The buffered statements, including any file text, are closed off into the changeset
            // first. The buffers are then cleared, and the caller is told through the shared
            // AtomicBoolean that the changeset is finished.
            handleChangeSet(physicalChangeLogLocation, changeLogParameters, changeSet, currentSequence, change, changeLog, currentRollbackSequence, rollbackSplitStatementsPatternMatcher, rollbackSplitStatements, rollbackEndDelimiter);
            resetSequences(currentSequence, currentRollbackSequence); // Clear for next set of statements
            changeSetFinished.set(true);
        } else if (rollbackSqlFileMatcher.matches()) {
            // Without a valid license the directive is reported to the UI and skipped: no rollback
            // is added and parsing goes on. The include and file branch throws in the same case.
            if (!LicenseServiceUtils.isProLicenseValid()) {
                Scope.getCurrentScope().getUI().sendMessage("ERROR: Using rollback scripts with formatted SQL requires a valid Liquibase Pro key. Get a free license key at https://liquibase.com/trial. Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.");
                return;
            }
            // When the resource accessor is null, the directive is ignored without any message.
            if (resourceAccessor != null) {

                // Only the text after the keyword is searched, so a line like
                // '<comment>rollbackSqlFile undo.sql' has no 'path:' and raises the parse error
                // below, which shows the expected syntax.
                String rollbackSqlAttributes = rollbackSqlFileMatcher.group(1);
                final Matcher rollbackPathMatcher = PATH_PATTERN.matcher(rollbackSqlAttributes);
                if (!rollbackPathMatcher.matches()) {
                    String message = String.format(
                        EXCEPTION_MESSAGE,
                        physicalChangeLogLocation,
                        count,
                        getSequenceName(),
                        "--rollbackSqlFile path:<SQL file path> [relativeToChangelog:true|false]",
                        getDocumentationLink()
                    );
                    throw new ChangeLogParseException("\n" + message);
                }

                Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine("Matched rollback by SQL file");
                String path = DatabaseChangeLog.normalizePath(rollbackPathMatcher.group(1));

                boolean isRelativeToChangelog;
                // relativeToChangelog is checked first, and relativeToChangelogFile only when that
                // result is false, so either spelling set to true makes the path relative; both
                // default to false.
                if (!(isRelativeToChangelog = parseBoolean(ProFormattedChangelogParserUtil.RELATIVE_TO_CHANGELOG_PATTERN.matcher(rollbackSqlAttributes), changeSet, false, RELATIVE_TO_CHANGELOG))) {
                    isRelativeToChangelog = parseBoolean(ProFormattedChangelogParserUtil.RELATIVE_TO_CHANGELOG_FILE_PATTERN.matcher(rollbackSqlAttributes), changeSet, false, RELATIVE_TO_CHANGELOG_FILE);
                }

                // The encoding is read from the whole line, through the same pattern that file
                // directives use.
                String encoding = handleEncoding(line);

                // The rollback file is read now, at parse time, and any IOException from reading
                // it propagates out of configureChangeSet. The remaining attributes on the same
                // line then set the raw change's end delimiter, dbms, statement splitting and
                // comment stripping.
                RawSQLChange rawSQLChange = new RawSQLChange(readRollbackSqlFile(path, resourceAccessor, physicalChangeLogLocation, isRelativeToChangelog, encoding));
                handleEndDelimiter(line, rawSQLChange);
                String dbms = handleDbms(changeLogParameters, line, changeSet.getChangeLog());
                rawSQLChange.setDbms(dbms);
                handleSplitStatements(line, changeSet, rawSQLChange);
                handleStripComments(line, changeSet, rawSQLChange);
                // Registered as a rollback change, not a forward change.
                changeSet.addRollbackChange(rawSQLChange);
            }
        } else {
            if (tagDatabaseMatcher.matches()) {
                // Queued changes are dropped before the license check, so even an unlicensed
                // tagDatabase line empties the changeset.
                changeSet.removeAllChanges(changeSet.getChanges()); // remove any queued SQL
                if (!LicenseServiceUtils.isProLicenseValid()) {
                    String message = "ERROR: Using tagDatabase with formatted SQL requires a valid Liquibase Pro key. Get a free license key at https://liquibase.com/trial. Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.";
                    Scope.getCurrentScope().getUI().sendMessage(message);
                    // The changeset is moved to the changelog's skipped-for-license list and
                    // removed from its list of changesets.
                    changeSet.getChangeLog().getSkippedBecauseOfLicenseChangeSets().add(changeSet);
                    changeSet.getChangeLog().getChangeSets().remove(changeSet);
                    return;
                }
                Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine("Matched tagDatabase attribute");
                String tag = tagDatabaseMatcher.group(1);
                TagDatabaseChange tagDatabaseChange = new TagDatabaseChange();
                // Enclosing quotes are stripped, so '"v1.0"' becomes 'v1.0'.
                tagDatabaseChange.setTag(StringUtil.stripEnclosingQuotes(tag));
                changeSet.addChange(tagDatabaseChange);
            }
            // Every line not handled above goes on to the base implementation, including a
            // tagDatabase line once its change is queued.
            super.configureChangeSet(physicalChangeLogLocation, changeLogParameters, reader, currentSequence, currentRollbackSequence, changeSet, count, line, commentMatcher, resourceAccessor, null, change, null, false, null, changeSetFinished);
        }
    }

    /**
     * All three patterns are evaluated up front. At most one can match a line, because each needs
     * a different keyword directly after the comment marker.
     */
    @Override
    protected boolean handleAdditionalLines(final DatabaseChangeLog changeLog,
                                            final ResourceAccessor resourceAccessor,
                                            final String line,
                                            final StringBuilder currentSequence)
        throws ChangeLogParseException {

        final Matcher fileMatcher = FILE_PATTERN.matcher(line);
        final boolean isFile = fileMatcher.matches();

        final Matcher includeMatcher = INCLUDE_PATTERN.matcher(line);
        final boolean include = includeMatcher.matches();

        final Matcher includeAllMatcher = INCLUDE_ALL_PATTERN.matcher(line);
        final boolean includeAll = includeAllMatcher.matches();

        // Returning false lets configureChangeSet try its other branches.
        if (!include && !includeAll && !isFile) {
            return false;
        }

        // Here a missing license is a hard parse failure naming the directive, unlike
        // rollbackSqlFile, which only sends a message.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            String option;
            if (include) {
                option = "include";
            } else if (includeAll) {
                option = "includeAll";
            } else {
                option = "file";
            }
            final String message = displayLicenseError(option);
            throw new ChangeLogParseException(message);
        }

        // A file directive reads straight into currentSequence; include and includeAll are
        // delegated, and the helper's result is returned as is.
        if (isFile) {
            return readFile(changeLog, resourceAccessor, line, currentSequence, fileMatcher);
        } else if (include) {
            return ProFormattedChangelogParserUtil.handleInclude(changeLog, resourceAccessor, includeMatcher);
        } else {
            return ProFormattedChangelogParserUtil.handleIncludeAll(changeLog, resourceAccessor, includeAllMatcher);
        }
    }

    private static String displayLicenseError(String option) {
        return String.format("ERROR: Using '%s' with formatted SQL requires a valid Liquibase Pro key. Get a free license key at https://liquibase.com/trial. Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.", option);
    }

    /**
     * For a relative path, the changelog resource is looked up and the path is resolved as its
     * sibling, so 'undo.sql' next to 'db/main.sql' points into 'db'.
     */
    protected String readRollbackSqlFile(String path, ResourceAccessor resourceAccessor, String physicalChangelogLocation, boolean isRelativeToChangelog, String encoding) throws IOException {
        if (isRelativeToChangelog) {
            Resource changeLogResource =  resourceAccessor.get(physicalChangelogLocation);
            path = changeLogResource.resolveSibling(path).getPath();

            //resolveSibling doesn't normalize the path, so it may still contain '..' segments
            path = DatabaseChangeLog.normalizePath(Paths.get(path).toString());
        }
        // try-with-resources closes the stream, and read errors propagate to the caller as
        // IOException.
        Resource resource = resourceAccessor.get(path);
        try (InputStream stream = resource.openInputStream()) {
            return StreamUtil.readStreamAsString(stream, encoding);
        }
    }

    /**
     * Appends the referenced file's text to currentSequence directly after whatever is already
     * buffered, with no separator, and returns true whenever it does not throw.
     */
    private boolean readFile(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, String line, StringBuilder currentSequence, Matcher fileMatcher) throws ChangeLogParseException {
        String pathAttributes = fileMatcher.group(1);

        // The path is matched against the trimmed attributes, while relativeToChangelog below is
        // read from the untrimmed text.
        final Matcher pathMatcher = PATH_PATTERN.matcher(pathAttributes.trim());

        if (!pathMatcher.matches()) {
            // no path attribute field found
            throw new ChangeLogParseException(String.format("No path attribute included in '%s'", line));
        }

        String path = pathMatcher.group(1);
        // Only relativeToChangelog is consulted here, defaulting to false, and no changeset is
        // passed to parseBoolean.
        boolean isRelativeToChangelog = parseBoolean(ProFormattedChangelogParserUtil.RELATIVE_TO_CHANGELOG_PATTERN.matcher(pathAttributes), null, false);
        Resource resource;
        try {
            // check that the fileName refers to an existing file or directory
            if (isRelativeToChangelog) {
                // Relative paths resolve against the changelog's physical file path; otherwise
                // getExisting looks the path up directly.
                resource = resourceAccessor.get(changeLog.getPhysicalFilePath()).resolveSibling(path);
            } else {
                resource = resourceAccessor.getExisting(path);
            }
        } catch (IOException ioe) {
            // A lookup failure becomes a ChangeLogParseException naming the path as written.
            throw new ChangeLogParseException("Unable to find file '" + path + "'", ioe);
        }

        // The exists check covers both branches before any stream is opened, and the message shows
        // the resolved URI.
        if (!resource.exists()) {
            throw new ChangeLogParseException(String.format("Unable to locate resource '%s'", resource.getUri().toString()));
        }

        InputStream stream;
        try {
            try (
                InputStream backingStream = resource.openInputStream();
            ) {
                stream = backingStream;
                String encoding = this.handleEncoding(line);
                String content = StreamUtil.readStreamAsString(stream, encoding);
                currentSequence.append(content);
            }
        } catch (IOException e) {
            // Read failures after the file was found are wrapped in the unchecked
            // UnexpectedLiquibaseException, not a parse exception.
            throw new UnexpectedLiquibaseException(e);
        }

        return true;
    }

    /**
     * Shared by rollbackSqlFile and file lines; it applies ENCODING_PATTERN to the whole line and
     * leaves the result to the inherited parseString.
     */
    private String handleEncoding(String line) {
        Matcher encodingPatternMatcher = this.ENCODING_PATTERN.matcher(line);
        return parseString(encodingPatternMatcher, ENCODING);
    }
}
