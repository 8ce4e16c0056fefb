package liquibase.snapshot.jvm;

import liquibase.database.Database;

/**
 * The host's {@link ColumnAutoIncrementService} as a service with a priority. liquibase-core 4.33.0 does not look
 * it up: its column snapshot generator creates its own {@link ColumnAutoIncrementService}.
 */
public class StandardColumnAutoIncrementService extends ColumnAutoIncrementService {

    public int getPriority(Database database) {
        return 1;
    }

    public void clearCache() {
    }
}
