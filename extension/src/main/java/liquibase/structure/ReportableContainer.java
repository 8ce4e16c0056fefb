package liquibase.structure;

/**
 * A database object that the drift report shows on its own, under its report type name.
 */
public interface ReportableContainer extends DatabaseObject {

    default boolean isIncludedInUnifiedDiffReport() {
        return true;
    }

    default String getReportTypeName() {
        return getObjectTypeName();
    }
}
