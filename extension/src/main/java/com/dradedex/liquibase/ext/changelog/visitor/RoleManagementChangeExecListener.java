package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.config.RoleSwitchingConfiguration;
import com.dradedex.liquibase.ext.util.RoleSwitchingUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.core.PreconditionContainer;

import lombok.EqualsAndHashCode;

/**
 * Change exec listener that manages role switching for changesets.
 * 
 * The role is restored by changesExecuted(), which ran() calls after the change set's last change, before
 * the DATABASECHANGELOG update, and after a rollback by rollbackExecuted(), which rolledBack() calls (after the
 * DATABASECHANGELOG delete). The ran() and rolledBack() methods for the change set clean up the cache.
 */
@EqualsAndHashCode
public class RoleManagementChangeExecListener implements ChangeExecListener {
    
    // Store the original role before switching (for each change set)
    @EqualsAndHashCode.Exclude
    private final Map<String, String> originalRoles = new ConcurrentHashMap<>();
    
    @Override
    public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, 
                       Database database, ChangeSet.RunStatus runStatus) {
        if (!RoleSwitchingConfiguration.isRoleSwitchingEnabled()) {
            return;
        }
        
        String targetRole = getTargetRole(changeSet);
        if (targetRole == null) {
            return;
        }
        
        if (!RoleSwitchingUtil.supportsRoleSwitching(database)) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Database " + database.getShortName() + " does not support role switching. " +
                "Ignoring runAsRole='" + targetRole + "' for changeset " + changeSet
            );
            return;
        }
        
        String changeSetKey = getChangeSetKey(changeSet);
        
        // Check if we've already switched for this changeset and have the original role cached
        if (originalRoles.containsKey(changeSetKey)) {
            // Role was already switched (cached from a previous call), but might have been changed
            // Ensure we're using the correct role
            try {
                RoleSwitchingUtil.setRole(database, targetRole);
                Scope.getCurrentScope().getLog(getClass()).info(
                    "Switched to role '" + targetRole + "' for changeset " + changeSet + 
                    " (using cached original role: " + originalRoles.get(changeSetKey) + ")"
                );
            } catch (DatabaseException e) {
                handleRoleSwitchFailure(changeSet, targetRole, e);
            }
            return;
        }
        
        try {
            // For first-time execution of changeset: get current role once and cache it
            String currentRole = RoleSwitchingUtil.getCurrentRole(database);
            originalRoles.put(changeSetKey, currentRole != null ? currentRole : "");
            
            // Switch to target role
            RoleSwitchingUtil.setRole(database, targetRole);
            
            Scope.getCurrentScope().getLog(getClass()).info(
                "Switched to role '" + targetRole + "' for changeset " + changeSet + 
                " (original role: " + currentRole + ")"
            );
        } catch (DatabaseException e) {
            handleRoleSwitchFailure(changeSet, targetRole, e);
        }
    }
    
    public void changesExecuted(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
                               Database database, ChangeSet.ExecType execType) {
        // After changes execute successfully, restore the original role
        // This is called BEFORE the changeset is added to DATABASECHANGELOG
        // ensuring both changes and DBCL update use the same role
        restoreOriginalRole(changeSet, database, "successful execution (before DBCL update)", false);
    }
    
    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, 
                   Database database, ChangeSet.ExecType execType) {
        // Remove the cached original role after role has been restored
        originalRoles.remove(getChangeSetKey(changeSet));
    }
    
    @Override
    public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, 
                         Database database, Exception exception) {
        // Restore original role even if the changeset failed
        restoreOriginalRole(changeSet, database, "failed execution", false);
    }
    
    @Override
    public void willRollback(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, 
                            Database database) {
        // Switch to the changeset's role for rollback (same logic as willRun)
        willRun(changeSet, databaseChangeLog, database, ChangeSet.RunStatus.NOT_RAN);
    }
    
    public void rollbackExecuted(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog,
                                Database database) {
        // After rollback changes execute successfully, restore the original role
        // Called by rolledBack(), after the changeset is removed from DATABASECHANGELOG
        // Don't remove from cache here - rolledBack() removes it
        restoreOriginalRole(changeSet, database, "rollback", false);
    }
    
    @Override
    public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, 
                          Database database) {
        rollbackExecuted(changeSet, databaseChangeLog, database);
        // Remove the cached original role after rollback completes and DBCL delete is done
        // (Similar to ran(), which removes the cache after changeset is marked as run)
        originalRoles.remove(getChangeSetKey(changeSet));
    }
    
    @Override
    public void rollbackFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, 
                              Database database, Exception exception) {
        // Restore original role even if the rollback failed
        restoreOriginalRole(changeSet, database, "failed rollback", true);
    }
    
    @Override
    public void preconditionFailed(PreconditionFailedException error, PreconditionContainer.FailOption onFail) {
        // No role switching needed for preconditions
    }
    
    @Override
    public void preconditionErrored(PreconditionErrorException error, PreconditionContainer.ErrorOption onError) {
        // No role switching needed for preconditions
    }
    
    @Override
    public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
        // Role was already switched in willRun(changeSet, ...), nothing to do here
    }
    
    @Override
    public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
        // Called for each change within the changeset: after the last one, before the DBCL update, restore the role
        List<Change> changes = changeSet.getChanges();
        if (!changes.isEmpty() && change == changes.get(changes.size() - 1)) {
            changesExecuted(changeSet, changeLog, database, ChangeSet.ExecType.EXECUTED);
        }
    }
    
    /**
     * Helper method to restore the original role after changeset execution or rollback.
     * Shared by changesExecuted(), runFailed(), rollbackExecuted() and rollbackFailed().
     * 
     * @param changeSet the changeset being processed
     * @param database the database
     * @param context description of the restoration context (e.g., "successful execution")
     * @param removeFromCache whether to remove the role from the cache instead of only reading it
     */
    private void restoreOriginalRole(ChangeSet changeSet, Database database, String context, boolean removeFromCache) {
        if (!RoleSwitchingConfiguration.isRoleSwitchingEnabled()) {
            return;
        }
        
        String targetRole = getTargetRole(changeSet);
        if (targetRole == null) {
            return;
        }
        
        final String changeSetKey = getChangeSetKey(changeSet);
        final String originalRole = removeFromCache ? originalRoles.remove(changeSetKey) : originalRoles.get(changeSetKey);
        
        if (originalRole == null) {
            return;
        }
        
        try {
            if (originalRole.isEmpty()) {
                RoleSwitchingUtil.resetRole(database);
            } else {
                RoleSwitchingUtil.setRole(database, originalRole);
            }
            
            Scope.getCurrentScope().getLog(getClass()).info(
                "Restored role to '" + originalRole + "' after " + context + " of changeset " + changeSet
            );
        } catch (DatabaseException e) {
            // Log error but don't fail - role restoration is best effort
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Failed to restore original role '" + originalRole + "' after " + context + 
                " of changeset " + changeSet + ": " + e.getMessage(),
                e
            );
        }
    }
    
    /**
     * Gets the target role for a changeset.
     * 
     * @param changeSet the changeset
     * @return the role to switch to, or null if no role switching needed
     */
    private String getTargetRole(ChangeSet changeSet) {
        return (String) changeSet.getAttribute("runAsRole");
    }
    
    /**
     * Generates a unique key for a changeset.
     */
    private String getChangeSetKey(ChangeSet changeSet) {
        return changeSet.getFilePath() + "::" + changeSet.getId() + "::" + changeSet.getAuthor();
    }
    
    /**
     * Handles role switch failures based on configuration.
     */
    private void handleRoleSwitchFailure(ChangeSet changeSet, String targetRole, DatabaseException e) {
        String message = "Failed to switch to role '" + targetRole + "' for changeset " + 
                        changeSet + ": " + e.getMessage();
        
        if (RoleSwitchingConfiguration.shouldHaltOnFailure()) {
            throw new RuntimeException(message, e);
        } else if ("WARN".equals(RoleSwitchingConfiguration.getOnFailureMode())) {
            Scope.getCurrentScope().getLog(getClass()).warning(message, e);
        }
        // Otherwise, just continue without switching
    }
}
