package liquibase.snapshot;

/**
 * Storage of one metadata row's column values. liquibase-core 4.33.0 does not use it: its {@link CachedRow} keeps
 * a map.
 */
public interface CachedRowStorage {

    Object get(String columnName);

    void set(String columnName, Object value);

    boolean containsColumn(String columnName);
}
