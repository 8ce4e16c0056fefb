/*
 * Turns a diff already computed by an earlier command step into a FormattedDiffModel and, when the
 * format argument is JSON, streams it as JSON to the command's output stream. validate rejects
 * format values outside DiffFormat, and getOrder places the step in the command's sequence. run
 * reads the DiffResult that an earlier step stored under DiffCommandStep.DIFF_RESULT's name.
 * buildFormattedDiffModel copies database details and the missing, unexpected and changed objects
 * into the model. streamSerialize then walks that model through the private write helpers, which
 * recurse through writeTypedValue for arbitrary difference values, while serialize offers a
 * separate in-memory rendering through FormattedDiffSerializer.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.diff.FormattedChangeObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabase;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabases;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.diff.FormattedDiffObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffSerializer;
import com.dradedex.liquibase.ext.diff.FormattedDifference;
import com.dradedex.liquibase.ext.serializer.JacksonStreamingJsonSnapshotSerializer;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.StringDiff;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.UnwrappedLiquibaseSerializable;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;

/**
 * This class should only be run from within other commands.  It should ONLY be run if there is a matching
 * upstream CommandStep that precedes it (i.e., some other CommandStep that runs BEFORE it).  This upstream step
 * should create the diff--the CommandStep in this file builds a FormattedDiffModel of that diff and provides it
 * to downstream steps.
 */
public class InternalFormattedDiffCommandStep extends AbstractCommandStep {

    /**
     * Single-element name under which the step registers; FORMAT_ARG is built against it and
     * defineCommandNames returns it.
     */
    public static final String[] COMMAND_NAME = {"internalFormattedDiff"};


    /**
     * Accepted values for the format argument, matched case-insensitively by name in validate and
     * run; only JSON makes run do any work, so TXT and NONE leave the step idle.
     */
    public enum DiffFormat {
        JSON,
        TXT,
        NONE;
    }

    /**
     * Defaults to TXT, so a command that never sets the format gets no JSON output and no
     * FormattedDiffModel from this step.
     */
    public static final CommandArgumentDefinition<String> FORMAT_ARG =
        new CommandBuilder(new String[][]{InternalFormattedDiffCommandStep.COMMAND_NAME})
            .argument("format", String.class)
            .defaultValue(DiffFormat.TXT.name())
            .description(ProStringUtil.markWithPro("Option to create JSON output"))
            .build();

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{
            InternalFormattedDiffCommandStep.COMMAND_NAME
        };
    }

    /**
     * Passes the parent's order through only when it is negative and the command is not diff;
     * every other case returns 1100. For example, a negative parent order under a command named
     * diff still yields 1100, while the same negative order under another command name is returned
     * unchanged.
     */
    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        int result = super.getOrder(commandDefinition);

        if (result < 0) {
            if (!commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0])) {
                //not the diff command
                return result;
            }
        }
        return 1100;
    }

    /**
     * Declares FormattedDiffModel as something this step can supply, though run only supplies it
     * on the JSON path.
     */
    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(FormattedDiffModel.class);
    }

    /**
     * Does nothing unless the format argument equals JSON ignoring case, so 'json' or 'Json' also
     * qualify. On that path an earlier step must have stored a DiffResult under DIFF_RESULT's
     * name, because buildFormattedDiffModel dereferences it at once.
     */
    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();

        String formatString = commandScope.getArgumentValue(FORMAT_ARG);

        if (DiffFormat.JSON.name().equalsIgnoreCase(formatString)) {
            // The license check is placed before the diff result is read or anything is written,
            // so output only begins after it has run.
            LicenseServiceUtils.checkProLicenseAndThrowException(DiffCommandStep.COMMAND_NAME);

            DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
            FormattedDiffModel model = buildFormattedDiffModel(diffResult);

            Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class).info("Streaming diff JSON output");
            // Timing wraps only the streaming write, not model building, so the logged
            // milliseconds cover serialization alone.
            long startTime = System.currentTimeMillis();

            streamSerialize(model, resultsBuilder.getOutputStream());

            long elapsed = System.currentTimeMillis() - startTime;
            // Counts are null-guarded so the summary log line cannot fail after the output has
            // already been written.
            int missing = model.missingObjects != null ? model.missingObjects.size() : 0;
            int unexpected = model.unexpectedObjects != null ? model.unexpectedObjects.size() : 0;
            int changed = model.changedObjects != null ? model.changedObjects.size() : 0;
            Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class).info(
                String.format("Diff JSON streaming serialization complete: %d missing, %d unexpected, %d changed objects written in %d ms",
                    missing, unexpected, changed, elapsed));

            // Provide the model to downstream steps
            commandScope.provideDependency(FormattedDiffModel.class, model);
            // statusCode 0 is only added on the JSON path; other formats add no result here.
            resultsBuilder.addResult("statusCode", 0);
        }
    }

    /**
     * Signals an unsupported format with IllegalArgumentException; 'NONE' also passes, since it is
     * a DiffFormat name.
     */
    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        String diffFormatArg = commandScope.getArgumentValue(FORMAT_ARG);

        if (!validateDiffFormat(diffFormatArg)) {
            String messageString = "\nWARNING: The diff command optional Pro parameter '--format' currently supports only 'TXT' or 'JSON' as values.  (Blank defaults to 'TXT')";

            throw new IllegalArgumentException(messageString);
        }
    }

    /**
     * Case-insensitive match against every DiffFormat name; a null argument matches nothing
     * because equalsIgnoreCase returns false for null, so null is rejected.
     */
    private static boolean validateDiffFormat(String diffFormatArg) {
        return Arrays.stream(DiffFormat.values()).anyMatch((t) -> t.toString().equalsIgnoreCase(diffFormatArg));
    }

    /**
     * Fills in database details first, then builds the model in three passes over missing,
     * unexpected and changed objects. Both snapshots, their databases and their connections must
     * be non-null, since URLs and product names are read from them directly.
     */
    public static FormattedDiffModel buildFormattedDiffModel(DiffResult diffResult) {
        Database targetSnapshotDatabase = diffResult.getComparisonSnapshot().getDatabase();
        Database referenceSnapshotDatabase = diffResult.getReferenceSnapshot().getDatabase();

        String targetUrl = targetSnapshotDatabase.getConnection().getURL();
        String targetProductName = targetSnapshotDatabase.getDatabaseProductName();
        StringDiff productVersionDiff = diffResult.getProductVersionDiff();
        // Both version strings come from the one StringDiff; either may be null, in which case
        // assignVersionInfo is skipped and the major version, plus the target's minor version,
        // stays an empty string.
        String targetVersion = productVersionDiff.getTargetVersion();

        // reference
        String referenceUrl = referenceSnapshotDatabase.getConnection().getURL();
        String referenceProductName = referenceSnapshotDatabase.getDatabaseProductName();
        String referenceVersion = productVersionDiff.getReferenceVersion();

        FormattedDiffModel formattedDiffModel = new FormattedDiffModel();
        // created holds the local time in Date.toString form rather than a machine-oriented
        // timestamp.
        formattedDiffModel.created = new Date().toString();
        formattedDiffModel.databases = new FormattedDiffDatabases();
        formattedDiffModel.databases.reference = new FormattedDiffDatabase();
        formattedDiffModel.databases.reference.name = referenceProductName;
        formattedDiffModel.databases.reference.majorVersion = "";
        if (referenceVersion != null) {
            assignVersionInfo(referenceVersion, "reference", formattedDiffModel);
        }
        formattedDiffModel.databases.reference.url = referenceUrl;
        formattedDiffModel.databases.target = new FormattedDiffDatabase();
        formattedDiffModel.databases.target.name = targetProductName;
        formattedDiffModel.databases.target.majorVersion = "";
        formattedDiffModel.databases.target.minorVersion = "";
        if (targetVersion != null) {
            assignVersionInfo(targetVersion, "target", formattedDiffModel);
        }
        formattedDiffModel.databases.target.url = targetUrl;

        // The reference snapshot's SnapshotControl filters both missing and unexpected objects, so
        // an object type it excludes is dropped from both lists. Changed objects are not passed
        // through this filter.
        SnapshotControl snapshotControl = diffResult.getReferenceSnapshot().getSnapshotControl();

        Set<? extends DatabaseObject> missingObjectsSet = diffResult.getMissingObjects();

        //
        // missing objects
        //
        for (DatabaseObject missingObject : missingObjectsSet) {
            if (!snapshotControl.shouldInclude(missingObject)) {
                continue;
            }

            // The second argument labels the entry kind; missing and unexpected objects use fixed
            // labels while changed objects pass an empty string.
            FormattedDiffObject formattedMissingObject = new FormattedDiffObject(missingObject, "missingObject");

            formattedDiffModel.missingObjects.add(formattedMissingObject);
        }

        //
        // unexpected objects
        //
        Set<? extends DatabaseObject> unexpectedObjectsSet = diffResult.getUnexpectedObjects();
        for (DatabaseObject unexpectedObject : unexpectedObjectsSet) {
            if (!snapshotControl.shouldInclude(unexpectedObject)) {
                continue;
            }

            FormattedDiffObject formattedUnexpectedObject = new FormattedDiffObject(unexpectedObject, "unexpectedObject");

            formattedDiffModel.unexpectedObjects.add(formattedUnexpectedObject);
        }

        //
        // changed objects
        //
        DatabaseSnapshot targetDatabaseSnapshot = diffResult.getComparisonSnapshot();
        Map<DatabaseObject, ObjectDifferences> changedObjectsSet = diffResult.getChangedObjects();
        for (Map.Entry<DatabaseObject, ObjectDifferences> changedObjectEntry : changedObjectsSet.entrySet()) {
            DatabaseObject changedDBObject = changedObjectEntry.getKey();
            ObjectDifferences objectDifferences = changedObjectEntry.getValue();

            // ## DIAGNOSTIC: Detect hashCode stability issues ##
            ObjectDifferences retrievedValue = changedObjectsSet.get(changedDBObject);
            // Looking a key up in the map it was just iterated from returns null only when its
            // hashCode or equals no longer agrees with its state at insertion. The loop still uses
            // the entry's own value, so this only logs at fine level and never skips the object.
            if (retrievedValue == null) {
                Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class).fine(
                        "hashCode instability detected for changed object: " +
                                "type=" + changedDBObject.getClass().getSimpleName() +
                                ", name=" + changedDBObject +
                                ", currentHashCode=" + changedDBObject.hashCode() +
                                ". This object's hashCode changed after insertion into the diff result map.");
            }

            Set<Difference> differencesSet = objectDifferences.getDifferences();
            // The changed object is looked up in the comparison snapshot, so the formatted entry
            // describes the target side's copy rather than the map key itself.
            DatabaseObject targetDbObject = targetDatabaseSnapshot.get(changedDBObject);

            FormattedDiffObject formattedChangedDBObject = new FormattedDiffObject(targetDbObject, "");
            FormattedChangeObject formattedChangeObject = new FormattedChangeObject(formattedChangedDBObject);

            // Each Difference is converted independently, in the iteration order of the
            // differences set.
            List<FormattedDifference> formattedDifferences = differencesSet.stream().map(d -> FormattedDifference.fromDifference(d)).collect(Collectors.toList());

            formattedChangeObject.differences.addAll(formattedDifferences);
            formattedDiffModel.changedObjects.add(formattedChangeObject);
        }

        return formattedDiffModel;
    }

    /**
     * Builds the whole serialized text in memory, unlike streamSerialize, then strips type tags
     * from it.
     */
    public static String serialize(FormattedDiffModel formattedModel) {
        FormattedDiffSerializer handler = new FormattedDiffSerializer();

        String serializedModel = handler.serialize(formattedModel, true);

        //
        // strip the "!!com.dradedex.liquibase..." type tags from the serialized output
        String serializedClassInfoRegex = "!!com.dradedex.liquibase.[^\\s]+ (.*)";
        // Because '.' excludes line breaks by default, (.*) keeps the rest of the same line: a
        // line '!!com.dradedex.liquibase.X value' becomes 'value'. The dots in the prefix are
        // unescaped and match any character.
        serializedModel = serializedModel.replaceAll(serializedClassInfoRegex, "$1");
        return serializedModel;
    }

    // ---- Streaming serialization ----
    // Writes FormattedDiffModel directly to an OutputStream using Jackson's JsonGenerator.

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Writes a root object holding one 'diff' object whose keys come in a fixed order: diffFormat,
     * created, databases, missingObjects, unexpectedObjects, changedObjects. The caller owns out:
     * with AUTO_CLOSE_TARGET disabled, closing the generator at the end of the try block leaves
     * the writer and the stream open. That is why flush is called explicitly before leaving.
     */
    static void streamSerialize(FormattedDiffModel model, OutputStream out) throws IOException {
        try (JsonGenerator gen = JSON_FACTORY.createGenerator(
                new OutputStreamWriter(out, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()))) {
            gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
            // Reuses the snapshot serializer's pretty printer so diff JSON is indented the same
            // way; createInstance gives this generator its own printer instance.
            gen.setPrettyPrinter(new JacksonStreamingJsonSnapshotSerializer.SnakeYamlStylePrettyPrinter().createInstance());

            gen.writeStartObject();
            gen.writeFieldName("diff");
            gen.writeStartObject();

            gen.writeNumberField("diffFormat", model.diffFormat);
            gen.writeStringField("created", model.created);
            // databases is omitted entirely when null, whereas missingObjects, unexpectedObjects
            // and changedObjects are always written, as empty arrays if their lists are null.
            writeDatabases(gen, model.databases);
            writeObjectArray(gen, "missingObjects", model.missingObjects);
            writeObjectArray(gen, "unexpectedObjects", model.unexpectedObjects);
            writeChangedArray(gen, model.changedObjects);

            gen.writeEndObject(); // diff
            gen.writeEndObject(); // root
            gen.flush();
        }
    }

    private static void writeDatabases(JsonGenerator gen, FormattedDiffDatabases databases) throws IOException {
        if (databases == null) {
            return;
        }
        gen.writeFieldName("databases");
        gen.writeStartObject();

        writeDatabase(gen, "reference", databases.reference);
        writeDatabase(gen, "target", databases.target);

        gen.writeEndObject();
    }

    /**
     * A null database side omits its whole key; within a side, each version field, name and url is
     * written only when non-null.
     */
    private static void writeDatabase(JsonGenerator gen, String fieldName, FormattedDiffDatabase database) throws IOException {
        if (database == null) {
            return;
        }
        gen.writeFieldName(fieldName);
        gen.writeStartObject();

        writeStringFieldIfNotNull(gen, "majorVersion", database.majorVersion);
        writeStringFieldIfNotNull(gen, "minorVersion", database.minorVersion);
        writeStringFieldIfNotNull(gen, "name", database.name);
        writeStringFieldIfNotNull(gen, "url", database.url);

        gen.writeEndObject();
    }

    /**
     * Produces elements shaped as an object with one key, the serialized object name, whose value
     * holds the location fields.
     */
    private static void writeObjectArray(JsonGenerator gen, String fieldName, List<FormattedDiffObject> objects) throws IOException {
        gen.writeFieldName(fieldName);
        gen.writeStartArray();
        if (objects != null) {
            for (FormattedDiffObject obj : objects) {
                // each entry is wrapped in an object keyed by its serialized name
                gen.writeStartObject();
                gen.writeFieldName(obj.getSerializedObjectName());
                writeDiffObjectFields(gen, obj);
                gen.writeEndObject();
            }
        }
        gen.writeEndArray();
    }

    /**
     * Each of the six location fields appears only when non-null, so an object with only a name
     * yields an inner object containing just name.
     */
    private static void writeDiffObjectFields(JsonGenerator gen, FormattedDiffObject obj) throws IOException {
        gen.writeStartObject();
        writeStringFieldIfNotNull(gen, "name", obj.getName());
        writeStringFieldIfNotNull(gen, "type", obj.getType());
        writeStringFieldIfNotNull(gen, "relationName", obj.getRelationName());
        writeStringFieldIfNotNull(gen, "schemaName", obj.getSchemaName());
        writeStringFieldIfNotNull(gen, "catalogName", obj.getCatalogName());
        writeStringFieldIfNotNull(gen, "tablespace", obj.getTablespace());
        gen.writeEndObject();
    }

    /**
     * Uses the same wrapper layout as writeObjectArray with the same six fields inlined, then
     * appends differences inside the inner object.
     */
    private static void writeChangedArray(JsonGenerator gen, List<FormattedChangeObject> changedObjects) throws IOException {
        gen.writeFieldName("changedObjects");
        gen.writeStartArray();
        if (changedObjects != null) {
            for (FormattedChangeObject changeObj : changedObjects) {
                gen.writeStartObject();
                gen.writeFieldName(changeObj.getSerializedObjectName());
                gen.writeStartObject();

                writeStringFieldIfNotNull(gen, "name", changeObj.getName());
                writeStringFieldIfNotNull(gen, "type", changeObj.getType());
                writeStringFieldIfNotNull(gen, "relationName", changeObj.getRelationName());
                writeStringFieldIfNotNull(gen, "schemaName", changeObj.getSchemaName());
                writeStringFieldIfNotNull(gen, "catalogName", changeObj.getCatalogName());
                writeStringFieldIfNotNull(gen, "tablespace", changeObj.getTablespace());

                writeDifferences(gen, changeObj.getDifferences());

                gen.writeEndObject(); // inner object
                gen.writeEndObject(); // wrapper object
            }
        }
        gen.writeEndArray();
    }

    private static void writeDifferences(JsonGenerator gen, List<FormattedDifference> differences) throws IOException {
        // Unlike the object arrays, an absent or empty differences list omits the key instead of
        // writing an empty array.
        if (differences == null || differences.isEmpty()) {
            return;
        }
        gen.writeFieldName("differences");
        gen.writeStartArray();
        for (FormattedDifference diff : differences) {
            // each difference is wrapped in an object keyed by its serialized name
            gen.writeStartObject();
            gen.writeFieldName(diff.getSerializedObjectName());
            gen.writeStartObject();

            // Compared and reference values go through writeTypedField, so a null value drops its
            // key while a non-null one may be a number, list, map or nested serializable.
            writeTypedField(gen, "comparedValue", diff.getComparedValue());
            writeStringFieldIfNotNull(gen, "field", diff.getField());
            writeStringFieldIfNotNull(gen, "message", diff.getMessage());
            writeTypedField(gen, "referenceValue", diff.getReferenceValue());

            gen.writeEndObject();
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }

    // ---- Helpers ----

    private static void writeStringFieldIfNotNull(JsonGenerator gen, String fieldName, String value) throws IOException {
        if (value != null) {
            gen.writeStringField(fieldName, value);
        }
    }

    /**
     * Writes a typed field where the value can be any Object type.
     */
    private static void writeTypedField(JsonGenerator gen, String fieldName, Object value) throws IOException {
        if (value == null) {
            // Skip null values in the output.
            return;
        }
        // Top-level nulls never reach writeTypedValue from here, so its writeNull branch serves
        // only nested values.
        gen.writeFieldName(fieldName);
        writeTypedValue(gen, value);
    }

    /**
     * Writes a typed Java value. Handles LiquibaseSerializable objects by writing their
     * serializable fields.
     */
    private static void writeTypedValue(JsonGenerator gen, Object value) throws IOException {
        // Reached with null for elements inside collections and values inside maps, which are
        // written as JSON null rather than skipped.
        if (value == null) {
            gen.writeNull();
        } else if (value instanceof String) {
            gen.writeString((String) value);
        } else if (value instanceof Boolean) {
            gen.writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            writeNumber(gen, (Number) value);
        } else if (value instanceof Enum<?>) {
            gen.writeString(((Enum<?>) value).name());
        } else if (value instanceof Collection<?>) {
            writeCollection(gen, (Collection<?>) value);
        } else if (value instanceof UnwrappedLiquibaseSerializable) {
            writeSerializableFields(gen, (LiquibaseSerializable) value);
        } else if (value instanceof LiquibaseSerializable) {
            writeWrappedSerializable(gen, (LiquibaseSerializable) value);
        } else if (value instanceof Map<?, ?>) {
            writeMap(gen, (Map<?, ?>) value);
        } else {
            // Fallback: use toString()
            gen.writeString(value.toString());
        }
    }

    /**
     * Listed numeric types keep full precision. Any other Number, such as Short or AtomicInteger,
     * falls to longValue, which drops a fraction, so a custom Number holding 2.9 is written as 2.
     */
    private static void writeNumber(JsonGenerator gen, Number value) throws IOException {
        if (value instanceof BigInteger) {
            gen.writeNumber((BigInteger) value);
        } else if (value instanceof BigDecimal) {
            gen.writeNumber((BigDecimal) value);
        } else if (value instanceof Long) {
            gen.writeNumber((Long) value);
        } else if (value instanceof Integer) {
            gen.writeNumber((Integer) value);
        } else if (value instanceof Double) {
            gen.writeNumber((Double) value);
        } else if (value instanceof Float) {
            gen.writeNumber((Float) value);
        } else {
            gen.writeNumber(value.longValue());
        }
    }

    /**
     * Recurses per element, so nested collections become nested arrays and null elements become
     * JSON null.
     */
    private static void writeCollection(JsonGenerator gen, Collection<?> coll) throws IOException {
        gen.writeStartArray();
        for (Object item : coll) {
            writeTypedValue(gen, item);
        }
        gen.writeEndArray();
    }

    /**
     * Writes a LiquibaseSerializable object wrapped in an object keyed by its serialized object name.
     */
    private static void writeWrappedSerializable(JsonGenerator gen, LiquibaseSerializable value) throws IOException {
        gen.writeStartObject();
        gen.writeFieldName(value.getSerializedObjectName());
        writeSerializableFields(gen, value);
        gen.writeEndObject();
    }

    /**
     * Keys are written via toString, so each key must be non-null; values recurse through
     * writeTypedValue, and key order follows the map's own iteration order.
     */
    private static void writeMap(JsonGenerator gen, Map<?, ?> map) throws IOException {
        gen.writeStartObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            gen.writeFieldName(entry.getKey().toString());
            writeTypedValue(gen, entry.getValue());
        }
        gen.writeEndObject();
    }

    /**
     * Writes the serializable fields of a LiquibaseSerializable object as a JSON object,
     * sorted by name and skipping null or empty values.
     */
    private static void writeSerializableFields(JsonGenerator gen, LiquibaseSerializable obj) throws IOException {
        gen.writeStartObject();
        // Copies the field names into a list so snapshotId can be removed and the rest sorted
        // without touching the object's own collection. Sorting makes output order stable: fields
        // type, name, snapshotId are written as name then type.
        List<String> fields = new ArrayList<>(obj.getSerializableFields());
        fields.remove("snapshotId");
        Collections.sort(fields);
        for (String field : fields) {
            Object fieldValue = obj.getSerializableFieldValue(field);
            // Empty collections and maps are skipped like nulls, so a field holding an empty list
            // disappears rather than appearing as an empty array.
            if (fieldValue != null
                    && !(fieldValue instanceof Collection<?> && ((Collection<?>) fieldValue).isEmpty())
                    && !(fieldValue instanceof Map<?, ?> && ((Map<?, ?>) fieldValue).isEmpty())) {
                gen.writeFieldName(field);
                writeTypedValue(gen, fieldValue);
            }
        }
        gen.writeEndObject();
    }

    /**
     * Splits on literal dots, so '14.2.1' gives major '14' and minor '2', and '15' gives major
     * '15' and minor ''. Any label other than exactly 'reference' updates the target entry, and
     * both FormattedDiffDatabase objects must already exist before this is called.
     */
    private static String[] assignVersionInfo(String referenceVersion, String reference, FormattedDiffModel formattedDiffModel) {
        if (referenceVersion == null) {
            return new String[0];
        }

        String[] referenceVersionParts = referenceVersion.split("\\.");

        String majorVersion = referenceVersionParts[0];
        String minorVersion = (referenceVersionParts.length > 1) ? referenceVersionParts[1] : "";

        if (reference.equals("reference")) {
            formattedDiffModel.databases.reference.majorVersion = majorVersion;
            formattedDiffModel.databases.reference.minorVersion = minorVersion;
        }
        else {
            formattedDiffModel.databases.target.majorVersion = majorVersion;
            formattedDiffModel.databases.target.minorVersion = minorVersion;
        }

        return referenceVersionParts;
    }

    /**
     * Returning true marks the step as internal to the command framework.
     */
    @Override
    public boolean isInternal() {
        return true;
    }
}
