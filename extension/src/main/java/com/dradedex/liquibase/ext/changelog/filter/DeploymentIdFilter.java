/*
 * Selects the changesets deployed under one deployment ID so that a rollback accepts only those.
 * The constructor does all the work. It matches ran changesets by deployment ID and resolves each
 * one against the changelog. It then sorts them into those to roll back and those with no rollback
 * block plus a change the database cannot roll back. accepts checks membership by the changeset's
 * toString form, and a ran changeset missing from the changelog stops construction with an
 * exception.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.command.RollbackOneUpdateCommandStep;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;

public class DeploymentIdFilter implements ChangeSetFilter {
    private String commandName;
    /**
     * Keyed by ChangeSet.toString in the order of the ran changesets, so two changesets with the
     * same string share one entry.
     */
    private Map<String,ChangeSet> deployedChangeSets = new LinkedHashMap<>();
    /**
     * Holds the changesets excluded from rollback; callers read them through
     * getNoInverseChangeSets.
     */
    private Map<String,ChangeSet> noInverseChangeSets = new LinkedHashMap<>();

    public DeploymentIdFilter(String deploymentId, Database database, List<RanChangeSet> ranChangeSets, DatabaseChangeLog changelog, String commandName) throws LiquibaseException {
        this.commandName = commandName;
        for (RanChangeSet ranChangeSet : ranChangeSets) {

            if(ranChangeSet.getDeploymentId() != null) {
                // Skips ran changesets that RollbackOneUpdateCommandStep.matchesTagChange matches
                // for this database.
                if (ranChangeSet.getDeploymentId().equals(deploymentId) && !RollbackOneUpdateCommandStep.matchesTagChange(ranChangeSet, database)) {

                    boolean allInversesFound = true;
                    ChangeSet changeSet = changelog.getChangeSet(ranChangeSet.getChangeLog(), ranChangeSet.getAuthor(), ranChangeSet.getId());
                    if (changeSet == null) {
                        String notFoundErrorMessage = createNotFoundErrorMessage(changelog, ranChangeSet.getId(), ranChangeSet.getAuthor(), ranChangeSet.getChangeLog());
                        Scope.getCurrentScope().getLog(getClass()).warning(notFoundErrorMessage);
                        throw new LiquibaseException(notFoundErrorMessage);
                    } else {
                        // Changes are checked for rollback support only when the changeset has no
                        // explicit rollback changes. The first change that cannot roll back puts
                        // the changeset in noInverseChangeSets and ends the check.
                        if(changeSet.getRollback().getChanges().size() == 0) {
                            for(Change change : changeSet.getChanges()) {
                                if(!change.supportsRollback(database)) {
                                    noInverseChangeSets.put(changeSet.toString(), changeSet);
                                    allInversesFound = false;
                                    break;
                                }
                            }
                        }
                    }

                    if(allInversesFound) {
                        deployedChangeSets.put(changeSet.toString(), changeSet);
                    }
                }
            }
        }
    }

    /**
     * Explains the failed lookup by comparing the target with each changelog changeset whose ID
     * matches ignoring case. The first one that differs in path, author, exact ID case or DBMS,
     * checked in that order, gives the reason. Example: target ID Abc beside a changeset abc with
     * the same path and author yields the ID mismatch text.
     */
    private String createNotFoundErrorMessage(DatabaseChangeLog changeLog, String id, String author, String path) {
        List<ChangeSet> changeSets = changeLog.getChangeSets();
        String errmsg = "\nWARNING: The command '" +commandName +"' failed because the changeset targeted by '" + id + "::" + author +"::"+ path + "'\ncannot be located.  ";
        for (ChangeSet changeSet : changeSets) {
            if (!changeSet.getId().equalsIgnoreCase(id)) {
                continue;
            }
            if (!DatabaseChangeLog.normalizePath(changeSet.getFilePath()).equalsIgnoreCase(DatabaseChangeLog.normalizePath(path))) {
                return errmsg +"The path '" + changeSet.getFilePath() + "' does not resolve to the desired changelog. One solution may be to control the lookup path of\n" +
                        "your changeLogFile by adding it's base directory to the --classpath flag and removing any relative path information from the --changeLogFile flag.";

            } else if (!changeSet.getAuthor().equalsIgnoreCase(author)) {
                return errmsg + "The changelog author '" + changeSet.getAuthor() + "' does not match the changeset author '" + author + "'";
            } else if (!changeSet.getId().equals(id)) {
                return errmsg + "The changelog ID '" + changeSet.getId() + "' does not match the changeset ID '" + id + "'";
            } else if (!changeLog.isDbmsMatch(changeSet.getDbmsSet())) {
                final Object dbmsName = changeLog.getChangeLogParameters().getValue("database.typeName", changeLog);
                return errmsg + "The changelog DBMS: '" + dbmsName.toString() + "'  does not match the changeset DBMS '" + changeSet.getDbmsSet().toString() + "'";
            }
        }
        // Reached when no candidate differed on any of those checks.
        if (changeSets.isEmpty()) {
            errmsg += "There are no changesets associated with this changelog";
        } else {
            errmsg += "No changeset in the changelog has the ID '" + id + "'";
        }
        return errmsg;
    }

    public Map<String,ChangeSet> getNoInverseChangeSets() {
        return noInverseChangeSets;
    }

    /**
     * Counts only changesets that will be rolled back; entries in noInverseChangeSets do not make
     * the filter non-empty.
     */
    public boolean isEmpty() {
        return deployedChangeSets.isEmpty();
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        String changeSetString = changeSet.toString();
        if (deployedChangeSets.containsKey(changeSetString)) {
            return new ChangeSetFilterResult(true, "Changeset to rollback is " + changeSetString, this
                    .getClass(), this.getMdcName(), this.getDisplayName());
        } else {
            return new ChangeSetFilterResult(false, "Changeset " + changeSetString + " will not rollback", this.getClass(), this.getMdcName(), this.getDisplayName());
        }

    }

}
