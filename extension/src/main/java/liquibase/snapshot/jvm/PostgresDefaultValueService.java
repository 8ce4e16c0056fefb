package liquibase.snapshot.jvm;

import liquibase.database.Database;

/**
 * Turns a PostgreSQL column default as read from the database into its snapshot value. liquibase-core 4.33.0 does
 * not call it.
 */
public interface PostgresDefaultValueService {

    int getPriority(Database database);

    Object processDefaultValue(Object defaultValue);
}
