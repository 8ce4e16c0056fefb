package com.dradedex.liquibase.ext.index;

import liquibase.change.AddColumnConfig;
import liquibase.statement.core.CreateIndexStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * A create index statement with the WHERE clause of a partial index.
 */
@Getter
@Setter
public class ProCreateIndexStatement extends CreateIndexStatement {

    private String where;

    public ProCreateIndexStatement(String indexName, String catalogName, String schemaName, String tableName,
                                   Boolean isUnique, String associatedWith, AddColumnConfig... columns) {
        super(indexName, catalogName, schemaName, tableName, isUnique, associatedWith, columns);
    }
}
