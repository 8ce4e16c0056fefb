package liquibase.util;

/**
 * Generates unique keys. liquibase-core 4.33.0 does not call it.
 */
public interface UniqueKeyGenerator {

    int getPriority();

    String nextKey();
}
