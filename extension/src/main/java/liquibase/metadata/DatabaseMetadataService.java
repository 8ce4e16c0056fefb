package liquibase.metadata;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;

/**
 * Reads a database's metadata (indexes, primary keys, columns, not-null constraints, tables) as rows in the JDBC
 * metadata form, for the snapshot's metadata cache. liquibase-core 4.33.0 does not call it.
 */
public interface DatabaseMetadataService {

    int getPriority(Database database);

    boolean supports(Database database);

    List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName,
                                 DatabaseSnapshot snapshot) throws DatabaseException;

    List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot)
            throws DatabaseException;

    List<CachedRow> getColumns(String sql, Database database) throws DatabaseException;

    List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName,
                                          boolean bulk) throws DatabaseException;

    List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName)
            throws DatabaseException;

    List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database) throws DatabaseException;
}
