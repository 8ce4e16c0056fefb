/*
 * Checks a raw changeset's parsed attribute names against the rules for its changelog format, and
 * accepts the changeset unless some names are rejected. The names come from the changeset,
 * ChangeSetContentExtractor.findInvalidAttributeNames does the check, and each outcome goes
 * through createResult with the key "attributeNames" and its own reason code.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import com.dradedex.liquibase.ext.command.validate.contentextractor.ChangeSetContentExtractor;

import java.util.List;
import java.util.Set;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

/**
 * Filter that detects invalid attribute names in a changeset,
 * based on the format of its changelog.
 */
public class InvalidParameterNamesValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {
        Set<String> attributeNames = changeSet.getAllParsedAttributeNames();

        // A null or empty set is accepted before the extractor is called, so the extractor is
        // never given an empty set from here.
        if (attributeNames == null || attributeNames.isEmpty()) {
            return createResult(true, "No attribute to validate",
                "noAttributes", "attributeNames", changeSet);
        }

        List<String> invalidNames = ChangeSetContentExtractor.findInvalidAttributeNames(
            attributeNames, changeSet.getChangeLogFormat());

        if (invalidNames.isEmpty()) {
            return createResult(true, "All attribute names are valid",
                "validAttributeNames", "attributeNames", changeSet);
        }

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Invalid attribute name(s) found in changeset");

        // Each rejected name adds its own tab-indented line, so two bad names give the header plus
        // two lines.
        for (String invalidName : invalidNames) {
            errorMessage.append("\n\t- '")
                .append(invalidName)
                .append("' is not a valid changeset attribute. Learn more: https://docs.liquibase.com/community/user-guide-5-0/what-are-attributes");
        }

        return createResult(false, errorMessage.toString(),
            "invalidAttributeNames", "attributeNames", changeSet);
    }
}
