package liquibase.structure;

/**
 * Marks a database object that is reported inside its parent object.
 */
public interface FoldedIntoParent {
}
