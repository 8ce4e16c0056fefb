package com.dradedex.liquibase.ext.command.validate.contentextractor;

import com.dradedex.liquibase.ext.command.validate.ProRawChangeSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import liquibase.Scope;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;
import liquibase.validate.RawChangeSet;

/**
 * Base class for extracting changeset content and metadata from different changelog formats.
 */
public abstract class ChangeSetContentExtractor {

    /** Attribute names accepted on a changeset. */
    protected static final Set<String> VALID_CHANGESET_ATTRIBUTES = new HashSet<>(Arrays.asList(
            "author", "id", "context", "labels", "dbms", "runWith",
            "runOnChange", "runAlways", "failOnValidationError", "failOnError",
            "onValidationFail", "created", "runOrder",
            "ignore", "logicalFilePath", "objectQuotingStrategy",
            "runInCurrentTransaction", "runInTransaction",
            "endDelimiter", "splitStatements", "stripComments", "comment", "contextFilter", "runWithSpoolFile"));

    /**
     * Extract changesets from the changelog content.
     *
     * Parameters:
     * changeLogPath The path to the changelog file.
     * changeLogFormat The format of the changelog (xml, json, yaml, sql).
     * sql The changelog content.
     *
     * Returns:
     * List of RawChangeSet objects extracted from the changelog.
     */
    public abstract List<RawChangeSet> extractChangeSets(String changeLogPath, String changeLogFormat, String sql);

    /**
     * Finds attribute names that are not valid Liquibase changeset attributes.
     * Names starting with "_" are accepted in JSON changelogs.
     */
    public static List<String> findInvalidAttributeNames(Set<String> attributeNames, String changeLogFormat) {
        List<String> invalidNames = new ArrayList<>();

        for (String attributeName : attributeNames) {
            if (attributeName != null
                    && !VALID_CHANGESET_ATTRIBUTES.contains(attributeName)
                    && (!attributeName.startsWith("_") || !"json".equalsIgnoreCase(changeLogFormat))) {
                invalidNames.add(attributeName);
            }
        }

        return invalidNames;
    }

    /**
     * Calculates the line number for a given character position in the content.
     */
    protected int getLineNumber(String content, int position) {
        if (position < 0 || position > content.length()) {
            return 0;
        }
        int lineNumber = 1;
        for (int i = 0; i < position; i++) {
            if (content.charAt(i) == '\n') {
                lineNumber++;
            }
        }
        return lineNumber;
    }

    /**
     * Removes quotes from a string value.
     */
    protected String removeQuotes(String value) {
        if (value == null || value.length() < 2) {
            return value;
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
            (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Checks if a given attribute name represents a comma-separated value attribute.
     */
    protected boolean isCommaSeparatedAttribute(String attributeName) {
        return "dbms".equalsIgnoreCase(attributeName) ||
                "labels".equalsIgnoreCase(attributeName) ||
                "context".equalsIgnoreCase(attributeName) ||
                "contexts".equalsIgnoreCase(attributeName);
    }

    /**
     * Checks if any comma-separated runWith option is "sqlplus" (case-insensitive).
     */
    protected boolean isSqlPlusRunWith(String runWith) {
        if (runWith == null) {
            return false;
        }
        String[] options = runWith.split(",");
        for (String option : options) {
            if ("sqlplus".equalsIgnoreCase(option.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upgrades a RawChangeSet to a ProRawChangeSet by copying its parsed fields.
     */
    protected ProRawChangeSet upgradeToProRawChangeSet(RawChangeSet raw) {
        ProRawChangeSet pro = new ProRawChangeSet(raw.getAuthor(), raw.getId(), raw.getFilePath(), raw.getStartLineNumber());
        pro.setLabels(raw.getLabels());
        pro.setContext(raw.getContext());
        pro.setDbms(raw.getDbms());
        pro.setRunWith(raw.getRunWith());
        pro.setLogicalFilePath(raw.getLogicalFilePath());
        pro.setPreconditions(raw.getPreconditions());
        pro.setQuotingStrategy(raw.getQuotingStrategy());
        pro.setOnValidationFail(raw.getOnValidationFail());
        pro.setChangeLogFormat(raw.getChangeLogFormat());
        pro.setAllParsedAttributeNames(raw.getAllParsedAttributeNames());
        return pro;
    }

    /**
     * Appends SQL text to the changeset builder.
     */
    protected void appendSql(StringBuilder builder, String sqlText) {
        if (sqlText == null) {
            return;
        }
        String normalized = sqlText.trim();
        if (normalized.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(normalized);
    }

    /**
     * Reads SQL content from a file path resolved relative to the containing changelog file,
     * with a fallback to the raw path as declared in the changelog.
     */
    protected String readSqlFile(String sqlFilePath, String changelogPath) {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        if (resourceAccessor == null) {
            return null;
        }

        for (String candidatePath : buildCandidatePaths(sqlFilePath, changelogPath)) {
            try {
                Resource resource = resourceAccessor.get(candidatePath);
                if (resource == null || !resource.exists()) {
                    continue;
                }
                try (InputStream inputStream = resource.openInputStream()) {
                    return StreamUtil.readStreamAsString(inputStream);
                }
            } catch (IOException e) {
                Scope.getCurrentScope().getLog(getClass())
                        .fine("Could not read sqlFile '" + candidatePath + "': " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Builds a list of candidate paths to search for the sqlFilePath,
     * prioritizing resolution relative to the containing changelog file.
     */
    private String[] buildCandidatePaths(String sqlFilePath, String changelogPath) {
        String changelogDir = "";
        int lastSlash = changelogPath.lastIndexOf('/');
        if (lastSlash >= 0) {
            changelogDir = changelogPath.substring(0, lastSlash + 1);
        }

        String relativePath = changelogDir + sqlFilePath;

        if (relativePath.equals(sqlFilePath)) {
            return new String[]{sqlFilePath};
        }

        return new String[]{relativePath, sqlFilePath};
    }

    /**
     * Cleans a comma-separated value by trimming spaces around each token and dropping empty tokens.
     */
    protected String cleanCommaSeparatedValue(String value) {
        if (value == null || !value.contains(",")) {
            return value == null ? null : value.trim();
        }
        String[] tokens = value.split(",");
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            String trimmed = tokens[i].trim();
            if (!trimmed.isEmpty()) {
                if (cleaned.length() > 0) {
                    cleaned.append(",");
                }
                cleaned.append(trimmed);
            }
        }
        return cleaned.toString();
    }
}
