package liquibase.structure;

/**
 * Marks a database object that holds nested objects of its own (e.g. a composite type's attributes).
 */
public interface ExpandsNestedObjects {
}
