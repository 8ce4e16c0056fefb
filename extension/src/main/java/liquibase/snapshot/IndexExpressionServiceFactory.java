package liquibase.snapshot;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;

/**
 * Finds the {@link IndexExpressionService} for a database: the supporting service of highest priority, else one
 * that leaves the expression as it is.
 */
public class IndexExpressionServiceFactory {

    private static final IndexExpressionServiceFactory INSTANCE = new IndexExpressionServiceFactory();

    private static final IndexExpressionService UNCHANGED = new IndexExpressionService() {
        @Override
        public int getPriority(Database database) {
            return 0;
        }

        @Override
        public boolean supports(Database database) {
            return true;
        }

        @Override
        public String processExpression(String expression, Database database) {
            return expression;
        }
    };

    private volatile List<IndexExpressionService> services;

    public static IndexExpressionServiceFactory getInstance() {
        return INSTANCE;
    }

    public IndexExpressionService getService(Database database) {
        if (services == null) {
            services = Scope.getCurrentScope().getServiceLocator().findInstances(IndexExpressionService.class);
        }
        return services.stream()
                .filter(service -> service.supports(database) && service.getPriority(database) >= 0)
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElse(UNCHANGED);
    }
}
