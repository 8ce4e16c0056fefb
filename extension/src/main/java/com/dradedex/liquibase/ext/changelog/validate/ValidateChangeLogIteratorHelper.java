/*
 * Finds the paths a changelog points at: include files, includeAll directories and rollback
 * sqlFile paths. It runs format-specific regular expressions over the raw text of XML, YAML, JSON
 * or SQL content. Each public extract method lowercases the format name and hands the content to a
 * per-format extractor, and for includes and includeAlls that extractor is one shared helper per
 * format that differs only in the pattern passed in. Every extractor first asks
 * CommonExtractUtilities for that format's comment ranges and drops matches whose start offset
 * isWithinComment reports as commented. All state is in static final patterns compiled once; each
 * call builds a fresh list in the order matches occur. resolveIncludePath prefixes a relative
 * reference with the current file's directory and folds its . and .. segments through
 * normalizePath.
 */
package com.dradedex.liquibase.ext.changelog.validate;

import com.dradedex.liquibase.ext.command.validate.contentextractor.common.CommonExtractUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class containing common functionality for validating changelog includes and references.
 * Provides format-specific parsing and path resolution for XML, YAML, JSON and SQL changelogs.
 */
public class ValidateChangeLogIteratorHelper {
    // Pre-compiled patterns for each changelog format
    private static final Pattern XML_INCLUDE_PATTERN = Pattern.compile("<include\\b[^>]*?\\bfile\\s*=\\s*['\"]([^'\"]+)['\"]");
    
    // YAML patterns - match the entire include block, then extract the file from it
    private static final Pattern YAML_INCLUDE_PATTERN = Pattern.compile("^([ \\t]*)-\\s*include\\s*:\\s*\\r?\\n((?:(?!^\\1-).)+)", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Reads the first file: key inside a block captured by YAML_INCLUDE_PATTERN, with optional
     * quotes around the value. That block, group 2, runs from the line after "- include:" to the
     * next line that starts with the same indentation and a dash, or to the end of the content.
     * The value stops at a quote or a line end, so an unquoted value can keep trailing spaces or a
     * carriage return that the caller trims.
     */
    private static final Pattern YAML_INCLUDEFILE_PATTERN = Pattern.compile("^\\s*file\\s*:\\s*['\"]?([^'\"\\n]+)['\"]?", Pattern.MULTILINE);

    /**
     * The quoted "include" key keeps "includeAll" from matching, and [^}]* keeps the search for
     * "file" inside that object, before its first closing brace.
     */
    private static final Pattern JSON_INCLUDE_PATTERN = Pattern.compile("\"include\"\\s*:\\s*\\{[^}]*\"file\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Group 2 holds a double-quoted path, group 3 a single-quoted one and group 4 a bare token up
     * to whitespace, and exactly one is set per match. The match ignores case, allows no space
     * before the colon, and skips --includeAll lines because whitespace must follow include.
     */
    private static final Pattern SQL_INCLUDE_PATTERN = Pattern.compile("^\\s*--include\\s+file:\\s*(\"([^\"]+)\"|'([^']+)'|(\\S+))", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    
    /**
     * The \b after includeAll stops longer tag names from matching. By the same rule, the \b in
     * XML_INCLUDE_PATTERN skips <includeAll> tags, since the letter after include leaves no word
     * boundary. [^>]*? keeps the attribute search inside the opening tag.
     */
    private static final Pattern XML_INCLUDEALL_PATTERN = Pattern.compile("<includeAll\\b[^>]*?\\bpath\\s*=\\s*['\"]([^'\"]+)['\"]");
    /**
     * Uses the same block rule as the YAML include pattern: group 1 is the list item's indentation
     * and group 2 its body up to the next sibling item at that indentation.
     */
    private static final Pattern YAML_INCLUDEALL_PATTERN = Pattern.compile("^([ \\t]*)-\\s*includeAll\\s*:\\s*\\r?\\n((?:(?!^\\1-).)+)", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern YAML_INCLUDEALLPATH_PATTERN = Pattern.compile("^\\s*path\\s*:\\s*['\"]?([^'\"\\n]+)['\"]?", Pattern.MULTILINE);
    private static final Pattern JSON_INCLUDEALL_PATTERN = Pattern.compile("\"includeAll\"\\s*:\\s*\\{[^}]*\"path\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Has the same three alternative groups as SQL_INCLUDE_PATTERN, with path: in place of file:.
     */
    private static final Pattern SQL_INCLUDEALL_PATTERN = Pattern.compile("^\\s*--includeAll\\s+path:\\s*(\"([^\"]+)\"|'([^']+)'|(\\S+))", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    
    /**
     * Requires rollback to be a JSON array. [^\]]*? limits the search to before the first closing
     * bracket, and [^}]*? keeps "path" inside the sqlFile object. DOTALL lets all of this span
     * lines.
     */
    private static final Pattern JSON_ROLLBACKSQLFILE_PATTERN = Pattern.compile("\"rollback\"\\s*:\\s*\\[[^\\]]*?\"sqlFile\"\\s*:\\s*\\{[^}]*?\"path\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
    private static final Pattern SQL_ROLLBACKSQLFILE_PATTERN = Pattern.compile("^\\s*--rollbackSqlFile\\s+path:\\s*(\"([^\"]+)\"|'([^']+)'|(\\S+))", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    // Rollback SQL file patterns - capture complete blocks
    private static final Pattern XML_ROLLBACK_PATTERN = Pattern.compile("<rollback[^>]*(?<!/)>(.*?)</rollback>", Pattern.DOTALL);
    /**
     * Group 2 is the body after a rollback: line, ending before the next line with the same
     * indentation followed by a non-space character, which is the next sibling key. Group 1
     * carries that indentation into the backreference.
     */
    private static final Pattern YAML_ROLLBACK_PATTERN = Pattern.compile("^([ \\t]*)rollback\\s*:\\s*\\r?\\n((?:(?!^\\1\\S).)+)", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern XML_SQLFILE_PATTERN = Pattern.compile("<sqlFile\\b[^>]*?\\bpath\\s*=\\s*['\"]([^'\"]+)['\"]");
    /**
     * Group 1 is the body after a "- sqlFile:" line, up to the next line whose first non-blank
     * character is a dash. YAML_PATH_PATTERN then reads the first path: key from it.
     */
    private static final Pattern YAML_SQLFILE_PATTERN = Pattern.compile("-\\s*sqlFile\\s*:\\s*\\r?\\n((?:(?!^\\s*-).)+)", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern YAML_PATH_PATTERN = Pattern.compile("^\\s*path\\s*:\\s*['\"]?([^'\"\\n]+)['\"]?", Pattern.MULTILINE);

    /**
     * Extracts include file paths from content by file format
     */
    public static List<String> extractIncludeFiles(String content, String format) {
        // An unrecognised format falls through the switch and returns this empty list, and a null
        // format throws NullPointerException from toLowerCase. Because of the lowercasing, "XML"
        // and "Yml" dispatch like their lowercase forms.
        List<String> validPaths = new ArrayList<>();
        
        switch (format.toLowerCase()) {
            case "xml":
                validPaths = extractXmlIncludes(content);
                break;
            case "yaml":
            case "yml": // Also support .yml extension
                validPaths = extractYamlIncludes(content);
                break;
            case "json":
                validPaths = extractJsonIncludes(content);
                break;
            case "sql":
                validPaths = extractSqlIncludes(content);
                break;
        }
        
        return validPaths;
    }

    /**
     * Extracts includeAll directory paths from content by file format
     */
    public static List<String> extractIncludeAllDirectories(String content, String format) {
        // Uses the same dispatch rules as extractIncludeFiles, only with the includeAll
        // extractors.
        List<String> validPaths = new ArrayList<>();
        
        switch (format.toLowerCase()) {
            case "xml":
                validPaths = extractXmlIncludeAlls(content);
                break;
            case "yaml":
            case "yml": // Also support .yml extension
                validPaths = extractYamlIncludeAlls(content);
                break;
            case "json":
                validPaths = extractJsonIncludeAlls(content);
                break;
            case "sql":
                validPaths = extractSqlIncludeAlls(content);
                break;
        }
        
        return validPaths;
    }

    // XML extraction methods
    private static List<String> extractXmlIncludes(String content) {
        // The XML include and includeAll extractors differ only in the pattern, and the helper
        // returns group 1 of each uncommented match.
        return extractXmlIncludesIncludeAlls(content, XML_INCLUDE_PATTERN);
    }

    // YAML extraction methods
    private static List<String> extractYamlIncludes(String content) {
        // The outer pattern isolates the list item, and the inner one reads the file: key within
        // it.
        return extractYamlIncludesIncludeAlls(content, YAML_INCLUDE_PATTERN, YAML_INCLUDEFILE_PATTERN);
    }

    // JSON extraction methods
    private static List<String> extractJsonIncludes(String content) {
        return extractJsonIncludesIncludeAlls(content, JSON_INCLUDE_PATTERN);
    }

    // XML includeAll methods
    private static List<String> extractXmlIncludeAlls(String content) {
        return extractXmlIncludesIncludeAlls(content, XML_INCLUDEALL_PATTERN);
    }

    // YAML includeAll methods
    private static List<String> extractYamlIncludeAlls(String content) {
        return extractYamlIncludesIncludeAlls(content, YAML_INCLUDEALL_PATTERN, YAML_INCLUDEALLPATH_PATTERN);
    }

    // JSON includeAll methods
    private static List<String> extractJsonIncludeAlls(String content) {
        return extractJsonIncludesIncludeAlls(content, JSON_INCLUDEALL_PATTERN);
    }

    /**
     * Extracts rollback SQL file paths from content by file format
     */
    public static List<String> extractRollbackSqlFiles(String content, String format) {
        // Unknown formats give an empty list here too.
        List<String> rollbackPaths = new ArrayList<>();
        
        switch (format.toLowerCase()) {
            case "xml":
                rollbackPaths = extractXmlRollbackSqlFiles(content);
                break;
            case "yaml":
            case "yml": // Also support .yml extension
                rollbackPaths = extractYamlRollbackSqlFiles(content);
                break;
            case "json":
                rollbackPaths = extractJsonRollbackSqlFiles(content);
                break;
            case "sql":
                rollbackPaths = extractSqlRollbackSqlFiles(content);
                break;
        }
        
        return rollbackPaths;
    }

    // XML rollback extraction methods
    private static List<String> extractXmlRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        // Comment ranges are found once over the whole content, and only each rollback element's
        // start offset is tested against them.
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findXmlComments(content);
        
        // The lookbehind in XML_ROLLBACK_PATTERN skips self-closing <rollback/> tags, and its lazy
        // body stops at the first </rollback>. Every sqlFile path attribute inside that body is
        // collected.
        Matcher rollbackMatcher = XML_ROLLBACK_PATTERN.matcher(content);
        while (rollbackMatcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(rollbackMatcher.start(), commentRanges)) {
                String rollbackContent = rollbackMatcher.group(1);
                Matcher sqlFileMatcher = XML_SQLFILE_PATTERN.matcher(rollbackContent);
                while (sqlFileMatcher.find()) {
                    rollbackFiles.add(sqlFileMatcher.group(1));
                }
            }
        }
        return rollbackFiles;
    }

    // YAML rollback extraction methods
    private static List<String> extractYamlRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findYamlComments(content);
        
        Matcher rollbackMatcher = YAML_ROLLBACK_PATTERN.matcher(content);
        while (rollbackMatcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(rollbackMatcher.start(), commentRanges)) {
                // Each sqlFile item in this rollback body adds at most one path, its first path:
                // key, trimmed.
                String rollbackContent = rollbackMatcher.group(2);
                Matcher sqlFileMatcher = YAML_SQLFILE_PATTERN.matcher(rollbackContent);
                while (sqlFileMatcher.find()) {
                    String sqlFileContent = sqlFileMatcher.group(1);
                    Matcher pathMatcher = YAML_PATH_PATTERN.matcher(sqlFileContent);
                    if (pathMatcher.find()) {
                        rollbackFiles.add(pathMatcher.group(1).trim());
                    }
                }
            }
        }
        return rollbackFiles;
    }

    // JSON rollback extraction methods
    private static List<String> extractJsonRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findJsonComments(content);
        
        // Extract JSON sqlFile definitions within rollback context
        Matcher rollbackSqlFileMatcher = JSON_ROLLBACKSQLFILE_PATTERN.matcher(content);
        while (rollbackSqlFileMatcher.find()) {
            // This keeps the path only when the "rollback" key that begins the match is outside a
            // comment.
            if (!CommonExtractUtilities.isWithinComment(rollbackSqlFileMatcher.start(), commentRanges)) {
                rollbackFiles.add(rollbackSqlFileMatcher.group(1));
            }
        }
        return rollbackFiles;
    }

    // SQL rollback extraction methods
    private static List<String> extractSqlRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findSqlComments(content);
        
        Matcher rollbackSqlFileMatcher = SQL_ROLLBACKSQLFILE_PATTERN.matcher(content);
        while (rollbackSqlFileMatcher.find()) {
            // This picks whichever quoting alternative matched. For example, --rollbackSqlFile
            // path:'undo.sql' fills only group 3, giving undo.sql.
            if (!CommonExtractUtilities.isWithinComment(rollbackSqlFileMatcher.start(), commentRanges)) {
                // Check which group matched for this pattern
                String path = null;
                if (rollbackSqlFileMatcher.group(2) != null) {
                    path = rollbackSqlFileMatcher.group(2);
                } else if (rollbackSqlFileMatcher.group(3) != null) {
                    path = rollbackSqlFileMatcher.group(3);
                } else if (rollbackSqlFileMatcher.group(4) != null) {
                    path = rollbackSqlFileMatcher.group(4);
                }
                rollbackFiles.add(path);
            }
        }
        return rollbackFiles;
    }

    /**
     * Resolves relative include paths to absolute classpath-relative paths.
     * Handles various relative path patterns and maintains Windows drive letter compatibility.
     */
    public static String resolveIncludePath(String includePath, String currentFilePath) {
        // If the path is already absolute (starts with /) or contains a colon (Windows drive letter),
        // it's already a full classpath path
        if (includePath.startsWith("/") || includePath.contains(":")) {
            // Absolute paths and anything containing a colon come back untouched and are not
            // normalised, so "/a/../b" stays as written.
            return includePath;
        }
        
        // Get the directory path of the current file
        String currentDir = "";
        // currentDir keeps its trailing slash, and a current path without any slash leaves it
        // empty so the include path is normalised alone. Example: "../common/a.xml" included from
        // "db/changelog/main.xml" becomes "db/changelog/../common/a.xml", which normalises to
        // "db/common/a.xml".
        if (currentFilePath.contains("/")) {
            currentDir = currentFilePath.substring(0, currentFilePath.lastIndexOf("/") + 1);
        }
        
        // Combine current directory with the include path to create a full path
        return normalizePath(currentDir + includePath);
    }

    /**
     * Normalizes a path by resolving . and .. segments
     */
    private static String normalizePath(String path) {
        // A null or empty path is returned as given.
        if (path == null || path.isEmpty()) {
            return path;
        }
        
        // Keep track of whether we start with a forward slash
        boolean startsWithSlash = path.startsWith("/");
        
        // Split the path into segments
        String[] segments = path.split("/");
        // Splitting a path with a leading slash yields an empty first segment, and doubled or
        // trailing slashes add more. The loop drops all of them, so "a//b/" becomes "a/b".
        List<String> normalizedSegments = new ArrayList<>();
        
        for (String segment : segments) {
            // A .. removes the previous real segment. With nothing to remove, a relative path
            // keeps the .. so "../../x" survives, while an absolute path drops it, so "/../x"
            // becomes "/x".
            if (segment.equals("..")) {
                // If we have segments and the last one isn't ".." we can remove the last segment
                if (!normalizedSegments.isEmpty() && !"..".equals(normalizedSegments.get(normalizedSegments.size() - 1))) {
                    normalizedSegments.remove(normalizedSegments.size() - 1);
                } else if (!startsWithSlash) {
                    // For paths that don't start with slash, preserve the .. segment
                    normalizedSegments.add("..");
                }
            } else if (!segment.equals(".") && !segment.isEmpty()) {
                // Skip "." and empty segments
                normalizedSegments.add(segment);
            }
        }
        
        // Join the segments back together
        String normalized = String.join("/", normalizedSegments);
        
        // Re-add the leading slash if the original path had one
        if (startsWithSlash) {
            // The leading slash is restored because the empty first segment was discarded in the
            // loop.
            return "/" + normalized;
        }
        
        return normalized;
    }

    private static List<String> extractSqlIncludes(String content) {
        return extractSqlIncludesIncludeAlls(content, SQL_INCLUDE_PATTERN);
    }

    private static List<String> extractSqlIncludeAlls(String content) {
        return extractSqlIncludesIncludeAlls(content, SQL_INCLUDEALL_PATTERN);
    }

    /**
     * Determines if a file path represents a changelog file that should be validated.
     * Filters for supported changelog file extensions.
     */
    public static boolean isChangelogFile(String path) {
        // Null is not a changelog. Otherwise a case-insensitive suffix test decides, so "Main.XML"
        // passes and a path with no extension fails.
        if (path == null) {
            return false;
        }
        
        path = path.toLowerCase();
        return path.endsWith(".xml") || path.endsWith(".sql") ||
               path.endsWith(".yaml") || path.endsWith(".yml") ||
               path.endsWith(".json");
    }

    // Helper methods
    private static List<String> extractXmlIncludesIncludeAlls(String content, Pattern pattern) {
        List<String> includes = new ArrayList<>();
        // The XML and JSON helpers share one shape: collect group 1 from every match whose start
        // is not inside a comment of that format.
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findXmlComments(content);
        
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                includes.add(matcher.group(1));
            }
        }
        return includes;
    }

    private static List<String> extractYamlIncludesIncludeAlls(String content, Pattern pattern, Pattern fileDirectory) {
        List<String> includes = new ArrayList<>();
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findYamlComments(content);
        
        // First pass: capture complete include blocks
        Matcher includeBlockMatcher = pattern.matcher(content);
        // Only the block's start offset is tested against comment ranges, not the file: or path:
        // line inside it.
        while (includeBlockMatcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(includeBlockMatcher.start(), commentRanges)) {
                String blockContent = includeBlockMatcher.group(2);

                // Then find the path within that block
                Matcher pathMatcher = fileDirectory.matcher(blockContent);
                // Only the first file: or path: line in a block is used. Trimming removes the
                // trailing whitespace or carriage return the inner pattern can leave on an
                // unquoted value.
                if (pathMatcher.find()) {
                    includes.add(pathMatcher.group(1).trim());
                }
            }
        }
        return includes;
    }

    private static List<String> extractJsonIncludesIncludeAlls(String content, Pattern pattern) {
        List<String> includes = new ArrayList<>();
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findJsonComments(content);
        
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                includes.add(matcher.group(1));
            }
        }
        return includes;
    }

    private static List<String> extractSqlIncludesIncludeAlls(String content, Pattern pattern) {
        List<String> includes = new ArrayList<>();
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findSqlComments(content);
        
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                // Check which group matched for this pattern
                String path = null;
                // Both SQL patterns place double-quoted, single-quoted and bare values in groups
                // 2, 3 and 4, so the same selection works for include and includeAll. For example,
                // --include file:"my dir/a.sql" fills group 2 and yields my dir/a.sql.
                if (matcher.group(2) != null) {
                    path = matcher.group(2);
                } else if (matcher.group(3) != null) {
                    path = matcher.group(3);
                } else if (matcher.group(4) != null) {
                    path = matcher.group(4);
                }
                includes.add(path);
            }
        }
        return includes;
    }
}
