package com.dradedex.liquibase.ext.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Analyzer for determining if SQL content requires SqlPlus slash terminators.
 * <p>
 * SqlPlus requires "/" as an alternate terminator for:
 * - PL/SQL blocks (BEGIN...END, DECLARE...END)
 * - Stored procedures, functions, packages, triggers
 * - Multi-statement compound statements
 * - CREATE statements for stored objects
 * </p>
 * <p>
 * This analyzer examines the content of the SQL file to determine whether
 * a slash terminator should be recommended.
 * </p>
 */
public final class SqlPlusContentAnalyzer {

  // Patterns for detecting PL/SQL constructs that require slash terminators
  private static final Pattern CREATE_STORED_OBJECT_PATTERN = Pattern.compile(
      "(?i)(?:^|;)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?" +
          "(?:PROCEDURE|FUNCTION|PACKAGE(?:\\s+BODY)?|TRIGGER)\\b",
      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
  );

  private static final Pattern ANONYMOUS_BLOCK_PATTERN = Pattern.compile(
      "(?i)^\\s*(?:DECLARE|BEGIN)\\b",
      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
  );

  private static final Pattern BEGIN_END_BLOCK_PATTERN = Pattern.compile(
      "(?i)\\bBEGIN\\b.*\\bEND\\s*;?\\s*$",
      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL
  );

  private static final Pattern TYPE_DEFINITION_PATTERN = Pattern.compile(
      "(?i)(?:^|;)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?TYPE\\b",
      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
  );

  private static final Pattern SLASH_TERMINATOR_PATTERN = Pattern.compile(
      "(?m)^\\s*/\\$?\\s*$"
  );

  private static final Pattern COMMENT_PATTERNS = Pattern.compile(
      "(?s)/\\*.*?\\*/|--.*?(?=\\n|$)",
      Pattern.MULTILINE | Pattern.DOTALL
  );

  private SqlPlusContentAnalyzer() {
    throw new UnsupportedOperationException("Utility class");
  }

  /**
   * Represents the type of fix suggested for slash terminator issues.
   */
  public enum FixType {
    /**
     * Add a slash terminator when PL/SQL block detected without slash.
     */
    APPEND_SLASH,

    /**
     * Remove semicolon when DDL has both ';' and '/'.
     */
    REMOVE_SEMICOLON,

    /**
     * No fix needed or applicable.
     */
    NONE
  }

  /**
   * Result of SQL content analysis for slash terminator requirements.
   */
  public static class SlashAnalysisResult {
    private final boolean hasSlashIssues;
    private final String detectedConstructs;
    private final String recommendationReason;
    private final boolean isAutoCorrectable;
    private final FixType fixType;

    public SlashAnalysisResult(boolean hasSlashIssues, String detectedConstructs, String recommendationReason) {
      this(hasSlashIssues, detectedConstructs, recommendationReason, false, FixType.NONE);
    }

    public SlashAnalysisResult(boolean hasSlashIssues, String detectedConstructs, String recommendationReason, boolean isAutoCorrectable) {
      this(hasSlashIssues, detectedConstructs, recommendationReason, isAutoCorrectable, FixType.NONE);
    }

    public SlashAnalysisResult(boolean hasSlashIssues, String detectedConstructs, String recommendationReason, boolean isAutoCorrectable, FixType fixType) {
      this.hasSlashIssues = hasSlashIssues;
      this.detectedConstructs = detectedConstructs;
      this.recommendationReason = recommendationReason;
      this.isAutoCorrectable = isAutoCorrectable;
      this.fixType = fixType;
    }

    public boolean hasSlashIssues() {
      return hasSlashIssues;
    }

    public String getDetectedConstructs() {
      return detectedConstructs;
    }

    public String getRecommendationReason() {
      return recommendationReason;
    }

    /**
     * True if this issue can be automatically corrected (e.g., SQL ending with ';/').
     */
    public boolean isAutoCorrectable() {
      return isAutoCorrectable;
    }

    /**
     * Returns the type of fix applicable to this issue.
     *
     * @return FixType indicating which correction to apply
     */
    public FixType getFixType() {
      return fixType;
    }

    /**
     * True only for issues that cannot be auto-corrected.
     */
    public boolean hasGenuineSlashIssues() {
      return hasSlashIssues && !isAutoCorrectable;
    }

    @Override
    public String toString() {
      return String.format("SlashAnalysisResult{hasIssues=%s, constructs='%s', reason='%s', autoCorrectable=%s, fixType=%s}",
          hasSlashIssues, detectedConstructs, recommendationReason, isAutoCorrectable, fixType);
    }
  }

  /**
   * Analyzes SQL content to determine slash terminator requirements.
   *
   * @param sql The SQL content from a changeSet
   * @return SlashAnalysisResult containing the analysis results
   */
  public static SlashAnalysisResult analyzeSqlContent(String sql) {
    if (sql == null) {
      throw new IllegalArgumentException("SQL content cannot be null");
    }

    try {
      // Detect auto-correctable issue (SQL ends with ;/ but not DDL/DML)
      boolean isAutoCorrectable = isAutoCorrectableSlashIssue(sql);

      // Check if '/' is already present in the SQL as a valid standalone terminator
      boolean hasSlashTerminator = SLASH_TERMINATOR_PATTERN.matcher(sql).find();

      // Remove SQL comments before analysis to avoid false positives
      String analyzedSql = stripSqlComments(sql);

      if (StringUtils.isBlank(analyzedSql)) {
        return new SlashAnalysisResult(false, null, null);
      }

      // Check for problematic ; + / combination (genuine issue)
      boolean hasSemicolonAndSlash = false;

      List<String> detectedConstructs = new ArrayList<>();
      String recommendationReason = null;
      boolean foundCreateStoredObject = false;

      // Check for CREATE statements for stored objects
      Matcher createStoredMatcher = CREATE_STORED_OBJECT_PATTERN.matcher(analyzedSql);
      if (createStoredMatcher.find()) {
        detectedConstructs.add("CREATE stored object (PROCEDURE/FUNCTION/PACKAGE/TRIGGER)");
        recommendationReason = "SqlPlus requires '/' terminator after CREATE statements for stored objects";
        foundCreateStoredObject = true;
      }

      // Check for anonymous PL/SQL blocks
      Matcher anonymousMatcher = ANONYMOUS_BLOCK_PATTERN.matcher(analyzedSql);
      if (anonymousMatcher.find()) {
        // Don't report anonymous block separately if we already have a CREATE statement
        // unless the SQL contains a standalone anonymous block
        if (!foundCreateStoredObject || isStandaloneAnonymousBlock(analyzedSql)) {
          detectedConstructs.add("Anonymous PL/SQL block (BEGIN/DECLARE)");
          if (recommendationReason == null) {
            recommendationReason = "SqlPlus requires '/' terminator after anonymous PL/SQL blocks";
          }
        }
      }

      // Check for TYPE definitions
      Matcher typeMatcher = TYPE_DEFINITION_PATTERN.matcher(analyzedSql);
      if (typeMatcher.find()) {
        detectedConstructs.add("TYPE definition");
        if (recommendationReason == null) {
          recommendationReason = "SqlPlus requires '/' terminator after TYPE definitions";
        }
      }

      // Check for compound statements (BEGIN...END blocks)
      // Only if we didn't already analyze as anonymous block
      if (!detectedConstructs.stream().anyMatch(s -> s.contains("Anonymous PL/SQL block"))) {
        Matcher beginEndMatcher = BEGIN_END_BLOCK_PATTERN.matcher(analyzedSql);
        if (beginEndMatcher.find() && isCompoundStatement(analyzedSql)) {
          detectedConstructs.add("Compound BEGIN...END block");
          if (recommendationReason == null) {
            recommendationReason = "SqlPlus may require '/' terminator for compound statements";
          }
        }
      }

      // Check for DDL/DML with BOTH semicolon AND slash (potential issue)
      if (hasSlashTerminator && detectedConstructs.isEmpty() && isDdlDmlWithDoubleTerminators(analyzedSql)) {
        hasSemicolonAndSlash = true;
        detectedConstructs.add("DDL with both semicolon and slash");
        recommendationReason = "DDL statements with both ';' and '/' may execute twice in SqlPlus";
      }

      // Determine fix type and hasSlashIssues flag
      boolean hasSlashIssues = false;
      FixType fixType = FixType.NONE;

      // Priority 1: PL/SQL blocks missing slash (APPEND_SLASH)
      if (!detectedConstructs.isEmpty() && !hasSlashTerminator && !hasSemicolonAndSlash) {
        hasSlashIssues = true;
        fixType = FixType.APPEND_SLASH;
      }
      // Priority 2: DDL with both ; and / (REMOVE_SEMICOLON)
      if (hasSemicolonAndSlash) {
        hasSlashIssues = true;
        fixType = FixType.REMOVE_SEMICOLON;
      }

      return new SlashAnalysisResult(hasSlashIssues,
          detectedConstructs.isEmpty() ? null : String.join(", ", detectedConstructs),
          recommendationReason,
          isAutoCorrectable,
          fixType);
    } catch (Exception e) {
      // If analysis fails, return error result
      return new SlashAnalysisResult(false, null, "Analysis error: " + e.getMessage());
    }
  }

  /**
   * Generates helpful advice based on the analysis result.
   *
   * @param result The analysis result
   * @return Advice message with solutions and examples
   */
  public static String generateSlashAdvice(SlashAnalysisResult result) {
    if (result == null) {
      throw new IllegalArgumentException("Analysis result cannot be null");
    }

    if (!result.hasSlashIssues()) {
      return "No slash terminator issues detected.";
    }

    StringBuilder advice = new StringBuilder();
    advice.append("Detected: ").append(result.getDetectedConstructs());

    if (result.getRecommendationReason() != null) {
      advice.append("\n\nReason: ").append(result.getRecommendationReason());
    }

    // Check for DDL with both semicolon and slash
    if (result.getDetectedConstructs() != null &&
        result.getDetectedConstructs().contains("DDL with both semicolon and slash")) {
      advice.append("\n\nSolution: Remove the semicolon and use only '/' as the statement terminator.");
      advice.append("\nExample:\n");
      advice.append("CREATE TABLE my_table (\n  id NUMBER,\n  name VARCHAR2(100)\n)\n/");
    } else {
      // PL/SQL block missing slash
      advice.append("\n\nSolution: Add '/' on a new line after your PL/SQL block.");
      advice.append("\nExample:\n");
      advice.append("CREATE PROCEDURE my_proc AS\nBEGIN\n  NULL;\nEND;\n/");
    }

    return advice.toString();
  }

  /**
   * Determines if the given SQL content requires a slash terminator in SqlPlus.
   *
   * @param sql The SQL content from a changeSet
   * @return true if slash terminator issues are detected, false otherwise
   */
  public static boolean requiresSlashTerminator(String sql) {
    if (sql == null) {
      return false;
    }

    try {
      SlashAnalysisResult result = analyzeSqlContent(sql);
      return result.hasSlashIssues();
    } catch (Exception e) {
      // If analysis fails, default to false
      return false;
    }
  }

  /**
   * Strips SQL comments using Liquibase's built-in comment stripping,
   * with fallback to regex-based stripping.
   *
   * @param sql The SQL content to strip comments from
   * @return SQL content with comments removed
   */
  private static String stripSqlComments(String sql) {
    try {
      // Try Liquibase's approach first - use null for database since we don't have one here
      return StringUtil.stripComments(sql, null);
    } catch (Exception e) {
      // If Liquibase stripping fails, fall back to regex-based approach
      return COMMENT_PATTERNS.matcher(sql).replaceAll("");
    }
  }

  /**
   * Checks if SQL contains a standalone anonymous PL/SQL block
   * (DECLARE or BEGIN at the start of the SQL or right after a '/' terminator line).
   *
   * @param sql The SQL content
   * @return true if SQL contains a standalone anonymous block
   */
  private static boolean isStandaloneAnonymousBlock(String sql) {
    // Look for DECLARE or BEGIN at the start of the SQL or after a '/' terminator line
    Pattern startPattern = Pattern.compile("(?i)(?:\\A|^\\s*/\\s*$)\\s*(?:DECLARE|BEGIN)\\b", Pattern.MULTILINE);
    return startPattern.matcher(sql).find();
  }

  /**
   * Determines if SQL ends with ;/ but is not DDL/DML with both terminators.
   * Examples: END;/, BEGIN;/
   *
   * @param sql The SQL content to check
   * @return true if this is an auto-correctable slash issue
   */
  private static boolean isAutoCorrectableSlashIssue(String sql) {
    if (sql == null) {
      return false;
    }

    String trimmed = sql.trim();

    // Check if ends with ;/
    if (!trimmed.endsWith(";/")) {
      return false;
    }

    // Exclude DDL/DML that uses both ; and /
    if (isDdlDmlWithDoubleTerminators(sql)) {
      return false;
    }

    return true;
  }

  /**
   * Determines if SQL is DDL/DML that contains both ; and / terminators.
   * Examples: CREATE TABLE...;/ , INSERT...;/, UPDATE...;/
   *
   * @param sql The SQL content to check
   * @return true if this is DDL/DML with double terminators
   */
  private static boolean isDdlDmlWithDoubleTerminators(String sql) {
    if (sql == null || !sql.contains(";")) {
      return false;
    }

    String upperSql = sql.toUpperCase().trim();

    // Check for DDL/DML patterns
    boolean isDdlDml = upperSql.startsWith("CREATE TABLE") ||
        upperSql.startsWith("CREATE INDEX") ||
        upperSql.startsWith("CREATE VIEW") ||
        upperSql.startsWith("CREATE SEQUENCE") ||
        upperSql.startsWith("DROP TABLE") ||
        upperSql.startsWith("DROP INDEX") ||
        upperSql.startsWith("DROP VIEW") ||
        upperSql.startsWith("DROP SEQUENCE") ||
        upperSql.startsWith("ALTER TABLE") ||
        upperSql.startsWith("ALTER INDEX") ||
        upperSql.startsWith("INSERT") ||
        upperSql.startsWith("UPDATE") ||
        upperSql.startsWith("DELETE") ||
        upperSql.startsWith("SELECT") ||
        upperSql.startsWith("MERGE") ||
        upperSql.startsWith("TRUNCATE") ||
        upperSql.startsWith("GRANT") ||
        upperSql.startsWith("REVOKE") ||
        upperSql.startsWith("COMMENT");

    if (!isDdlDml) {
      return false;
    }

    // Has both ; and /
    return sql.contains(";") && sql.contains("/");
  }

  /**
   * Determines if the given PL/SQL is a compound statement that typically
   * requires a slash terminator in SqlPlus.
   *
   * @param sql The PL/SQL content
   * @return true if it appears to be a compound statement
   */
  private static boolean isCompoundStatement(String sql) {
    // A simple heuristic: look for BEGIN...END with more than one statement
    String upperSql = sql.toUpperCase();

    // Match the first BEGIN keyword and the first END (with trailing semicolon)
    Pattern beginPattern = Pattern.compile("\\bBEGIN\\b");
    Pattern endPattern = Pattern.compile("\\bEND\\s*;");

    Matcher beginMatcher = beginPattern.matcher(upperSql);
    Matcher endMatcher = endPattern.matcher(upperSql);

    if (beginMatcher.find() && endMatcher.find(beginMatcher.end())) {
      // Found BEGIN...END structure
      String blockContent = upperSql.substring(beginMatcher.start(), endMatcher.end());

      // Count semicolons within the block, including the final END;
      long semicolonCount = blockContent.chars()
          .filter(ch -> ch == ';')
          .count();

      // More than one semicolon suggests a compound statement
      if (semicolonCount > 1) {
        return true;
      }

      // Check for DECLARE...BEGIN...END structure
      if (blockContent.contains("DECLARE") || blockContent.contains("EXCEPTION") ||
          blockContent.indexOf("BEGIN", "BEGIN".length()) >= 0) {
        return true;
      }

      return false;
    }

    return false;
  }
}
