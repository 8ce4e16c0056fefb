package liquibase.snapshot.jvm;

import java.util.Map;

import liquibase.database.Database;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.Index;

/**
 * Fills a snapshot's index from its metadata rows: attributes, included and expression columns.
 * liquibase-core 4.33.0 does not call it.
 */
public interface IndexEnrichmentService {

    int getPriority(Database database);

    void enrichIndex(Index index, CachedRow indexInfo, Database database);

    /** @return true when the column was taken as an included (non-key) column */
    boolean handleIncludedColumn(Index index, String columnName, CachedRow indexInfo, Database database);

    /** @return true when the column was handled */
    boolean handleColumn(Index index, String columnName, Boolean descending, CachedRow indexInfo, Database database);

    void postProcessIndexes(Map<String, Index> foundIndexes, Database database);
}
