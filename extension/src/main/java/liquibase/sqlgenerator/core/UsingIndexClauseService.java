package liquibase.sqlgenerator.core;

import liquibase.database.Database;

/**
 * Writes the index name of a {@code USING INDEX} clause. liquibase-core 4.33.0 does not call it.
 */
public interface UsingIndexClauseService {

    int getPriority(Database database);

    boolean supports(Database database);

    String escapeIndexName(Database database, String catalogName, String schemaName, String indexName);
}
