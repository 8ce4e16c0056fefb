package com.dradedex.liquibase.ext.changeset;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.ObjectQuotingStrategy;

/**
 * The change set that {@link ProChangeSetService} creates: it carries the global SQL settings, so that its SQL
 * changes which set no end delimiter or strip comments of their own take the global ones.
 */
public class ProChangeSet extends ChangeSet {

    public ProChangeSet(DatabaseChangeLog databaseChangeLog) {
        super(databaseChangeLog);
    }

    public ProChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange, String filePath,
                        String contextList, String dbmsList, String runWith, String runWithSpoolFile,
                        boolean runInTransaction, ObjectQuotingStrategy quotingStrategy, DatabaseChangeLog databaseChangeLog) {
        super(id, author, alwaysRun, runOnChange, filePath, contextList, dbmsList, runWith, runWithSpoolFile,
                runInTransaction, quotingStrategy, databaseChangeLog);
    }

    public String getEndDelimiter() {
        return LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getCurrentValue();
    }

    public Boolean isStripComments() {
        return LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue();
    }
}
