package liquibase.diff.output.changelog;

import liquibase.database.Database;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

/**
 * Primary key handling for the missing index and primary key change generators, found through
 * {@link PrimaryKeyIndexServiceFactory}. liquibase-core 4.33.0 does not call it.
 */
public interface PrimaryKeyIndexService {

    int getPriority(Database database);

    boolean supports(Database database);

    boolean shouldSkipMissingIndex(Index index, Database referenceDatabase);

    String buildPrimaryKeyColumnNames(PrimaryKey pk, Database referenceDatabase);
}
