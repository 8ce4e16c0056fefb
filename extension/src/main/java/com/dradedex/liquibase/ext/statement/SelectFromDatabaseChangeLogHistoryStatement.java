/*
 * Holds the options for a change-log history query as a Liquibase statement, with Lombok supplying
 * getters and field-based equals/hashCode.
 */
package com.dradedex.liquibase.ext.statement;

import java.util.List;
import java.util.Map;

import liquibase.statement.AbstractSqlStatement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class SelectFromDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    private final Boolean verbose;
    private final Map<String, List<String>> filters;
    private final Integer limit;

    /**
     * Shortcut for queries that set only the verbose flag: filters and limit are left null.
     */
    public SelectFromDatabaseChangeLogHistoryStatement(final Boolean verbose) {
        this(verbose, null, null);
    }

    public SelectFromDatabaseChangeLogHistoryStatement(final Boolean verbose, final Map<String, List<String>> filters,
            final Integer limit) {
        this.verbose = verbose;
        this.filters = filters;
        this.limit = limit;
    }
}
