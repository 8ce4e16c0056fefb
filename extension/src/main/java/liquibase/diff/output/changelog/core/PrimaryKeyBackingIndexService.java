package liquibase.diff.output.changelog.core;

import java.util.List;

import liquibase.database.Database;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

/**
 * Which indexes a primary key's change output suppresses, and whether its backing index's clustering can be
 * trusted. liquibase-core 4.33.0 does not call it.
 */
public interface PrimaryKeyBackingIndexService {

    int getPriority(Database database);

    List<Index> getAdditionalIndexesToSuppress(PrimaryKey pk);

    boolean isBackingIndexClusteredReliable(PrimaryKey pk);
}
