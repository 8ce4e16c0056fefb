/*
 * Turns a Liquibase DiffResult into three lists of grouped report lines (missing, unexpected and
 * changed), all built once in the constructor. Each list walks the compared types in simple-name
 * order and skips Schema when the compared database has no schemas. It converts each type's
 * objects into ReportObject entries and keeps a ReportObjectContainer only when it has entries.
 * The missing and unexpected lists also drop indexes named as the backing index of a missing or
 * unexpected unique constraint or primary key. The base DiffToReport supplies diffResult, type
 * names and schema options.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.DatabaseObjectCollectionComparator;
import liquibase.diff.output.report.DiffToReport;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.UniqueConstraint;

import lombok.Getter;

public class TextDriftReport extends DiffToReport {

	/**
	 * Sorts each type's objects before they become lines, which fixes the order of entries and
	 * schema headers.
	 */
	private final DatabaseObjectCollectionComparator comparator = new DatabaseObjectCollectionComparator();

	@Getter private final List<ReportObjectContainer> missing = new ArrayList<>();
	@Getter private final List<ReportObjectContainer> unexpected = new ArrayList<>();
	@Getter private final List<ReportObjectContainer> changed = new ArrayList<>();

	/**
	 * All three lists are filled right away, so the DiffResult must be complete before
	 * construction.
	 */
	public TextDriftReport(final DiffResult diffResult) {
		super(diffResult, null);
		missing.addAll(setupMissingValues());
		unexpected.addAll(setupUnexpectedValues());
		changed.addAll(setupChangedValues());
	}

	public DiffResult getDiffResult() {
		return super.diffResult;
	}

	private TreeSet<Class<? extends DatabaseObject>> setupComparedTypes() {

		// Ordering by simple name alone means two types with the same simple name count as one,
		// and only the first one added is kept.
		TreeSet<Class<? extends DatabaseObject>> types = new TreeSet<>((o1, o2) -> {
			String name1 = o1.getSimpleName();
			String name2 = o2.getSimpleName();

			return name1.compareTo(name2);
		});
		types.addAll(diffResult.getCompareControl().getComparedTypes());

		return types;
	}

	private List<ReportObjectContainer> setupMissingValues() {
		if (diffResult.getMissingObjects().isEmpty()) {
			return new ArrayList<>();
		}

		// Names are gathered once before the loop so every Index type is filtered against the same
		// set.
		Set<String> backingIndexNames = collectBackingIndexNames(
				diffResult.getMissingObjects(UniqueConstraint.class),
				diffResult.getMissingObjects(PrimaryKey.class)
		);

		TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();

		List<ReportObjectContainer> reportValues = new ArrayList<>();

		for (Class<? extends DatabaseObject> type : types) {
			// Schema support is judged by the comparison snapshot's database, not the reference
			// one.
			if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
				continue;
			}

			List<ReportObject> reportObjects = populateDatabaseObjectReportValue(
					diffResult.getMissingObjects(type, comparator));
			// isAssignableFrom also matches Index subclasses.
			if (Index.class.isAssignableFrom(type)) {
				reportObjects = filterBackingIndexReportObjects(reportObjects, backingIndexNames);
			}

			final ReportObjectContainer reportValue = new ReportObjectContainer(
					getTypeName(type),
					reportObjects
			);

			// A type left with no entries after filtering adds no container, so an empty list
			// means nothing to report.
			if (!reportValue.getResults().isEmpty()) {
				reportValues.add(reportValue);
			}

		}

		return reportValues;

	}

	private List<ReportObjectContainer> setupUnexpectedValues() {
		if (diffResult.getUnexpectedObjects().isEmpty()) {
			return new ArrayList<>();
		}

		Set<String> backingIndexNames = collectBackingIndexNames(
				diffResult.getUnexpectedObjects(UniqueConstraint.class),
				diffResult.getUnexpectedObjects(PrimaryKey.class)
		);

		TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();

		List<ReportObjectContainer> reportValues = new ArrayList<>();

		for (Class<? extends DatabaseObject> type : types) {
			if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
				continue;
			}

			List<ReportObject> reportObjects = populateDatabaseObjectReportValue(
					diffResult.getUnexpectedObjects(type, comparator));
			if (Index.class.isAssignableFrom(type)) {
				reportObjects = filterBackingIndexReportObjects(reportObjects, backingIndexNames);
			}

			final ReportObjectContainer reportValue = new ReportObjectContainer(
					getTypeName(type),
					reportObjects
			);

			if (!reportValue.getResults().isEmpty()) {
				reportValues.add(reportValue);
			}

		}

		return reportValues;

	}

	private List<ReportObjectContainer> setupChangedValues() {
		if (diffResult.getChangedObjects().isEmpty()) {
			return new ArrayList<>();
		}
		final TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();

		final List<ReportObjectContainer> reportValues = new ArrayList<>();

		for (Class<? extends DatabaseObject> type : types) {
			if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
				continue;
			}

			// Changed objects get no backing-index filtering and go through the Map overload,
			// which keeps only entries with differences.
			final ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(
					diffResult.getChangedObjects(type, comparator)));

			if (!reportValue.getResults().isEmpty()) {
				reportValues.add(reportValue);
			}

		}

		return reportValues;
	}

	/**
	 * The names of the indexes that back the given unique constraints and primary keys.
	 */
	private static Set<String> collectBackingIndexNames(Set<UniqueConstraint> uniqueConstraints, Set<PrimaryKey> primaryKeys) {
		// Only names are kept, so later filtering matches indexes by name alone. Constraints
		// without a backing index add nothing.
		Set<String> names = new HashSet<>();
		for (UniqueConstraint uniqueConstraint : uniqueConstraints) {
			if (uniqueConstraint.getBackingIndex() != null) {
				names.add(uniqueConstraint.getBackingIndex().getName());
			}
		}
		for (PrimaryKey primaryKey : primaryKeys) {
			if (primaryKey.getBackingIndex() != null) {
				names.add(primaryKey.getBackingIndex().getName());
			}
		}
		return names;
	}

	/**
	 * With no names the input list is returned as is. Otherwise a new list keeps every entry whose
	 * object is not an Index named in the set.
	 */
	private List<ReportObject> filterBackingIndexReportObjects(List<ReportObject> reportObjects, Set<String> backingIndexNames) {
		if (backingIndexNames.isEmpty()) {
			return reportObjects;
		}
		List<ReportObject> filtered = new ArrayList<>();
		for (ReportObject ro : reportObjects) {
			DatabaseObject databaseObject = ro.getDatabaseObject();
			if (databaseObject instanceof Index) {
				Index idx = (Index) databaseObject;
				if (backingIndexNames.contains(idx.getName())) {
					continue; // this index represents a Constraint
				}
			}
			filtered.add(ro);
		}
		return filtered;
	}

	/**
	 * Only objects that the reference snapshot's SnapshotControl includes are reported. With
	 * getIncludeSchema() on, a "Schema: name" line is inserted whenever an object's schema differs
	 * from the previous object's. Headers therefore follow the sorted order: a1 and a2 in schema A
	 * and b1 in B give "Schema: A", a1, a2, "Schema: B", b1.
	 */
	private List<ReportObject> populateDatabaseObjectReportValue(final Set<? extends DatabaseObject> objects) {
		final List<ReportObject> values = new ArrayList<>();
		Schema lastSchema = null;

		if (objects.isEmpty()) {
			return values;
		}

		for (DatabaseObject object : objects) {
			if (diffResult.getReferenceSnapshot().getSnapshotControl().shouldInclude(object)) {
				if (getIncludeSchema()
						&& object.getSchema() != null
						&& (lastSchema == null || !lastSchema.equals(object.getSchema()))) {

					lastSchema = object.getSchema();
					String schemaName = object.getSchema().getName();

					// A schema with no name falls back to its catalog name before
					// includeSchemaComparison formats it.
					if (schemaName == null) {
						schemaName = object.getSchema().getCatalogName();
					}

					schemaName = includeSchemaComparison(schemaName);
					// The header line carries the current object's type and references like an
					// ordinary entry.
					values.add(new ReportObject(
							resolveReportTypeName(object),
							String.format("Schema: %s", schemaName),
							object,
							object.getContainingObjects()
					));
				}

				final String type = resolveReportTypeName(object);
				values.add(new ReportObject(type, object.toString(), object, object.getContainingObjects()));
			}
		}

		return values;

	}

	/**
	 * Each entry with differences becomes "object: diff1; diff2". Unlike the Set overload, there
	 * is no include filter and no schema header.
	 */
	private List<ReportObject> populateDatabaseObjectReportValue(
			final Map<? extends DatabaseObject, ObjectDifferences> objects) {
		final List<ReportObject> values = new ArrayList<>();
		if (objects.isEmpty()) {
			return values;
		}

		for (Map.Entry<? extends DatabaseObject, ObjectDifferences> object : objects.entrySet()) {
			if (object.getValue().hasDifferences()) {
				DatabaseObject dbObject = object.getKey();
				final String type = resolveReportTypeName(dbObject);
				String diffs = object.getValue().getDifferences().stream()
						.map(Difference::toString)
						.collect(Collectors.joining("; "));
				values.add(new ReportObject(type, String.format("%s: %s", dbObject, diffs), dbObject, dbObject.getContainingObjects()));
			}
		}

		return values;

	}

	/**
	 * Containers give their own report type name; other objects use getObjectTypeName.
	 */
	private static String resolveReportTypeName(DatabaseObject databaseObject) {
		if (databaseObject instanceof ReportableContainer) {
			return ((ReportableContainer) databaseObject).getReportTypeName();
		}
		return databaseObject.getObjectTypeName();
	}

	/**
	 * Removes the plural marker from the base name, e.g. a name like "Table(s)" becomes "Table".
	 */
	public String getSimpleTypeName(final Class<? extends DatabaseObject> type) {
		return super.getTypeName(type).replace("(s)", "");
	}

}
