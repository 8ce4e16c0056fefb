/*
 * Builds a validation result with exactly one error saying a pro change type is not allowed on the
 * current database, naming the changeset id and author, the change type and the database product
 * name.
 */
package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;

public class RefactoringUtils {

    public static ValidationErrors createValidationErrors(Database database, Change change) {
        ChangeSet changeSet = change.getChangeSet();
        // The type name comes from the ChangeFactory singleton's metadata for this change and is
        // shown with a 'pro:' prefix.
        String changeType = Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(change).getName();

        ValidationErrors validationErrors = new ValidationErrors();
        String message = "Changeset ID: " + changeSet.getId() + " Changeset Author: " + changeSet.getAuthor() + "\n";
        message += "Change Type 'pro:" + changeType + "' is not allowed for " + database.getDatabaseProductName() + ".\n";
        message += "You may either remove the changeset from the change log or use the dbms, labels, or context\n";
        message += "attributes on the changeset to control when this changeset should be executed.";
        validationErrors.addError(message);
        return validationErrors;
    }
}
