package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

/**
 * A check of a changeset as read from the changelog's text.
 */
public interface ValidatorFilter {

    ChangeSetFilterResult accepts(RawChangeSet changeSet);

    default ChangeSetFilterResult createResult(boolean accepted, String message, String mdcName, String displayName,
                                               RawChangeSet changeSet) {
        return new Result(accepted, message, mdcName, displayName, changeSet);
    }

    /**
     * A filter result that keeps the changeset it was made for.
     */
    class Result extends ChangeSetFilterResult {
        private final RawChangeSet changeSet;

        public Result(boolean accepted, String message, String mdcName, String displayName, RawChangeSet changeSet) {
            super(accepted, message, null, mdcName, displayName);
            this.changeSet = changeSet;
        }

        public RawChangeSet getChangeSet() {
            return changeSet;
        }
    }
}
