/*
 * Splits diff-generated changesets into one include file per database object when the
 * `DiffToChangeLog.objectsChangelog` scope setting selects object kinds; otherwise it writes them
 * inline like the parent service. Either way, changesets are first reordered so that foreign-key
 * changesets pointing at a table that gains a primary key in the same run come last. For each
 * changeset, `findDescriptor` maps a change to a descriptor by class hierarchy, falling back to
 * the `@DatabaseChange` name. The descriptor decides whether that object kind is selected, plus
 * the folder and file name. Changesets landing on the same file name accumulate into that file,
 * and the master changelog gets one include entry per file, while unselected changesets stay
 * inline in their original order. The scope keys `DiffToChangeLog.objectsChangelog`,
 * `DiffToChangeLog.externalFilesDir` and `databaseShortName` must be set in the current Scope by
 * the caller before printing.
 */
package com.dradedex.liquibase.ext.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.type.CreateCompositeTypeChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.AddUniqueConstraintChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.InsertDataChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;

import org.apache.commons.io.FilenameUtils;

public class ProChangelogPrintService extends StandardChangelogPrintService {
	/**
	 * Each folder constant ends in "/" so `createFileName` can append the object name directly,
	 * e.g. TABLES plus "orders" gives "tables/orders".
	 */
	public static final String TABLES =	"tables/";
	public static final String VIEWS =	"views/";
	public static final String INSERTS = "inserts/";
	public static final String SEQUENCES = "sequences/";
	public static final String INDEXES = "indexes/";
	public static final String STOREDPROCEDURES = "storedprocedures/";
	public static final String FUNCTIONS = "functions/";
	public static final String TRIGGERS = "triggers/";
	public static final String PACKAGES = "packages/";
	public static final String SYNONYMS = "synonyms/";
	public static final String TYPES = "types/";
	public static final String FOREIGNKEYS = "foreignkeys/";
	public static final String PRIMARYKEYS = "primarykeys/";
	public static final String UNIQUECONSTRAINTS = "uniqueconstraints/";
	public static final String CHECKCONSTRAINTS = "checkconstraints/";
	public static final String COLUMNS = "columns/";

	/**
	 * Scope key read by `determineDatabaseShortName`; its value is inserted between the object
	 * name and the extension, but only for .sql files.
	 */
	public static final String DATABASE_SHORT_NAME = "databaseShortName";

	// ----------------------------------------------------------------------
	// Registry-based change type dispatch.
	//
	// Each changeset is inspected to find the first recognized Change, and
	// then the descriptor from CHANGE_TYPE_REGISTRY provides the ObjectsChangelogEnum
	// (for the --object-changelogs selection check), the folder name (for the
	// output file path), and accessor functions for the object name and schema
	// name. Lookup is by exact Change class first, then by superclass so that
	// subclasses match their parent's descriptor without needing their own
	// registry entry. Changes not found by class fall back to NAME_BASED_REGISTRY
	// using the @DatabaseChange(name) annotation.
	// ----------------------------------------------------------------------

	static class ChangeTypeDescriptor {
		/**
		 * Compared against each comma-separated selector in `shouldCreateSeparateFileForType`;
		 * package specs and package bodies share PACKAGE, so one selector covers both.
		 */
		final ObjectsChangelogEnum enumValue;
		final String folderName;
		/**
		 * Its result becomes the file's base name, so two changes yielding the same name (and
		 * schema) end up grouped in the same include file.
		 */
		final java.util.function.Function<Change, String> nameExtractor;
		/**
		 * A null result means the file is placed directly under the folder with no schema
		 * subdirectory.
		 */
		final java.util.function.Function<Change, String> schemaExtractor;

		ChangeTypeDescriptor(ObjectsChangelogEnum enumValue, String folderName,
							 java.util.function.Function<Change, String> nameExtractor,
							 java.util.function.Function<Change, String> schemaExtractor) {
			this.enumValue = enumValue;
			this.folderName = folderName;
			this.nameExtractor = nameExtractor;
			this.schemaExtractor = schemaExtractor;
		}
	}

	/**
	 * Keyed by exact class and read with `get`, so insertion order does not affect lookup;
	 * subclasses are matched only because `findDescriptor` walks up the superclass chain.
	 */
	private static final Map<Class<? extends Change>, ChangeTypeDescriptor> CHANGE_TYPE_REGISTRY = new LinkedHashMap<>();
	static {
		CHANGE_TYPE_REGISTRY.put(CreateTableChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.TABLE, TABLES,
						c -> ((CreateTableChange) c).getTableName(),
						c -> ((CreateTableChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateViewChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.VIEW, VIEWS,
						c -> ((CreateViewChange) c).getViewName(),
						c -> ((CreateViewChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(InsertDataChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.DML, INSERTS,
						c -> ((InsertDataChange) c).getTableName(),
						c -> ((InsertDataChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateSequenceChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.SEQUENCE, SEQUENCES,
						c -> ((CreateSequenceChange) c).getSequenceName(),
						c -> ((CreateSequenceChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateIndexChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.INDEX, INDEXES,
						c -> ((CreateIndexChange) c).getIndexName(),
						c -> ((CreateIndexChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateProcedureChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.STOREDPROCEDURE, STOREDPROCEDURES,
						c -> ((CreateProcedureChange) c).getProcedureName(),
						c -> ((CreateProcedureChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateFunctionChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.FUNCTION, FUNCTIONS,
						c -> ((CreateFunctionChange) c).getFunctionName(),
						c -> ((CreateFunctionChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateTriggerChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.TRIGGER, TRIGGERS,
						c -> ((CreateTriggerChange) c).getTriggerName(),
						c -> ((CreateTriggerChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreatePackageChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.PACKAGE, PACKAGES,
						c -> ((CreatePackageChange) c).getPackageName(),
						c -> ((CreatePackageChange) c).getSchemaName()));

		// The "_body" suffix keeps a body apart from its spec in the shared packages folder, e.g.
		// body "PKG_A" becomes packages/PKG_A_body while the spec stays packages/PKG_A.
		CHANGE_TYPE_REGISTRY.put(CreatePackageBodyChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.PACKAGE, PACKAGES,
						c -> ((CreatePackageBodyChange) c).getPackageBodyName() + "_body",
						c -> ((CreatePackageBodyChange) c).getSchemaName()));

		// An unnamed foreign key falls back to its base table plus "_fk", so several unnamed FKs
		// on table ORDERS all map to foreignkeys/ORDERS_fk and are appended together in one file.
		// The primary key, unique and check entries below use the same fallback with their own
		// suffixes.
		CHANGE_TYPE_REGISTRY.put(AddForeignKeyConstraintChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.FOREIGNKEY, FOREIGNKEYS,
						c -> {
							AddForeignKeyConstraintChange fkChange = (AddForeignKeyConstraintChange) c;
							String name = fkChange.getConstraintName();
							if (name != null) {
								return name;
							}
							return fkChange.getBaseTableName() + "_fk";
						},
						c -> ((AddForeignKeyConstraintChange) c).getBaseTableSchemaName()));

		CHANGE_TYPE_REGISTRY.put(AddPrimaryKeyChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.PRIMARYKEY, PRIMARYKEYS,
						c -> {
							AddPrimaryKeyChange pkChange = (AddPrimaryKeyChange) c;
							String name = pkChange.getConstraintName();
							if (name != null) {
								return name;
							}
							return pkChange.getTableName() + "_pk";
						},
						c -> ((AddPrimaryKeyChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(AddUniqueConstraintChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.UNIQUECONSTRAINT, UNIQUECONSTRAINTS,
						c -> {
							AddUniqueConstraintChange ucChange = (AddUniqueConstraintChange) c;
							String name = ucChange.getConstraintName();
							if (name != null) {
								return name;
							}
							return ucChange.getTableName() + "_unique";
						},
						c -> ((AddUniqueConstraintChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(AddCheckConstraintChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.CHECKCONSTRAINT, CHECKCONSTRAINTS,
						c -> {
							AddCheckConstraintChange ccChange = (AddCheckConstraintChange) c;
							String name = ccChange.getConstraintName();
							if (name != null) {
								return name;
							}
							return ccChange.getTableName() + "_check";
						},
						c -> ((AddCheckConstraintChange) c).getSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateSynonymChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.SYNONYM, SYNONYMS,
						c -> ((CreateSynonymChange) c).getSynonymName(),
						c -> ((CreateSynonymChange) c).getSynonymSchemaName()));

		CHANGE_TYPE_REGISTRY.put(CreateCompositeTypeChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.TYPE, TYPES,
						c -> ((CreateCompositeTypeChange) c).getTypeName(),
						c -> ((CreateCompositeTypeChange) c).getSchemaName()));

		// Every column addition for one table yields "<table>_columns", so all columns added to a
		// table are collected into one file rather than one file per column.
		CHANGE_TYPE_REGISTRY.put(AddColumnChange.class,
				new ChangeTypeDescriptor(ObjectsChangelogEnum.COLUMN, COLUMNS,
						c -> ((AddColumnChange) c).getTableName() + "_columns",
						c -> ((AddColumnChange) c).getSchemaName()));

	}

	// ----------------------------------------------------------------------
	// Name-based registry for change types that are not referenced by class
	// here. They are routed through a `@DatabaseChange(name)` annotation →
	// descriptor map, and their fields are read by serializable field name.
	// ----------------------------------------------------------------------

	private static final Map<String, ChangeTypeDescriptor> NAME_BASED_REGISTRY = new LinkedHashMap<>();
	static {
		// One descriptor instance is shared by two change names because both expose the same
		// `tableName` and `schemaName` fields.
		ChangeTypeDescriptor tableDescriptor = new ChangeTypeDescriptor(
				ObjectsChangelogEnum.TABLE, TABLES,
				c -> stringFieldValue(c, "tableName"),
				c -> stringFieldValue(c, "schemaName"));
		NAME_BASED_REGISTRY.put("createStandardTable", tableDescriptor);
		NAME_BASED_REGISTRY.put("createDynamicTable", tableDescriptor);
		NAME_BASED_REGISTRY.put("createMaterializedView",
				new ChangeTypeDescriptor(ObjectsChangelogEnum.VIEW, VIEWS,
						c -> stringFieldValue(c, "viewName"),
						c -> stringFieldValue(c, "schemaName")));

		NAME_BASED_REGISTRY.put("addStandardTableColumn",
				new ChangeTypeDescriptor(ObjectsChangelogEnum.COLUMN, COLUMNS,
						c -> stringFieldValue(c, "tableName") + "_columns",
						c -> stringFieldValue(c, "schemaName")));
	}

	/**
	 * Reads the field through `getSerializableFieldValue`, so name-registered changes need no
	 * compile-time class reference; a null value stays null, and anything else is converted with
	 * `toString`.
	 */
	private static String stringFieldValue(Change change, String fieldName) {
		Object value = change.getSerializableFieldValue(fieldName);
		return value == null ? null : value.toString();
	}

	/**
	 * With a valid Pro license this ranks one above the standard service so it is chosen instead;
	 * without one, the -1 keeps it from being selected over the parent.
	 */
	@Override
	public int getPriority() {
		if (LicenseServiceUtils.isProLicenseValid()) {
			return super.getPriority() + 1;
		} else {
			return -1;
		}
	}

	@Override
	public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
		// An unset key defaults to "None"; any other value, compared case-insensitively, switches
		// to split output.
		if (!Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", "None").equalsIgnoreCase("None")) {
			printNewToSeparateFiles(changeLogSerializer, file);
			return;
		}
		// Inline path: all reordered changesets go straight into the master file with no include
		// entries.
		List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
		List<ChangeLogChild> changeLogChildren = new ArrayList<>(changeSets);
		printChangeSets(changeLogSerializer, file, changeLogChildren, new OpenOptions());
	}

	@Override
	public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
		// Only the presence of the key is tested here, not its value, so any value present
		// (including "None") takes the split path below.
		if (!Scope.getCurrentScope().has("DiffToChangeLog.objectsChangelog")) {
			List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
			changeLogSerializer.write(changeSets, out);
			out.flush();
			return;
		}
		// Fetched before generating changesets, so a missing `externalFilesDir` fails the call
		// even if the diff would be empty.
		Resource objectsDir = createObjectsDirResource();
		List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
		// Include files are written to disk as a side effect of this call; only the master-level
		// children (includes and inline changesets) go to `out`.
		List<ChangeLogChild> changeLogChildren = createChangeLogChildren(changeLogSerializer, changeSets, file, objectsDir);
		Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changeSets.size());
		// Unlike the branch above, which writes and flushes even an empty list, an empty result
		// writes nothing at all to `out`.
		if (changeLogChildren.isEmpty()) {
			Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
			return;
		}
		changeLogSerializer.write(changeLogChildren, out);
	}

	/**
	 * Checks for emptiness before looking up the objects directory, so an empty diff returns
	 * quietly even when `externalFilesDir` is unset.
	 */
	private void printNewToSeparateFiles(ChangeLogSerializer changeLogSerializer, Resource masterChangeLogResource) throws IOException {
		List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
		if (changeSets.isEmpty()) {
			Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
			return;
		}
		Resource objectsDir = createObjectsDirResource();
		List<ChangeLogChild> changeLogChildren = createChangeLogChildren(changeLogSerializer, changeSets, masterChangeLogResource, objectsDir);
		printChangeSets(changeLogSerializer, masterChangeLogResource, changeLogChildren, new OpenOptions());
	}

	/**
	 * Reorder a list of changesets so that any changeset containing an
	 * {@link AddForeignKeyConstraintChange} referencing a table that has an
	 * {@link AddPrimaryKeyChange} elsewhere in the list is emitted after the
	 * other changesets.
	 *
	 * <p>The sort is stable: changesets that are not "dependent FKs" keep their
	 * current relative order, and the dependent FKs are appended at the end in
	 * their current relative order.</p>
	 */
	List<ChangeSet> reorderForeignKeysAfterPrimaryKeys(List<ChangeSet> changeSets) {
		// Collects the lower-cased "schema.table" keys of every table receiving a primary key. For
		// example, a PK on schema PUBLIC, table Orders gives "public.orders".
		Set<String> tablesWithAddPk = new HashSet<>();
		for (ChangeSet set : changeSets) {
			for (Change change : set.getChanges()) {
				if (change instanceof AddPrimaryKeyChange) {
					AddPrimaryKeyChange addPk = (AddPrimaryKeyChange) change;
					tablesWithAddPk.add(buildTableKey(addPk.getSchemaName(), addPk.getTableName()));
				}
			}
		}

		// Returns the caller's own list instance when nothing gets a primary key, so no copy is
		// made.
		if (tablesWithAddPk.isEmpty()) {
			return changeSets;
		}

		List<ChangeSet> dependentFKs = new ArrayList<>();
		List<ChangeSet> others = new ArrayList<>();
		for (ChangeSet set : changeSets) {
			// A changeset is dependent if any of its changes is an FK whose referenced schema and
			// table match a collected key. Schemas must match too: an FK referencing Orders with a
			// null schema gives "orders", which does not match "public.orders".
			boolean dependentOnExistingPk = set.getChanges().stream().anyMatch(change -> {
				if (change instanceof AddForeignKeyConstraintChange) {
					AddForeignKeyConstraintChange addFk = (AddForeignKeyConstraintChange) change;
					return tablesWithAddPk.contains(buildTableKey(
							addFk.getReferencedTableSchemaName(),
							addFk.getReferencedTableName()));
				}
				return false;
			});
			if (dependentOnExistingPk) {
				dependentFKs.add(set);
			} else {
				others.add(set);
			}
		}

		// With no dependents, the original list is returned unchanged rather than the rebuilt one.
		if (dependentFKs.isEmpty()) {
			return changeSets;
		}

		List<ChangeSet> result = new ArrayList<>(others);
		result.addAll(dependentFKs);
		return result;
	}

	/**
	 * A null or empty schema yields the table name alone, and lower-casing makes the match
	 * case-insensitive. The table name must be non-null.
	 */
	private static String buildTableKey(String schema, String tableName) {
		if (schema == null || schema.isEmpty()) {
			return tableName.toLowerCase();
		}
		return (schema + "." + tableName).toLowerCase();
	}

	private static Resource createObjectsDirResource() {
		Resource objectsDir;
		// Throws rather than guessing a location, because include paths are derived from this
		// directory's name.
		if ((objectsDir = Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class)) == null)
			throw new UnexpectedLiquibaseException( "Internal error: DiffToChangeLog.externalFilesDir is not set; cannot determine objects directory for --object-changelogs output." );
		return objectsDir;
	}

	private List<ChangeLogChild> createChangeLogChildren(ChangeLogSerializer changeLogSerializer, List<ChangeSet> changeSets, Resource masterChangelogResource, Resource objectsDir) throws IOException {
		List<ChangeLogChild> changeLogChildren = new ArrayList<>();
		Map<String, List<ChangeSet>> changeSetsByIncludeFile = new LinkedHashMap<>();
		for (ChangeSet changeSet : changeSets) {
			// One selected change is enough to move the whole changeset, including its other
			// changes, into a separate file.
			boolean containsChangeTypeToBeWrittenToSeparateFile = changeSet.getChanges().stream()
					.anyMatch(this::shouldCreateSeparateFileForType);
			if (containsChangeTypeToBeWrittenToSeparateFile) {
				ChangeLogInclude changeLogInclude = new ChangeLogInclude();
				// Also rewrites the changeset's file path, which must happen before it is
				// serialized below.
				String fileName = createFileName(changeSet);
				// Only the last segment of the objects directory is used. For example,
				// ".../objects" plus "public/tables/orders.postgresql.sql" gives
				// "objects/public/tables/orders.postgresql.sql", relative to the master changelog.
				String includeFile = new File(objectsDir.getPath()).getName() + "/" + fileName;
				changeLogInclude.setFile(includeFile);
				changeLogInclude.setRelativeToChangelogFile(Boolean.TRUE);
				changeLogInclude.setErrorIfMissing(Boolean.TRUE);
				// Groups changesets by include path, keeping the order in which each file was
				// first seen.
				List<ChangeSet> fileChangeSets = changeSetsByIncludeFile.computeIfAbsent(includeFile, k -> new ArrayList<>());
				fileChangeSets.add(changeSet);
				// Only the first changeset for a file adds the include, so the master lists each
				// file once, at the position of its first changeset.
				if (fileChangeSets.size() == 1) {
					changeLogChildren.add(changeLogInclude);
				}
				// Must run before serialization so that relative SQL paths written into the
				// include file account for its extra directory depth.
				adjustExternalFilePaths(changeSet, includeFile);
				// The file is resolved next to the master changelog and opened again for every
				// changeset that maps to it. Each write serializes the whole accumulated list, so
				// the last write holds every changeset grouped there.
				try (OutputStream stream = masterChangelogResource.resolveSibling(changeLogInclude.getFile()).openOutputStream(new OpenOptions())) {
					PrintStream out = new PrintStream(stream, true, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
					changeLogSerializer.write(fileChangeSets, out);
				}
			} else {
				// Unselected changesets stay inline in the master at their original position
				// relative to the includes.
				changeLogChildren.add(changeSet);
			}
		}
		return changeLogChildren;
	}

	/**
	 * The first change with any registered descriptor names the file, even if a later change was
	 * the one that matched the selector.
	 */
	private String createFileName(ChangeSet changeSet) {
		Change change = null;
		ChangeTypeDescriptor descriptor = null;
		for (Change candidate : changeSet.getChanges()) {
			descriptor = findDescriptor(candidate);
			if (descriptor != null) {
				change = candidate;
				break;
			}
		}
		String fileName;
		// The extension comes from the changeset's current file path, without the dot, and is
		// reused for the new file.
		String extension = FilenameUtils.getExtension(changeSet.getFilePath());
		if (descriptor != null) {
			String objectName = descriptor.nameExtractor.apply(change);
			String schemaName = descriptor.schemaExtractor.apply(change);
			// For example, schema "public", folder "tables/" and object "orders" give
			// "public/tables/orders"; with a null schema it is just "tables/orders".
			String baseName = schemaName != null
					? schemaName + "/" + descriptor.folderName + objectName
					: descriptor.folderName + objectName;
			// The dot is added here and the extension is appended after the branch, e.g.
			// "public/tables/orders." + "postgresql." + "sql".
			fileName = baseName + "." + determineDatabaseShortName(extension);
		} else {
			// Only reached when no change in the changeset has a descriptor at all.
			throw new IllegalStateException("No registry entry for any change type in changeset: " + changeSet.getId());
		}
		fileName += extension;
		// Overwrites the changeset's file path with the generated relative name, so the serialized
		// changeset reports where it now lives.
		changeSet.setFilePath(fileName);
		return fileName;
	}

	/**
	 * Returns the short name with a trailing dot only for a "sql" extension (any case); "xml", or
	 * an unset scope value, gives "". For example, "mssql" becomes "mssql.".
	 */
	private static String determineDatabaseShortName(String extension) {
		String databaseShortName = "";
		if (extension.equalsIgnoreCase("sql")) {
			databaseShortName = Scope.getCurrentScope().get(DATABASE_SHORT_NAME, String.class);
			if (databaseShortName == null)
				databaseShortName = "";
			else
				databaseShortName = databaseShortName + ".";
		}
		return databaseShortName;
	}

	private boolean shouldCreateSeparateFileForType(Change change) {
		ChangeTypeDescriptor descriptor = findDescriptor(change);
		if (descriptor == null) {
			return false;
		}
		// The setting is read and split on commas on every call. Each entry is trimmed and
		// upper-cased before `valueOf`, so an unrecognized entry throws IllegalArgumentException.
		String[] objectList = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", String.class).split(",");
		for (String selectorRaw : objectList) {
			ObjectsChangelogEnum selector = ObjectsChangelogEnum.valueOf(selectorRaw.trim().toUpperCase());
			// The first NONE or ALL reached decides, so order matters. With "table,none", a table
			// change returns true at the first entry while a view change reaches NONE and returns
			// false; with "none,table", everything returns false.
			if (selector == ObjectsChangelogEnum.NONE) {
				return false;
			}
			if (selector == ObjectsChangelogEnum.ALL) {
				return true;
			}
			if (selector == descriptor.enumValue) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a relative prefix to raw SQL file paths (CreateProcedureChange, SQLFileChange)
	 * that are relative to the changelog file, so they still resolve correctly when the
	 * changeset is written to an include file placed deeper in the directory hierarchy
	 * than the master changelog.
	 */
	private static void adjustExternalFilePaths(ChangeSet changeSet, String includeFilePath) {
		// includeFilePath is relative to the master changelog dir (e.g., "objects/tables/foo.xml").
		// The number of path segments minus 1 is how many levels deep the include file is relative
		// to the master's directory. Each such level needs "../" to get back to the master dir.
		int depth = Paths.get(includeFilePath).getNameCount() - 1;
		// For example, "objects/public/tables/p.sql" has four name segments, so the depth is 3 and
		// the prefix is "../../../".
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			prefix.append("../");
		}
		String relativePrefix = prefix.toString();
		for (Change change : changeSet.getChanges()) {
			if (change instanceof CreateProcedureChange) {
				CreateProcedureChange procChange = (CreateProcedureChange) change;
				// Only paths flagged relative to the changelog file are prefixed; other paths are
				// left as they are. The change is modified in place, so each call adds another
				// prefix.
				if (procChange.getPath() != null && Boolean.TRUE.equals(procChange.isRelativeToChangelogFile())) {
					procChange.setPath(relativePrefix + procChange.getPath());
				}
			} else if (change instanceof SQLFileChange) {
				SQLFileChange sqlFileChange = (SQLFileChange) change;
				if (sqlFileChange.getPath() != null && Boolean.TRUE.equals(sqlFileChange.isRelativeToChangelogFile())) {
					sqlFileChange.setPath(relativePrefix + sqlFileChange.getPath());
				}
			}
		}
	}

	/**
	 * Looks up a descriptor for {@code change} by walking its class hierarchy
	 * first (for change types registered by explicit Class reference), then
	 * falling back to a {@code @DatabaseChange(name)} annotation lookup in
	 * {@link #NAME_BASED_REGISTRY}.
	 */
	static ChangeTypeDescriptor findDescriptor(Change change) {
		Class<?> current = change.getClass();
		// Stops at the first class that is not a Change, so Object is never looked up.
		while (current != null && Change.class.isAssignableFrom(current)) {
			// Exact-class lookup at each level, so the nearest registered ancestor wins.
			ChangeTypeDescriptor d = CHANGE_TYPE_REGISTRY.get(current);
			if (d != null) {
				return d;
			}
			current = current.getSuperclass();
		}
		// Fallback: name-based lookup
		DatabaseChange annotation = change.getClass().getAnnotation(DatabaseChange.class);
		if (annotation != null) {
			// Returns null when the annotated name has no entry, which callers treat as "not an
			// object type".
			return NAME_BASED_REGISTRY.get(annotation.name());
		}
		return null;
	}
}
