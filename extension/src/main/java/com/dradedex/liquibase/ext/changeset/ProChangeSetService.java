package com.dradedex.liquibase.ext.changeset;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.ModifyChangeSets;
import liquibase.changeset.StandardChangeSetService;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;

/*
 * This class is used for changing how changesets are run. Uses values from ModifyChangeSets to pick up any configured endDelimiters
 * and applies those delimiters to changes before they are run.
 */
public class ProChangeSetService extends StandardChangeSetService {

    private boolean endDelimiterWarningIssued;
    private boolean stripCommentsWarningIssued;

    public ProChangeSetService() {
    }

    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 101;
        } else {
            return -1;
        }
    }

    @Override
    public ChangeSet createChangeSet(DatabaseChangeLog changeLog) {
        return new ProChangeSet(changeLog);
    }

    @Override
    public ChangeSet createChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange,
                                     String filePath, String contextList, String dbmsList, DatabaseChangeLog
                                             databaseChangeLog) {
        return createChangeSet(id, author, alwaysRun, runOnChange, filePath, contextList, dbmsList, null, null, true,
                ObjectQuotingStrategy.LEGACY, databaseChangeLog);
    }

    @Override
    public ChangeSet createChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange, String filePath,
                                     String contextList, String dbmsList, String runWith, String runWithSpoolFile,
                                     boolean runInTransaction, ObjectQuotingStrategy quotingStrategy, DatabaseChangeLog databaseChangeLog) {
        return new ProChangeSet(id, author, alwaysRun, runOnChange, DatabaseChangeLog.normalizePath(filePath),
                contextList, dbmsList, runWith, runWithSpoolFile,
                runInTransaction, quotingStrategy, databaseChangeLog);
    }

    @Override
    public ModifyChangeSets createModifyChangeSets(ParsedNode node) throws ParsedNodeException {
        return new ProModifyChangeSets(node);
    }

    @Override
    public ModifyChangeSets createModifyChangeSets(String runWith, String runWithSpool, boolean stripComments) {
        return new ProModifyChangeSets(runWith, runWithSpool, stripComments);
    }

    @Override
    public void modifyChangeSets(ChangeSet changeSet, ModifyChangeSets modifyChangeSets) {
        if (changeSet == null) return;

        super.modifyChangeSets(changeSet, modifyChangeSets);

        changeSet.getChanges().stream()
                .filter(AbstractSQLChange.class::isInstance)
                .forEach(change -> setAttributeForChange((ProModifyChangeSets) modifyChangeSets, (AbstractSQLChange) change));

        changeSet.getRollback().getChanges().stream()
                .filter(AbstractSQLChange.class::isInstance)
                .forEach(change -> setAttributeForChange((ProModifyChangeSets) modifyChangeSets, (AbstractSQLChange) change));

        if (changeSet.getFailOnError() == null) {
            changeSet.setFailOnError(((ProModifyChangeSets) modifyChangeSets).getFailOnError());
        }

        if (changeSet.getPreconditions() == null) {
            changeSet.setPreconditions(((ProModifyChangeSets) modifyChangeSets).getPreconditions());
        }
    }

    private void setAttributeForChange(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        setEndDelimiterForChange(modifyChangeSets, change);
        setStripCommentsForChange(change);
    }

    private void setEndDelimiterForChange(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        String endDelimiter = handleGlobalEndDelimiter(change.getEndDelimiter());
        if (endDelimiter == null) {
            endDelimiter = determineEndDelimiter(modifyChangeSets, change);
        }
        change.setEndDelimiter(endDelimiter);
    }

    private void setStripCommentsForChange(AbstractSQLChange change) {
        Boolean isStripComments = handleGlobalStripComments(change.isStripComments());
        if (isStripComments == null) {
            isStripComments = determineStripComments(change);
        }
        change.setStripComments(isStripComments);
    }

    /**
     * <p>Identify the end delimiter for the given {@link ChangeSet}.</p>
     *
     * @param changeSet for which the end delimiter specification is desired
     * @return end delimiter specification for the given {@link ChangeSet} if one exists, otherwise null
     * @see com.dradedex.liquibase.ext.config.LiquibaseProConfiguration#GLOBAL_END_DELIMITER
     */
    @Override
    public String getEndDelimiter(ChangeSet changeSet) {
        if (null == changeSet) {
            return LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getCurrentValue();
        } else {
            return ((ProChangeSet) changeSet).getEndDelimiter();
        }
    }

    /**
     * <p>If the Liquibase Pro global configuration {@link LiquibaseProConfiguration#GLOBAL_END_DELIMITER_PRIORITIZED}
     * is set to true, then this method will return the {@link LiquibaseProConfiguration#GLOBAL_END_DELIMITER} value.
     * Otherwise, there has been no override specified.</p>
     *
     * @param endDelimiter to potentially be overridden
     * @return the global end delimiter according to {@link #handleGlobalEndDelimiter(String)}
     */
    @Override
    public String getOverrideDelimiter(String endDelimiter) {
        return handleGlobalEndDelimiter(endDelimiter);
    }

    /**
     * <p>If the Liquibase Pro global configuration {@link LiquibaseProConfiguration#GLOBAL_STRIP_COMMENTS_PRIORITIZED}
     * is set to true, then this method will return the {@link LiquibaseProConfiguration#GLOBAL_STRIP_COMMENTS} value.
     * Otherwise, there has been no override specified.</p>
     *
     * @param stripComments to potentially be overridden
     * @return the global strip comments value according to {@link #handleGlobalStripComments(Boolean)}
     */
    @Override
    public Boolean getOverrideStripComments(boolean stripComments) {
        return handleGlobalStripComments(stripComments);
    }

    /**
     * <p>Identify the strip comments value for the given {@link ChangeSet}.</p>
     *
     * <p>Note that, since the {@link ProModifyChangeSets} <code>stripComments</code> field defaults to false,
     * it is impossible to tell whether that field represents a value that has been explicitly set to false,
     * or has been defaulted to false since no value was specified. Due to this fact, the {@link ChangeSet}'s
     * <code>stripComments</code> field is the only value used to determine what the default should be.</p>
     *
     * @param changeSet for which the default strip comments value is desired
     * @return the value of the given {@link ChangeSet}'s <code>stripComments</code> field
     */
    @Override
    public Boolean getStripComments(ChangeSet changeSet) {
        if (null == changeSet) {
            return LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue();
        } else {
            return ((ProChangeSet) changeSet).isStripComments();
        }
    }

    private String handleGlobalEndDelimiter(String endDelimiter) {
        if (Boolean.TRUE.equals(LiquibaseProConfiguration.GLOBAL_END_DELIMITER_PRIORITIZED.getCurrentValue())) {
            String globalEndDelimiter = LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getCurrentValue();
            if ((null == globalEndDelimiter) && !endDelimiterWarningIssued) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("The '--pro-global-end-delimiter-prioritization' property is set to use the global end delimiter to override local end delimiter setting, but no global end delimiter is set. No prioritization action occurred.");
                endDelimiterWarningIssued = true;
            }
            endDelimiter = (globalEndDelimiter != null) ? globalEndDelimiter : endDelimiter;
        }
        return endDelimiter;
    }

    private Boolean handleGlobalStripComments(Boolean stripComments) {
        if (Boolean.TRUE.equals(LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS_PRIORITIZED.getCurrentValue())) {
            Boolean globalStripComments = LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue();
            if ((null == globalStripComments) && !stripCommentsWarningIssued) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("The '--strip-comments-prioritized' property is set to use the global strip comments setting to override local strip comments setting, but no global strip comments setting is set. No prioritization action occurred.");
                        stripCommentsWarningIssued = true;
            }
            stripComments = (globalStripComments != null) ? globalStripComments : stripComments;
        }
        return stripComments;
    }

    /**
     * <p>Determine the end delimiter for the given {@link AbstractSQLChange}.</p>
     *
     * @param modifyChangeSets supplying the fallback end delimiter
     * @param change for which the end delimiter needs to be determined
     * @return the end delimiter for the given {@link AbstractSQLChange}
     */
    private static String determineEndDelimiter(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        // the change's own endDelimiter wins; otherwise fall back to the one from modifyChangeSets
        String endDelimiter = change.getEndDelimiter();
        if (null == endDelimiter) {
            endDelimiter = modifyChangeSets.getEndDelimiter();
        }
        return endDelimiter;
    }

    /**
     * <p>Determine the strip comments value for the given {@link AbstractSQLChange}.</p>
     *
     * @param change for which the strip comments value needs to be determined
     * @return the strip comments value for the given {@link AbstractSQLChange}
     */
    private static Boolean determineStripComments(AbstractSQLChange change) {
        // the change should use the stripComments from modifyChangeSets, if present, otherwise it should fall back to the
        // changeSet, if present. HOWEVER, since the modifyChangeSets stripComments always defaults to false, at this point
        // we can't tell if the user explicitly set the stripComments to false or if it defaulted to false. So we are going to
        // go with what the Change or Changeset defaulted to and just use that.
        return change.isStripComments();
    }
}
