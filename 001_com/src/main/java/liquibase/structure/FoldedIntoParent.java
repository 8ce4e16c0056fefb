package liquibase.structure;

/**
 * Marks a database object that is written as part of its parent object, not on its own.
 */
public interface FoldedIntoParent {
}
