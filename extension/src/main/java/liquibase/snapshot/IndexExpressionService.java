package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Rewrites an index's expression column as read from the database, found through
 * {@link IndexExpressionServiceFactory}.
 */
public interface IndexExpressionService {

    int getPriority(Database database);

    boolean supports(Database database);

    String processExpression(String expression, Database database);
}
