package liquibase.changelog;

/**
 * Supplies values for changelog properties. Liquibase 4.33.0 does not call it (see README.md).
 */
public interface ChangeLogPropertyContributor {

    int getPriority();

    boolean isActive();

    Object getValue(String key);
}
