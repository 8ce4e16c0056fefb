/*
 * Extends the standard SQL parser so that any Throwable from its three parse overloads is caught
 * and turned into a single clause holding the unparsed SQL, letting callers carry on with the raw
 * text. Warnings go to two places through shared static state. The UI message is sent at most once
 * per loaded class, while the log warning is written once per change set, or on every failure when
 * no change set is given.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.util.StandardSqlParser;
import liquibase.util.StringClauses;

import lombok.Getter;
import lombok.Setter;

public class ExceptionSwallowingSqlParser extends StandardSqlParser {
    @Getter @Setter
    private int priority = -1;

    /**
     * Static, so shared by every instance; records the change sets already warned about in the
     * log.
     */
    private static final Set<ChangeSet> changeSetsWithLoggedWarning = new HashSet<>();
    /**
     * Set to true after the first UI warning so that later failures only log.
     */
    private static final AtomicBoolean printedCommentRemovalWarning = new AtomicBoolean(false);

    @Override
    public StringClauses parse(String sqlBlock) {
        try {
            return super.parse(sqlBlock);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, null);
        }
    }

    @Override
    public StringClauses parse(String sqlBlock, boolean preserveWhitespace, boolean preserveComments) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, null);
        }
    }

    @Override
    public StringClauses parse(String sqlBlock, boolean preserveWhitespace, boolean preserveComments, ChangeSet changeSet) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments, changeSet);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, changeSet);
        }
    }

    private StringClauses handleException(Throwable e, String sql, ChangeSet changeSet) {
        String logMsg = null;

        // Without a change set there is nothing to deduplicate on, so the log message is set on
        // every call.
        if (changeSet != null) {
            if (!changeSetsWithLoggedWarning.contains(changeSet)) {
                logMsg = "WARNING: Liquibase was unable to remove comments from " + changeSet + "; policy checks will be run without removing comments.";
                changeSetsWithLoggedWarning.add(changeSet);
            }
        } else {
            logMsg = "WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.";
        }


        if (!printedCommentRemovalWarning.get()) {
            Scope.getCurrentScope().getUI().sendMessage(
                    "WARNING: Liquibase was unable to remove comments from a changeset; policy checks " +
                    "will be run without removing comments."
            );
            printedCommentRemovalWarning.set(true);
        }
        if (logMsg != null) {
            Scope.getCurrentScope().getLog(getClass()).warning(logMsg, e);
        }

        // Fallback result: the original SQL appended as is, so comments remain in what policy
        // checks see.
        StringClauses trimmedSql = new StringClauses();
        trimmedSql.append(sql);

        return trimmedSql;
    }
}
