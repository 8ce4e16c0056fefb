package liquibase.structure;

/**
 * Marks a database object whose nested objects are expanded as objects of their own.
 */
public interface ExpandsNestedObjects {
}
