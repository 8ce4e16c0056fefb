package com.dradedex.liquibase.ext.changelog;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.LiquibaseException;

/**
 * Rewrites the labels or contexts of the changesets in a changelog file's text to the values of the parsed changelog.
 * Implementations are found through the service locator by {@link ChangelogRewriterFactory}.
 */
public interface ChangelogRewriter {

    enum MOD_TYPE { LABELS, CONTEXTS }

    boolean supports(String changelogFile) throws LiquibaseException;

    void setChangelogFile(String changelogFile);

    void setDatabaseChangelog(DatabaseChangeLog databaseChangelog);

    void setIncludedPath(String includedPath);

    void setModType(MOD_TYPE modType);

    /**
     * Returns the changelog text with its labels or contexts rewritten; included files are rewritten in place.
     */
    String handle(String changelogString) throws LiquibaseException;
}
