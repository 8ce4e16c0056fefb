/*
 * Immutable holder for the values of a drift report: whether drift was found, the missing,
 * unexpected and changed objects as lists and as JSON text, a unified SQL diff, counts, and the
 * filter and option settings used. It is filled once through the Lombok-generated constructor and
 * read only through the getters, which return each stored value unchanged.
 */
package com.dradedex.liquibase.ext.reports.drift.parameters;

import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Lombok builds a constructor that takes every field in declaration order, so reordering or adding
 * fields changes its parameter list and every call site.
 */
@AllArgsConstructor
public class DiffInfo {

    /**
     * The flags are Boolean wrappers, so any of them can be null if the caller passes null;
     * unboxing a null value to boolean throws NullPointerException.
     */
    private final Boolean foundDrift;
    private final Boolean hasMissing;
    private final Boolean hasUnexpected;
    private final Boolean hasChanged;
    private final List<ReportObjectContainer> missing;
    private final List<ReportObjectContainer> unexpected;
    private final List<ReportObjectContainer> changed;
    private final String jsonMissing;
    private final String jsonUnexpected;
    private final String jsonChanged;
    private final String unifiedSqlDiff;
    private final Boolean sqlSuppressed;
    /**
     * The counts are kept as text, so they are shown as given and are not checked against the
     * sizes of the lists.
     */
    private final String numberMissing;
    private final String numberUnexpected;
    private final String numberChanged;
    private final String schemas;
    private final String diffTypes;
    private final String excludeObjects;
    private final String includeObjects;
    private final Boolean includeSchema;
    private final Boolean includeCatalog;
    private final Boolean includeTablespace;
    private final Boolean largeSchemaMode;

	public Boolean getFoundDrift() {
		return foundDrift;
	}

	public Boolean getHasMissing() {
		return hasMissing;
	}

	public Boolean getHasUnexpected() {
		return hasUnexpected;
	}

	public Boolean getHasChanged() {
		return hasChanged;
	}

	/**
	 * Returns the stored list itself, so any change made through it is seen by every other holder
	 * of the same list.
	 */
	public List<ReportObjectContainer> getMissing() {
		return missing;
	}

	public List<ReportObjectContainer> getUnexpected() {
		return unexpected;
	}

	public List<ReportObjectContainer> getChanged() {
		return changed;
	}

	public String getJsonMissing() {
		return jsonMissing;
	}

	public String getJsonUnexpected() {
		return jsonUnexpected;
	}

	public String getJsonChanged() {
		return jsonChanged;
	}

	public String getUnifiedSqlDiff() {
		return unifiedSqlDiff;
	}

	public Boolean getSqlSuppressed() {
		return sqlSuppressed;
	}

	public String getNumberMissing() {
		return numberMissing;
	}

	public String getNumberUnexpected() {
		return numberUnexpected;
	}

	public String getNumberChanged() {
		return numberChanged;
	}

	public String getSchemas() {
		return schemas;
	}

	public String getDiffTypes() {
		return diffTypes;
	}

	public String getExcludeObjects() {
		return excludeObjects;
	}

	public String getIncludeObjects() {
		return includeObjects;
	}

	public Boolean getIncludeSchema() {
		return includeSchema;
	}

	public Boolean getIncludeCatalog() {
		return includeCatalog;
	}

	public Boolean getIncludeTablespace() {
		return includeTablespace;
	}

	public Boolean getLargeSchemaMode() {
		return largeSchemaMode;
	}
}
