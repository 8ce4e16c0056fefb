/*
 * Supplies index identity rules that apply only with a valid Pro license, at priority 2 then and
 * -1 otherwise.
 */
package com.dradedex.liquibase.ext.diff.compare;

import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.IndexIdentityService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Index;
import liquibase.structure.core.UniqueConstraint;

public class ProIndexIdentityService implements IndexIdentityService {
    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) return -1;

        return 2;
    }

    @Override
    public boolean areSameObjectByColumns(Index index1, Index index2, Database database, DatabaseObjectComparatorChain chain) {
        // Never treats two indexes as the same because of their columns, whatever those columns
        // are.
        return false;
    }

    @Override
    public boolean isBackingIndexForUniqueConstraint(Index index, UniqueConstraint uc, Database database) {

        // An index backs a unique constraint only when both names are non-null and equal ignoring
        // case.
        if (index.getName() != null && uc.getName() != null && index.getName().equalsIgnoreCase(uc.getName())) {
            return true;
        }
        return false;
    }
}
