package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Rewrites a virtual column's expression as read from the database. liquibase-core 4.33.0 does not call it.
 */
public interface VirtualColumnExpressionService {

    int getPriority(Database database);

    boolean supports(Database database);

    String processExpression(String expression, Database database);
}
