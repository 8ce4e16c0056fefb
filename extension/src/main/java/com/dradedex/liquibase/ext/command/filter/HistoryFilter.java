/*
 * Holds the criteria for filtering history: a map from column key to the values accepted for it,
 * plus an optional cap on results. A null map becomes empty, and the count applies only when it is
 * positive.
 */
package com.dradedex.liquibase.ext.command.filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HistoryFilter {

    private final Map<String, List<String>> filters;
    private final Integer count;

    public HistoryFilter(Map<String, List<String>> filters, Integer count) {
        this.filters = (filters == null) ? Collections.emptyMap() : filters;
        this.count = count;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public Integer getCount() {
        return count;
    }

    public boolean hasFilters() {
        return !filters.isEmpty();
    }

    public boolean hasCount() {
        return count != null && count > 0;
    }

    public boolean hasAnyCriteria() {
        return hasFilters() || hasCount();
    }
}
