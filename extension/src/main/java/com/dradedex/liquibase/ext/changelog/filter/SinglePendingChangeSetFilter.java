package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.exception.LiquibaseException;

/**
 * Accepts only the change set of the changelog that matches the given id, author and path; whether it has
 * already run is left to the update visitor, which runs only change sets that are pending.
 */
public class SinglePendingChangeSetFilter implements ChangeSetFilter {
    private final String id;
    private final String author;
    private final String filePath;

    public SinglePendingChangeSetFilter(String id, String author, String filePath, DatabaseChangeLog changelog) throws LiquibaseException {
        if (changelog.getChangeSet(filePath, author, id) == null) {
            throw new LiquibaseException("\nWARNING: The command 'updateOneChangeset' failed because the changeset targeted by '"
                    + id + "::" + author + "::" + filePath + "'\ncannot be located in the changelog. Please check your parameters. No update was performed.");
        }
        this.id = id;
        this.author = author;
        this.filePath = filePath;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        if (id.equalsIgnoreCase(changeSet.getId()) && author.equalsIgnoreCase(changeSet.getAuthor())
                && DatabaseChangeLog.normalizePath(filePath).equalsIgnoreCase(DatabaseChangeLog.normalizePath(changeSet.getFilePath()))) {
            return new ChangeSetFilterResult(true, "Changeset to update is " + changeSet, this.getClass(), getMdcName(), getDisplayName());
        }
        return new ChangeSetFilterResult(false, "Changeset " + changeSet + " is not the one to update", this.getClass(), getMdcName(), getDisplayName());
    }
}
