package com.dradedex.liquibase.ext.changelog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.ContextExpression;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.IncludeAllFilter;
import liquibase.exception.LiquibaseException;
import liquibase.exception.SetupException;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;

/**
 * Base of the changelog rewriters: the settings handed on by {@link ChangelogRewriterFactory}, the lookup of a
 * changeset in the parsed changelog, and the rewriting of included changelog files in place.
 */
public abstract class AbstractChangelogRewriter implements ChangelogRewriter {

    private static final Pattern INCLUDE_FILE_PATTERN =
        Pattern.compile("\"?include\"?\\s*:[^}]*?\"?file\"?\\s*:\\s*[\"']?([^\"'\\s,}]+)", Pattern.DOTALL);
    private static final Pattern INCLUDE_ALL_PATH_PATTERN =
        Pattern.compile("\"?includeAll\"?\\s*:[^}]*?\"?path\"?\\s*:\\s*[\"']?([^\"'\\s,}]+)", Pattern.DOTALL);

    protected String changelogFile;
    protected DatabaseChangeLog databaseChangelog;
    protected String includedPath;
    protected MOD_TYPE modType;

    @Override
    public void setChangelogFile(String changelogFile) {
        this.changelogFile = changelogFile;
    }

    @Override
    public void setDatabaseChangelog(DatabaseChangeLog databaseChangelog) {
        this.databaseChangelog = databaseChangelog;
    }

    @Override
    public void setIncludedPath(String includedPath) {
        this.includedPath = includedPath;
    }

    @Override
    public void setModType(MOD_TYPE modType) {
        this.modType = modType;
    }

    protected static class KeyValuePair {
        public final String key;
        public final String value;

        KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Key and value of a "key: value" line split at ':', without list dash, quotes and trailing comma.
     */
    protected KeyValuePair parseKeyValuePair(String[] keyValue) {
        String key = unquote(keyValue[0].trim().replaceFirst("^-\\s*", ""));
        String value = keyValue.length > 1 ? unquote(keyValue[1].trim().replaceFirst(",$", "").trim()) : "";
        return new KeyValuePair(key, value);
    }

    private static String unquote(String value) {
        return value.replaceAll("^[\"']|[\"']$", "");
    }

    protected ChangeSet getChangeSet(String author, String id) {
        return databaseChangelog.getChangeSet(determinePath(null), author, id);
    }

    /**
     * The contexts of a changeset as written to a file, or null when it has none.
     */
    protected String createContextStringForFile(ChangeSet changeSet) {
        ContextExpression contexts = changeSet == null ? null : changeSet.getContextFilter();
        if (contexts == null || contexts.isEmpty()) {
            return null;
        }
        return contexts.getOriginalString() != null ? contexts.getOriginalString() : contexts.toString();
    }

    protected String getPath(DatabaseChangeLog databaseChangeLog) {
        return databaseChangeLog.getFilePath();
    }

    /**
     * The path under which the changesets of the file being rewritten are held in the parsed changelog.
     */
    protected String determinePath(String changelogString) {
        return includedPath != null ? includedPath : getPath(databaseChangelog);
    }

    protected String getFirstGroupValue(String value, Pattern pattern) {
        Matcher matcher = pattern.matcher(value);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Rewrites the files named by the include and includeAll entries of the changelog text.
     */
    protected void handleIncludes(String changelogString) throws SetupException {
        Matcher includeMatcher = INCLUDE_FILE_PATTERN.matcher(changelogString);
        while (includeMatcher.find()) {
            handleIncludedFile(includeMatcher.group(1));
        }
        Matcher includeAllMatcher = INCLUDE_ALL_PATH_PATTERN.matcher(changelogString);
        while (includeAllMatcher.find()) {
            String path = includeAllMatcher.group(1);
            SortedSet<Resource> resources = databaseChangelog.findResources(path, false, null, false, null,
                Scope.getCurrentScope().getResourceAccessor(), 1, Integer.MAX_VALUE);
            handleFoundResources(path, false, resources);
        }
    }

    protected void handleFoundResources(String includeAllPath, boolean errorIfMissingOrEmpty, SortedSet<Resource> resources)
        throws SetupException {
        if (resources.isEmpty() && errorIfMissingOrEmpty) {
            throw new SetupException("Could not find directory or directory was empty for includeAll '" + includeAllPath + "'");
        }
        for (Resource resource : resources) {
            handleIncludedFile(resource.getPath());
        }
    }

    /**
     * Rewrites an included changelog file in place with a new rewriter of its format. The path is taken from the
     * search path, else beside the file being rewritten.
     */
    protected void handleIncludedFile(String includePath) throws SetupException {
        try {
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
            Resource resource = resourceAccessor.get(includePath);
            if (!resource.exists() && changelogFile != null) {
                resource = resourceAccessor.get(changelogFile).resolveSibling(includePath);
            }
            if (!resource.exists()) {
                throw new SetupException("Included changelog '" + includePath + "' not found");
            }
            // new instances: the factory's shared ones still hold the settings of the file being rewritten
            for (ChangelogRewriter rewriter : Scope.getCurrentScope().getServiceLocator().findInstances(ChangelogRewriter.class)) {
                if (rewriter.supports(resource.getPath())) {
                    rewriter.setChangelogFile(resource.getPath());
                    rewriter.setDatabaseChangelog(databaseChangelog);
                    rewriter.setIncludedPath(resource.getPath());
                    rewriter.setModType(modType);
                    String original;
                    try (InputStream in = resource.openInputStream()) {
                        original = StreamUtil.readStreamAsString(in);
                    }
                    String rewritten = rewriter.handle(original);
                    if (!rewritten.equals(original)) {
                        try (OutputStream out = resource.openOutputStream(new OpenOptions())) {
                            out.write(rewritten.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    return;
                }
            }
        } catch (IOException | LiquibaseException e) {
            throw new SetupException(e);
        }
    }

    protected IncludeAllFilter getIncludeAllFilter(String resourceFilterDef) throws SetupException {
        if (resourceFilterDef == null) {
            return null;
        }
        try {
            return (IncludeAllFilter) Class.forName(resourceFilterDef).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SetupException(e);
        }
    }

    protected Comparator<String> getResourceComparator(String resourceComparatorDef) {
        return databaseChangelog.determineResourceComparator(resourceComparatorDef);
    }
}
