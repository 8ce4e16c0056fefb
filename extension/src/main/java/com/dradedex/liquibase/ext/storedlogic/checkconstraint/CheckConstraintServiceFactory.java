/*
 * Chooses which CheckConstraintService handles a database. The services are discovered once
 * through Liquibase's service locator and then cached. getService keeps only those with a
 * non-negative priority for the database and returns the highest one, or null when none apply.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.SingletonObject;
import liquibase.database.Database;

public class CheckConstraintServiceFactory implements SingletonObject {
    private volatile List<CheckConstraintService> cachedServices;

    CheckConstraintServiceFactory() {
    }

    public CheckConstraintService getService(Database database) {
        return getServices().stream()
                .filter(svc -> svc.getPriority(database) >= 0)
                .max(Comparator.comparingInt(svc -> svc.getPriority(database)))
                .orElse(null);
    }

    private List<CheckConstraintService> getServices() {
        // Double-checked locking on a volatile field: the unsynchronized read serves the cached
        // list, only the first callers contend for the lock, and the second null check inside it
        // makes the locator run once.
        if (this.cachedServices != null) {
            return this.cachedServices;
        }
        synchronized (this) {
            if (this.cachedServices == null) {
                this.cachedServices = Scope.getCurrentScope().getServiceLocator()
                        .findInstances(CheckConstraintService.class);
            }
            return this.cachedServices;
        }
    }
}
