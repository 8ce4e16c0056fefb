/*
 * Process-wide lazy singleton that picks, for a database, the PrimaryKeyIndexService with the
 * highest non-negative priority among services that support it. The service list is loaded once
 * from the ServiceLocator and cached for the instance's lifetime.
 */
package liquibase.diff.output.changelog;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;

public class PrimaryKeyIndexServiceFactory {

    private static volatile PrimaryKeyIndexServiceFactory instance;
    private volatile List<PrimaryKeyIndexService> cachedServices;

    public static PrimaryKeyIndexServiceFactory getInstance() {
        if (instance == null) {
            synchronized (PrimaryKeyIndexServiceFactory.class) {
                if (instance == null) {
                    instance = new PrimaryKeyIndexServiceFactory();
                }
            }
        }
        return instance;
    }

    /**
     * For example, supporting services with priorities -1, 1 and 5 leave 1 and 5, and the one with
     * 5 is returned. If none remain, an exception names the database class.
     */
    public PrimaryKeyIndexService getService(Database database) {
        return getServices().stream()
                .filter(service -> service.supports(database))
                .filter(service -> {
                    int priority = service.getPriority(database);
                    return priority >= 0;
                })
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElseThrow(() -> new UnexpectedLiquibaseException("No PrimaryKeyIndexService found for database: " + database.getClass().getName()));
    }

    /**
     * Double-checked locking on the volatile field means the ServiceLocator runs only once, even
     * with concurrent callers.
     */
    private List<PrimaryKeyIndexService> getServices() {
        if (cachedServices == null) {
            synchronized (this) {
                if (cachedServices == null) {
                    cachedServices = Scope.getCurrentScope().getServiceLocator().findInstances(PrimaryKeyIndexService.class);
                }
            }
        }
        return cachedServices;
    }
}
