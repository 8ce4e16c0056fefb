/*
 * Base for path handlers that need a valid Pro license; getPriority is final and wraps the
 * subclass's internalGetPriority.
 */
package com.dradedex.liquibase.ext.resource;

import liquibase.license.LicenseServiceUtils;
import liquibase.resource.AbstractPathHandler;

public abstract class ProAbstractPathHandler extends AbstractPathHandler {

    @Override
    public final int getPriority(String root) {
        int priority;
        // The license is checked only when a subclass claims the root, so roots it does not claim
        // are never affected.
        if ((priority = internalGetPriority(root)) != PRIORITY_NOT_APPLICABLE && !LicenseServiceUtils.isProLicenseValid()) {
            throw new IllegalArgumentException(getUnlicensedExceptionMessage());
        }
        return priority;
    }

    protected abstract int internalGetPriority(String root);

    protected abstract String getUnlicensedExceptionMessage();
}
