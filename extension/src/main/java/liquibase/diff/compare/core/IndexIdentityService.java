package liquibase.diff.compare.core;

import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.core.Index;
import liquibase.structure.core.UniqueConstraint;

/**
 * Decides whether two indexes are the same object and whether an index backs a unique constraint, for the index
 * and unique constraint comparators. liquibase-core 4.33.0 does not call it.
 */
public interface IndexIdentityService {

    int getPriority(Database database);

    boolean areSameObjectByColumns(Index index1, Index index2, Database database, DatabaseObjectComparatorChain chain);

    boolean isBackingIndexForUniqueConstraint(Index index, UniqueConstraint uc, Database database);
}
