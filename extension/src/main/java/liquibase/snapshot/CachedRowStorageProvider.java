package liquibase.snapshot;

/**
 * Creates {@link CachedRowStorage} for rows that share one column-name array. liquibase-core 4.33.0 does not call
 * it.
 */
public interface CachedRowStorageProvider {

    int getPriority();

    CachedRowStorage createFromColumns(String[] sharedColumns, Object[] values);
}
