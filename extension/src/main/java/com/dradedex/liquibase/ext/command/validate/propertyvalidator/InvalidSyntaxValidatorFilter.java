/*
 * Rejects changesets from SQL changelogs when a parsed attribute name has no ':' but contains a
 * character other than a letter, digit or underscore; changesets from any other format pass
 * unchecked. accepts collects the offending names through findInvalidSyntaxTokens and
 * hasInvalidSyntax, then writes one message line per name. For each line, extractSeparator picks
 * the character reported as the wrong separator.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

/**
 * Validator filter that catches invalid property syntax in SQL changelogs.
 * SQL changelogs require the ':' separator for properties and parameters.
 *
 * Example invalid syntax:
 *   key=value  (uses '=' instead of ':')
 *
 * Valid syntax:
 *   key:value
 */
public class InvalidSyntaxValidatorFilter implements ValidatorFilter {

    private static final String INVALID_SYNTAX_MSG = "Invalid syntax found in changeset";
    // SQL format: key:value separator must be ':'
    private static final String INVALID_SYNTAX_ERROR_MSG = "%n\t- '%s': SQL format requires ':' separator, not '%s'. Example: property:value";
    private static final String VALID_SYNTAX_MSG = "All properties use valid syntax";

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {
        // Only SQL changelogs use this syntax
        if (!"sql".equalsIgnoreCase(changeSet.getChangeLogFormat())) {
            // The format comparison ignores case, so "SQL" is checked too, while a null format is
            // not SQL and passes here with an empty message.
            return createResult(true, "",
                "notSqlFormat", "syntax", changeSet);
        }

        List<String> invalidTokens = findInvalidSyntaxTokens(changeSet);
        if (invalidTokens.isEmpty()) {
            return createResult(true, VALID_SYNTAX_MSG,
                "validSyntax", "syntax", changeSet);
        }

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(INVALID_SYNTAX_MSG);

        for (String token : invalidTokens) {
            String separator = extractSeparator(token);
            errorMessage.append(String.format(INVALID_SYNTAX_ERROR_MSG, token, separator));
        }

        return createResult(false, errorMessage.toString(),
            "invalidSyntax", "syntax", changeSet);
    }

    private List<String> findInvalidSyntaxTokens(RawChangeSet changeSet) {
        List<String> invalidTokens = new ArrayList<>();

        // Without this check the loop below would fail when no names were parsed; the empty list
        // that is returned leads to acceptance.
        if (changeSet.getAllParsedAttributeNames() == null) {
            return invalidTokens;
        }

        for (String attributeName : changeSet.getAllParsedAttributeNames()) {
            if (hasInvalidSyntax(attributeName)) {
                invalidTokens.add(attributeName);
            }
        }

        return invalidTokens;
    }

    private boolean hasInvalidSyntax(String token) {
        // Blank or null names are never reported.
        if (token == null || token.trim().isEmpty()) {
            return false;
        }

        // If token contains ':', it's valid
        if (token.contains(":")) {
            return false;
        }

        // A name such as key=value is flagged for its '=', while user_id or name2 pass; a space
        // also makes a name invalid.
        for (char c : token.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return true;
            }
        }

        return false;
    }

    private String extractSeparator(String token) {
        if (token == null || token.isEmpty()) {
            return "?";
        }
        // The first character that is not a letter, digit, underscore or whitespace wins, so for
        // "key = value" the spaces are skipped and '=' is reported.
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && !Character.isWhitespace(c)) {
                return String.valueOf(c);
            }
        }
        // Only whitespace is left to report here, so "my key" reports a space, and "?" covers a
        // name made only of letters, digits and underscores.
        return token.chars().filter(Character::isWhitespace).mapToObj(c -> String.valueOf((char) c)).findFirst().orElse("?");
    }
}
