package liquibase.diff.output.changelog;

import java.util.List;

import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.DependencyUtil;

/**
 * Adds a database's object dependencies (views, stored logic, catalog dependencies) to the graph that orders a
 * generated changelog. The snapshots are read from the scope values {@code referenceSnapshot} and
 * {@code comparisonSnapshot}.
 */
public interface DatabaseDependencyParser {

    boolean supports(Database database);

    void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas);

    int getTypeRank(DatabaseObject obj);

    default String convertStoredLogicObjectName(String schemaName, String objectName) {
        return schemaName + "." + objectName;
    }
}
