package liquibase.snapshot.jvm;

import liquibase.database.Database;

/**
 * Whether a column's data type can be modified, as the database answers it. liquibase-core 4.33.0 does not look it
 * up.
 */
public class StandardColumnDataTypeService {

    public int getPriority(Database database) {
        return 1;
    }

    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        return database.dataTypeIsNotModifiable(typeName);
    }
}
