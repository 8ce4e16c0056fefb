package com.dradedex.liquibase.ext.diff.output.changelog;

import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.diff.output.changelog.PrimaryKeyIndexService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

/**
 * Pro implementation of {@link PrimaryKeyIndexService}.
 * <p>
 * On MySQL the PK columns are read from the table's {@code PRIMARY} index.
 * This service overrides {@link #buildPrimaryKeyColumnNames} to resolve the column names from that
 * primary index entry, carrying DESC markers where present.
 */
public class ProPrimaryKeyIndexService implements PrimaryKeyIndexService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 51;
    }

    @Override
    public boolean supports(Database database) {
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public boolean shouldSkipMissingIndex(Index index, Database referenceDatabase) {
        return referenceDatabase instanceof MySQLDatabase &&
                "PRIMARY".equals(index.getName());
    }

    @Override
    public String buildPrimaryKeyColumnNames(PrimaryKey pk, Database referenceDatabase) {
        if (!(referenceDatabase instanceof MySQLDatabase)) {
            return pk.getColumnNames();
        }

        List<Column> columns = findPrimaryIndexColumns(pk);
        if (columns == null || columns.isEmpty()) {
            return pk.getColumnNames();
        }

        StringBuilder sb = new StringBuilder();
        for (Column column : columns) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(column.getName());
            if (Boolean.TRUE.equals(column.getDescending())) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    private List<Column> findPrimaryIndexColumns(PrimaryKey pk) {
        Table table = pk.getTable();
        if (table == null) {
            return null;
        }

        // Look for the PRIMARY index in the table's indexes
        for (Index index : table.getIndexes()) {
            if ("PRIMARY".equals(index.getName())) {
                return index.getColumns();
            }
        }
        return null;
    }
}
