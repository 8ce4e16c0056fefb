package com.dradedex.liquibase.ext.license;

import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;
import liquibase.license.pro.LicenseTier;

/**
 * A change that is only valid with a valid licence.
 */
public abstract class LicenseValidationChange extends AbstractChange {

    public static ValidationErrors checkForValidLicense(LicenseTier tier, Change change) {
        ValidationErrors errors = new ValidationErrors(change);
        if (!LicenseServiceUtils.isProLicenseValid()) {
            String name = Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(change).getName();
            errors.addError("Change type '" + name + "' requires a valid " + tier + " license key.");
        }
        return errors;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = checkForValidLicense(LicenseTier.PRO, this);
        if (errors.hasErrors()) {
            return errors;
        }
        return super.validate(database);
    }
}
