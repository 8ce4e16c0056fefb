/*
 * Loads every ChangelogRewriter implementation through Liquibase's service locator once, when the
 * singleton is built, and then serves requests by picking the first loaded rewriter that accepts a
 * file. The chosen instance is configured in place with the file, changelog, included path and mod
 * type before it is returned, so the same object is reused and reconfigured on each call.
 */
package com.dradedex.liquibase.ext.changelog;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.SingletonObject;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.LiquibaseException;
import liquibase.servicelocator.ServiceLocator;

public class ChangelogRewriterFactory implements SingletonObject {

    private final List<ChangelogRewriter> rewriters = new ArrayList<>();

    /**
     * Private, so instances are only built through Liquibase's singleton lookup, which keeps the
     * service scan to one pass.
     */
    private ChangelogRewriterFactory() {
        ServiceLocator serviceLocator = Scope.getCurrentScope().getServiceLocator();
        rewriters.addAll(serviceLocator.findInstances(ChangelogRewriter.class));
    }

    /**
     * Order of the list follows the service locator, so when several rewriters support a file the
     * earliest one found wins.
     */
    public ChangelogRewriter createChangelogRewriter(String changelogFile, DatabaseChangeLog databaseChangeLog, String includedPath, ChangelogRewriter.MOD_TYPE modType) throws LiquibaseException {
        for (ChangelogRewriter rewriter : rewriters) {
            if (rewriter.supports(changelogFile)) {
                rewriter.setChangelogFile(changelogFile);
                rewriter.setDatabaseChangelog(databaseChangeLog);
                rewriter.setIncludedPath(includedPath);
                rewriter.setModType(modType);
                return rewriter;
            }
        }
        // No rewriter accepted the file; callers receive null rather than an exception.
        return null;
    }


}
