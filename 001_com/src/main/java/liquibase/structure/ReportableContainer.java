package liquibase.structure;

/**
 * Marks a database object type that the reports list on its own (absent from liquibase-core 4.33.0).
 */
public interface ReportableContainer {
}
