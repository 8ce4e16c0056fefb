/*
 * Extends the host's modify-changesets settings with an end delimiter, a failOnError flag and an
 * optional preconditions block, read from a parsed changelog node or given directly.
 * ProChangeSetService in this document reads these getters to fill in SQL changes and changesets
 * that leave those values unset, so a null here means nothing was given.
 */
package com.dradedex.liquibase.ext.changeset;

import liquibase.Scope;
import liquibase.changelog.ModifyChangeSets;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.precondition.core.PreconditionContainer;
import liquibase.util.BooleanUtil;

import lombok.Getter;

/**
 * ModifyChangeSets class that additionally reads endDelimiter, failOnError and a preConditions child
 * to apply to the changesets provided by a changelog.
 */

public class ProModifyChangeSets extends ModifyChangeSets {
    @Getter
    private String endDelimiter;
    /**
     * Kept as a Boolean so that null marks an absent value; ProChangeSetService copies it onto a
     * changeset only when that changeset's own value is null.
     */
    @Getter
    private final Boolean failOnError;

    @Getter
    private PreconditionContainer preconditions;

    public ProModifyChangeSets(ParsedNode node) throws ParsedNodeException {
        super(node);

        endDelimiter = (String) node.getChildValue(null, "endDelimiter");

        // The value may arrive as a Boolean or as text, such as "true" from XML, which is parsed;
        // any other type, or no value at all, leaves it null.
        Object failOnErrorObj = node.getChildValue(null, "failOnError");
        if(failOnErrorObj instanceof Boolean) {
            Boolean boolVal = (Boolean) failOnErrorObj;
            this.failOnError = boolVal;
        } else if (failOnErrorObj instanceof String stringVal) {
            this.failOnError = BooleanUtil.parseBoolean(stringVal);
        }
        else {
            this.failOnError = null;
        }

        loadPreconditions(node);
    }

    public ProModifyChangeSets(String runWith, String runWithSpool, boolean stripComments) {
        // This form sets failOnError to false rather than null, while endDelimiter and
        // preconditions stay null.
        this(runWith, runWithSpool, stripComments, false);
    }

    public ProModifyChangeSets(String runWith, String runWithSpool, boolean stripComments, boolean failOnError) {
        super(runWith, runWithSpool, stripComments);
        this.failOnError = failOnError;
    }

    public boolean isHandledChild(String childNodeName) {
        // Both spellings of the child name are accepted.
        if ("preConditions".equals(childNodeName) || "preconditions".equals(childNodeName)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first child named preConditions or preconditions is loaded, and the loop returns
     * right after removing it.
     */
    private void loadPreconditions(ParsedNode node) throws ParsedNodeException {
        for (ParsedNode child : node.getChildren()) {
            if (isHandledChild(child.getName())) {
                this.preconditions = new PreconditionContainer();
                this.preconditions.load(child, Scope.getCurrentScope().getResourceAccessor());
                // read here only: the host would also load it as a precondition of the whole changelog
                node.removeChild(null, child.getName());
                return;
            }
        }
    }
}
