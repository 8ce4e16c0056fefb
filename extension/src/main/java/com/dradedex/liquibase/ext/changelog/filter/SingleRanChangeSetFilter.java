/*
 * Picks the one ran changeset named by id, author and changelog path so that a rollback accepts
 * only it. The constructor scans the ran changesets for the first full match, ignoring case, and
 * confirms that it exists in the changelog, throwing if it does not. Along the way it logs why
 * each other entry differs and remembers one whose ID matched. isEmpty then tells whether a match
 * was stored, and accepts tests each changeset against the stored values.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.exception.LiquibaseException;
import liquibase.logging.Logger;

public class SingleRanChangeSetFilter implements ChangeSetFilter {
    /**
     * Set only when a match is found, so null means no ran changeset matched.
     */
    private String id;
    private String author;
    private String filePath;
    /**
     * Holds the last ran changeset with the same ID but a different author or path seen before the
     * match, or before the end if none matched.
     */
    private RanChangeSet matchingIdChangeSet = null;
    private ChangeSet changeSet;

    public SingleRanChangeSetFilter(String id, String author, String filePath, List<RanChangeSet> ranChangeSets,
            DatabaseChangeLog changelog) throws LiquibaseException {
        Logger log = Scope.getCurrentScope().getLog(this.getClass());
        for (RanChangeSet ranChangeSet : ranChangeSets) {
            // equalsIgnoreCase is called on the arguments, so they must be non-null, while null
            // values on a ran changeset simply fail to match.
            if (id.equalsIgnoreCase(ranChangeSet.getId()) && author.equalsIgnoreCase(ranChangeSet.getAuthor())
                    && filePath.equalsIgnoreCase(ranChangeSet.getChangeLog())) {
                changeSet = changelog.getChangeSet(filePath, author, id);
                if (changeSet == null) {
                    log.warning("Unable to locate the change for " + id + "::" + author + "::" + filePath);
                    String message = createNotFoundErrorMessage(changelog, id, author, filePath);
                    throw new LiquibaseException(message);
                } else {
                    log.fine("FOUND the change for " + id + "::" + author + "::" + filePath);
                    this.id = id;
                    this.author = author;
                    this.filePath = filePath;
                }
                // Stops at the first full match, so later entries are neither logged nor
                // considered for matchingIdChangeSet.
                break;

            } else {
                if (id.equalsIgnoreCase(ranChangeSet.getId())) {
                    //Remember the ran changeset whose ID matches
                    matchingIdChangeSet = ranChangeSet;
                } else {
                    log.fine("ID '" + id + "' did not match '" + ranChangeSet.getId() + "'");
                }
                // The path is only reported when the author matched, so each entry logs at most
                // one of author and path.
                if (!author.equalsIgnoreCase(ranChangeSet.getAuthor())) {
                    log.fine("Author '" + author + "' did not match '" + ranChangeSet.getAuthor() + "'");
                } else if (!filePath.equalsIgnoreCase(ranChangeSet.getChangeLog())) {
                    log.fine("Path '" + filePath + "' did not match '" + ranChangeSet.getChangeLog() + "'");
                    log.fine(
                            "Path length: " + filePath.length() + " changelog length: " + ranChangeSet.getChangeLog().length());
                }

            }
        }
    }

    public RanChangeSet getMatchingIdChangeSet() {
        return matchingIdChangeSet;
    }

    public ChangeSet getMatchingChangeSet() {
        return changeSet;
    }

    /**
     * True unless the constructor found and resolved a match.
     */
    public boolean isEmpty() {
        if (id == null || author == null || filePath == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks every changeset in the changelog and returns on the first that differs from the target
     * in normalized path, author, ID or DBMS, checked in that order and ignoring case. When
     * changesets come from several files, the first one from another file gives the path reason.
     * Returns an empty string when the changelog is empty or every changeset agrees.
     */
    private String createNotFoundErrorMessage(DatabaseChangeLog changeLog, String id, String author, String path) {
        List<ChangeSet> changeSets = changeLog.getChangeSets();
        String errmsg = "\nThe command 'rollbackOneChangeSet' failed because the changeset targeted by '" + id + "::" + author
                + "::" + path + "'\ncannot be located.  ";
        for (ChangeSet changeSet : changeSets) {
            if (!DatabaseChangeLog.normalizePath(changeSet.getFilePath())
                    .equalsIgnoreCase(DatabaseChangeLog.normalizePath(path))) {
                return errmsg + "The path '" + changeSet.getFilePath()
                        + "' does not resolve to the desired changelog. One solution may be to control the lookup path of\n"
                        + "your changeLogFile by adding it's base directory to the --classpath flag  and removing any relative path information from the --changeLogFile flag.";

            } else if (!changeSet.getAuthor().equalsIgnoreCase(author)) {
                return errmsg + "The changelog author '" + changeSet.getAuthor() + "' does not match the changeset author '"
                        + author + "'";
            } else if (!changeSet.getId().equalsIgnoreCase(id)) {
                return errmsg + "The changelog ID '" + changeSet.getId() + "' does not match the changeset ID '" + id + "'";
            } else if (!changeLog.isDbmsMatch(changeSet.getDbmsSet())) {
                final Object dbmsName = changeLog.getChangeLogParameters().getValue("database.typeName", changeLog);
                return errmsg + "The changelog DBMS: '" + dbmsName.toString() + "'  does not match the changeset DBMS '"
                        + changeSet.getDbmsSet().toString() + "'";
            }
        }
        return "";
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        String changeSetString = changeSet.toString();
        // id is null when the filter is empty, so isEmpty must be false before calling accepts.
        // The path is compared exactly here, unlike the case-insensitive match in the constructor.
        if (id.equalsIgnoreCase(changeSet.getId()) && author.equalsIgnoreCase(changeSet.getAuthor())
                && filePath.equals(changeSet.getFilePath())) {
            return new ChangeSetFilterResult(true, "Changeset to rollback is " + changeSetString, this.getClass(),
                    this.getMdcName(), this.getDisplayName());
        } else {
            return new ChangeSetFilterResult(false, "Changeset " + changeSetString + " will not rollback", this.getClass(),
                    this.getMdcName(), this.getDisplayName());
        }

    }

}
