package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.ForeignKey;

/**
 * Reads whether a snapshot's foreign key is validated (enforced) by the database. liquibase-core 4.33.0 does not
 * call it.
 */
public interface ForeignKeyValidateService {

    int getPriority(Database database);

    void setValidateStatus(Database database, ForeignKey fk, CachedRow row) throws DatabaseException;
}
