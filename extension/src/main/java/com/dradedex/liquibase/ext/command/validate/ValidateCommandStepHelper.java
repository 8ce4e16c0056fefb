/*
 * Turns a flat list of validation results into one report grouped by changeset.
 * groupErrorsByChangeset buckets results under an author:id:filePath key, and formatGroupedErrors
 * then walks those buckets, writing a header per group through buildChangeSetHeader and one line
 * per result. Changeset details come only from ValidatorFilter.Result instances, read through
 * changeSetOf; any other result falls into the shared "unknown" group.
 */
package com.dradedex.liquibase.ext.command.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.command.validate.propertyvalidator.ValidatorFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

public class ValidateCommandStepHelper {

    /**
     * Groups validation errors by changeset.
     * Uses the "unknown" key for errors without changeset information.
     */
    public static Map<String, List<ChangeSetFilterResult>> groupErrorsByChangeset(List<ChangeSetFilterResult> validationErrors) {
        // LinkedHashMap keeps groups in the order their first error appeared, so the report
        // follows input order.
        Map<String, List<ChangeSetFilterResult>> changeSetValidationErrors = new LinkedHashMap<>();
        
        for (ChangeSetFilterResult result : validationErrors) {
            String changeSetKey;
            RawChangeSet changeSet;
            
            // Results with no changeset, whether not a ValidatorFilter.Result or one returning
            // null, all share the single "unknown" bucket.
            if ((changeSet = changeSetOf(result)) != null) {
                String filePath = changeSet.getFilePath() != null ? changeSet.getFilePath() : "unknown";
                // Example: author "dev", id "7", path "db/a.xml" gives key "dev:7:db/a.xml"; a
                // null path gives "dev:7:unknown".
                changeSetKey = changeSet.getAuthor() + ":" + changeSet.getId() + ":" + filePath;
            } else {
                changeSetKey = "unknown";
            }
            
            // A repeated key appends to the existing list, so errors from the same changeset are
            // merged into one group.
            if (!changeSetValidationErrors.containsKey(changeSetKey)) {
                changeSetValidationErrors.put(changeSetKey, new ArrayList<>());
            }
            changeSetValidationErrors.get(changeSetKey).add(result);
        }
        
        return changeSetValidationErrors;
    }

    /**
     * Formats grouped validation errors into a readable error message.
     */
    public static String formatGroupedErrors(Map<String, List<ChangeSetFilterResult>> changeSetValidationErrors) {
        StringBuilder errorMessage = new StringBuilder("Validate analysis has identified the following validation errors:\n\n");

        for (Map.Entry<String, List<ChangeSetFilterResult>> entry : changeSetValidationErrors.entrySet()) {
            String changeSetKey = entry.getKey();
            List<ChangeSetFilterResult> errors = entry.getValue();
            
            // The header is derived from the group's first error only.
            String changeSetHeader = buildChangeSetHeader(changeSetKey, errors);
            errorMessage.append(changeSetHeader);
            
            for (ChangeSetFilterResult error : errors) {
                String displayName = error.getDisplayName();
                String message = error.getMessage();
                // Each error becomes an indented bullet; a null display name or message prints as
                // "null" through String.format.
                errorMessage.append(String.format("  - %s: %s\n", displayName, message));
            }
            // Blank line separates one changeset group from the next.
            errorMessage.append("\n");
        }

        return errorMessage.toString();
    }

    /**
     * Builds the header line for a changeset in the formatted error message.
     */
    public static String buildChangeSetHeader(String changeSetKey, List<ChangeSetFilterResult> errors) {
        // Format: "Changeset 'author:id' at filePath:line" or "Missing Resource:" for missing resource errors
        if (errors.isEmpty()) {
            // groupErrorsByChangeset never creates an empty list, so this case covers maps built
            // elsewhere; the raw key is shown.
            return String.format("Changeset '%s':\n", changeSetKey);
        }
        
        RawChangeSet changeSet;
        // Only the first error in the group decides which header form is used.
        if ((changeSet = changeSetOf(errors.get(0))) != null) {
            // Check if this is a missing resource error (no author/id, but has display name indicating missing resource)
            if ("unknown".equals(changeSet.getAuthor()) && "unknown".equals(changeSet.getId()) && 
                    ("include/includeAll".equals(errors.get(0).getDisplayName()) || 
                     "rollbackSqlFile".equals(errors.get(0).getDisplayName()))) {
                // Chosen when author and id are both "unknown" and the first error comes from an
                // include/includeAll or rollbackSqlFile check; no author:id is shown then.
                return "Missing Resource:\n";
            }
            // Use startLineNumber from changeSet if available
            String displayKey = changeSet.getAuthor() + ":" + changeSet.getId();
            if (changeSet.getFilePath() != null && !changeSet.getFilePath().isEmpty() && changeSet.getStartLineNumber() > 0) {
                return String.format("Changeset '%s' at %s:%d:\n", displayKey, changeSet.getFilePath(), changeSet.getStartLineNumber());
            } else {
                return String.format("Changeset '%s':\n", displayKey);
            }
        }
        
        // Reached when the first error carries no changeset, as in the "unknown" group.
        return String.format("Changeset '%s':\n", changeSetKey);
    }

    // 4.33.0's ChangeSetFilterResult holds no changeset; the validator filters' results do
    private static RawChangeSet changeSetOf(ChangeSetFilterResult result) {
        // instanceof is false for a null result, so null input returns null instead of throwing.
        return result instanceof ValidatorFilter.Result ? ((ValidatorFilter.Result) result).getChangeSet() : null;
    }
}
