package com.dradedex.liquibase.ext.command;

import java.util.Date;

import liquibase.changelog.ChangeSet;
import liquibase.database.ObjectQuotingStrategy;

/**
 * Tag rows: an empty change set whose id ("liquibasetagcommand-" + time), author and file path
 * ("liquibasetagcommand") mark a row of the changelog table that only carries a tag.
 */
public class ProTagCommandStep {

    public static final String TAG_COMMAND_ID = "liquibasetagcommand";

    private ProTagCommandStep() {
    }

    public static ChangeSet getEmptyTagChangeSet() {
        return new ChangeSet(TAG_COMMAND_ID + "-" + new Date().getTime(), TAG_COMMAND_ID, false, false, TAG_COMMAND_ID,
                null, null, null, null, true, ObjectQuotingStrategy.LEGACY, null);
    }
}
