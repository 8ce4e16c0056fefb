/*
 * Turns Liquibase serializable objects, mainly database snapshots, into JSON by writing tokens
 * straight to a Jackson generator rather than building a whole tree first. serialize buffers the
 * output in memory and decodes it, while write streams a pretty-printed snapshot directly to the
 * caller's stream; both go through streamSerialize. A snapshot whose field set matches the
 * expected one takes the streamSnapshot path, which fixes the field order and sorts stored objects
 * by type name and then by Liquibase's comparator. Any other object is first turned into maps and
 * lists by the inherited toMap and then walked by writeObject. Scalars that need their Java type
 * kept are written as strings with a "!{class}" suffix.
 */
package com.dradedex.liquibase.ext.serializer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.diff.compare.DatabaseObjectCollectionComparator;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.yaml.YamlSnapshotSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.DatabaseFunction;
import liquibase.statement.SequenceCurrentValueFunction;
import liquibase.statement.SequenceNextValueFunction;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.ISODateFormat;

/**
 * A custom {@link SnapshotSerializer} that uses Jackson's streaming API to write
 * snapshot data as JSON. It produces a more compact JSON by omitting null values.
 */
public class JacksonStreamingJsonSnapshotSerializer extends YamlSnapshotSerializer {

    /**
     * One factory is shared by every instance; each streamSerialize call creates its own generator
     * from it.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    @Override
    public String[] getValidFileExtensions() {
        return new String[]{"json"};
    }

    @Override
    public String serialize(LiquibaseSerializable object, boolean pretty) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            streamSerialize(object, baos, pretty);
            // Decodes with the same configured encoding that streamSerialize used for its writer,
            // so the bytes and the string agree.
            return baos.toString(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("OutOfMemoryError during snapshot serialization.", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to serialize object", e);
        }
    }

    @Override
    public void write(DatabaseSnapshot snapshot, OutputStream out) throws IOException {
        // Snapshots written to a stream are always pretty-printed, and streamSerialize closes out
        // when it finishes.
        streamSerialize(snapshot, out, true);
    }

    /**
     * The fast snapshot path is taken only when the snapshot reports exactly these six field
     * names; a set with one more or one fewer name goes through toMap instead.
     */
    private static final Set<String> EXPECTED_SNAPSHOT_FIELDS = Set.of("created", "database", "metadata", "objects", "referencedObjects", "snapshotControl");

    public void streamSerialize(LiquibaseSerializable object, OutputStream outputStream, boolean pretty) throws IOException {
        // The generator is declared second, so it is closed first and flushes into the writer
        // before the writer closes. Closing the OutputStreamWriter also closes the caller's
        // stream.
        try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
             JsonGenerator generator = jsonFactory.createGenerator(writer)) {

            if (pretty) {
                // A fresh printer is created for each call because it keeps nesting state while
                // writing.
                generator.setPrettyPrinter(new SnakeYamlStylePrettyPrinter().createInstance());
            }

            try {
                if ((object instanceof DatabaseSnapshot snapshot) && EXPECTED_SNAPSHOT_FIELDS.equals(snapshot.getSerializableFields())) {
                    // The writing runs inside a child Scope that holds the object under this key,
                    // so code called while serializing, such as toMap, can look it up.
                    Scope.child("DatabaseSnapshot.snapshotScope", snapshot,
                            () -> {
                                streamSnapshot(generator, snapshot);
                                generator.flush();
                            });
                } else {
                    Scope.child("DatabaseSnapshot.snapshotScope", object,
                            () -> {
                                Object transformedObject = toMap(object);
                                writeObject(generator, transformedObject);
                                generator.flush();
                            });
                }
            } catch (Exception e1) {
                throw new IOException(e1);
            }
        }
    }

    /**
     * Writes {"<serialized name>": {...}} with fields in a fixed order that puts referencedObjects
     * last. Null values, collections with no types and maps that are empty after null filtering
     * leave no key at all.
     */
    private void streamSnapshot(JsonGenerator generator, DatabaseSnapshot snapshot) throws IOException {
        generator.writeStartObject();

        generator.writeFieldName(snapshot.getSerializedObjectName());
        generator.writeStartObject();

        List<String> fields = List.of("created", "database", "metadata", "objects", "snapshotControl", "referencedObjects");
        for (String field : fields) {
            Object value = snapshot.getSerializableFieldValue(field);
            if (value == null) {
                continue;
            }

            if (value instanceof DatabaseObjectCollection) {
                DatabaseObjectCollection collection = (DatabaseObjectCollection) value;
                // A collection with no object types is left out completely instead of being
                // written as an empty object.
                if (!collection.toMap().isEmpty()) {
                    generator.writeFieldName(field);
                    streamObjectCollection(generator, collection);
                }
            } else if (value instanceof LiquibaseSerializable) {
                LiquibaseSerializable serializable = (LiquibaseSerializable) value;
                generator.writeFieldName(field);
                // If toMap returns null, writeObject writes a JSON null under the field name.
                Object transformed = toMap(serializable);
                writeObject(generator, transformed);
            } else if (value instanceof Map) {
                Map<?, ?> filtered;
                // A map whose values are all null is dropped, not written as {}.
                if (!(filtered = filterNullValues((Map<?, ?>) value)).isEmpty()) {
                    generator.writeFieldName(field);
                    writeObject(generator, filtered);
                }
            } else {
                generator.writeFieldName(field);
                writeObject(generator, value);
            }
        }

        generator.writeEndObject();
        generator.writeEndObject();
    }


    /**
     * Builds an object keyed by fully qualified class name. The TreeMap orders the keys, so
     * "liquibase.structure.core.Column" comes before "liquibase.structure.core.Table", and each
     * type's objects are sorted with DatabaseObjectCollectionComparator. The key and its array are
     * started only when the first object that converts to non-null appears, so a type whose
     * objects all convert to null leaves no key.
     */
    private void streamObjectCollection(JsonGenerator generator, DatabaseObjectCollection collection) throws IOException {
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> types = collection.toMap();

        TreeMap<String, List<DatabaseObject>> sortedTypes = new TreeMap<>();
        for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : types.entrySet()) {
            List<DatabaseObject> sorted;
            (sorted = new ArrayList<>(entry.getValue())).sort(new DatabaseObjectCollectionComparator());
            sortedTypes.put(entry.getKey().getName(), sorted);
        }

        generator.writeStartObject();
        for (Map.Entry<String, List<DatabaseObject>> typeEntry : sortedTypes.entrySet()) {
            boolean typeStarted = false;
            for (DatabaseObject obj : typeEntry.getValue()) {
                Object transformed = toMap(obj);
                if (transformed != null) {
                    if (!typeStarted) {
                        generator.writeFieldName(typeEntry.getKey());
                        generator.writeStartArray();
                        typeStarted = true;
                    }
                    writeObject(generator, transformed);
                }
            }
            if (typeStarted) {
                generator.writeEndArray();
            }
        }
        generator.writeEndObject();
    }

    /**
     * Returns a new LinkedHashMap that keeps the input's iteration order and drops entries with
     * null values.
     */
    private static Map<?, ?> filterNullValues(Map<?, ?> map) {
        LinkedHashMap<Object,Object> filtered = new LinkedHashMap<>();
        for (Map.Entry<?,?> entry : map.entrySet()) {
            Map.Entry<?, ?> entry1;
            if ((entry1 = entry).getValue() != null) {
                filtered.put(entry1.getKey(),entry1.getValue());
            }
        }
        return filtered;
    }

    /**
     * The order of the checks matters: a LiquibaseSerializable is written as a full object even if
     * it is also a Collection or a Map.
     */
    private void writeObject(JsonGenerator generator, Object object) throws IOException {
        if (object == null) {
            generator.writeNull();
        } else if (object instanceof LiquibaseSerializable) {
            writeFullObject(generator, (LiquibaseSerializable) object);
        } else if (object instanceof Collection) {
            writeCollection(generator, (Collection<?>) object);
        } else if (object instanceof Map) {
            writeMap(generator, (Map<?, ?>) object);
        } else if (object instanceof DatabaseObjectCollection) {
            writeDatabaseObjectCollection(generator, (DatabaseObjectCollection) object);
        } else {
            writePrimitive(generator, object);
        }
    }

    /**
     * Writes {"<serialized name>": {...}} with fields sorted alphabetically, except that
     * referencedObjects is moved to the end. For example, {name, referencedObjects, attributes}
     * becomes attributes, name, referencedObjects. Null values are skipped.
     */
    private void writeFullObject(JsonGenerator generator, LiquibaseSerializable object) throws IOException {
        generator.writeStartObject();
        generator.writeFieldName(object.getSerializedObjectName());
        generator.writeStartObject();

        Set<String> fields = object.getSerializableFields();
        List<String> sortedFields;
        Collections.sort(sortedFields = new ArrayList<>(fields));

        // The field is removed and then appended, so it ends up last no matter where sorting
        // placed it.
        if (sortedFields.contains("referencedObjects")) {
            sortedFields.remove("referencedObjects");
            sortedFields.add("referencedObjects");
        }

        for (String field : sortedFields) {
            Object value;
            if ((value = object.getSerializableFieldValue(field)) == null) {
                continue;
            }

            // The objects of a snapshot that reaches this path are streamed from the collection as
            // they are, without a toMap conversion.
            if (object instanceof DatabaseSnapshot && "objects".equals(field) && (value instanceof DatabaseObjectCollection)) {
                generator.writeFieldName(field);
                DatabaseObjectCollection collection = (DatabaseObjectCollection) value;
                streamDatabaseObjectCollection(generator, collection);
            } else {
                generator.writeFieldName(field);
                writeObject(generator, value);
            }
        }

        generator.writeEndObject();

        generator.writeEndObject();
    }

    /**
     * Unlike streamObjectCollection, this keeps the map's own iteration order, does not sort, and
     * writes each object through writeFullObject. Types with an empty set get no key.
     */
    private void streamDatabaseObjectCollection(JsonGenerator generator, DatabaseObjectCollection collection) throws IOException {
        generator.writeStartObject();
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> types;

        for (Map.Entry entry : (types = collection.toMap()).entrySet()) {
            Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry1;
            String typeName = (entry1 = (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>>) entry).getKey().getName();

            Set<? extends DatabaseObject> objects;
            if (!(objects = entry1.getValue()).isEmpty()) { // only if non-empty
                generator.writeFieldName(typeName);
                generator.writeStartArray();
                for (DatabaseObject obj : objects) {
                    writeObject(generator, obj);
                }
                generator.writeEndArray();
            }
        }
        generator.writeEndObject();
    }

    private void writeDatabaseObjectCollection(JsonGenerator generator, DatabaseObjectCollection collection) throws IOException {
        streamDatabaseObjectCollection(generator, collection);
    }


    private void writeCollection(JsonGenerator generator, Collection<?> collection) throws IOException {
        generator.writeStartArray();
        for (Object item : collection) {
            writeObject(generator, item);
        }
        generator.writeEndArray();
    }

    /**
     * Keys are written with toString, in the map's iteration order.
     */
    private void writeMap(JsonGenerator generator, Map<?, ?> map) throws IOException {
        generator.writeStartObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            generator.writeFieldName(entry.getKey().toString());
            writeObject(generator, entry.getValue());
        }
        generator.writeEndObject();
    }

    /**
     * Strings are written unchanged. Values that need type information are written as
     * "text!{class}"; for example, Long 7 becomes "7!{java.lang.Long}". Double and Float are
     * written as native JSON numbers, booleans as JSON booleans, and everything else as its
     * toString.
     */
    private void writePrimitive(JsonGenerator generator, Object value) throws IOException {
        if (value instanceof String) {
            generator.writeString((String) value);
        } else if (shouldAddTypeInformation(value)) {
            String formattedValue;
            // java.sql.Date is a subclass of java.util.Date, so it is also formatted here with
            // ISODateFormat.
            if (value instanceof Date) {
                formattedValue = new ISODateFormat().format((Date) value);
            } else if (value instanceof Enum) {
                // Enums use name() rather than toString(), so an overridden toString does not
                // change the output.
                formattedValue = ((Enum<?>) value).name();
            } else {
                formattedValue = value.toString();
            }
            generator.writeString(formattedValue + "!{" + value.getClass().getName() + "}");
        } else if (value instanceof Number) {
            if (value instanceof Integer) {
                generator.writeNumber(((Integer) value).intValue());
            } else if (value instanceof Long) {
                generator.writeNumber(((Long) value).longValue());
            } else if (value instanceof Double) {
                generator.writeNumber(((Double) value).doubleValue());
            } else if (value instanceof Float) {
                generator.writeNumber(((Float) value).floatValue());
            } else {
                // Fallback for other number types that cannot be written as native JSON numbers
                generator.writeString(value.toString());
            }
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else {
            generator.writeString(value.toString());
        }
    }

     /**
      * Because && binds tighter than ||, the Number clause means any Number that is neither a
      * Double nor a Float. So Integer, Long, BigInteger and BigDecimal all return true, while 1.5
      * as a Double returns false.
      */
     private boolean shouldAddTypeInformation(Object value) {
        if (value instanceof DatabaseFunction ||
            value instanceof SequenceNextValueFunction ||
            value instanceof SequenceCurrentValueFunction ||
            value instanceof Date ||
            value instanceof java.sql.Date ||
            value instanceof Integer ||
            value instanceof BigInteger ||
            value instanceof Number &&
            !(value instanceof Double) &&
            !(value instanceof Float) ||
            value instanceof Enum) {
            return true;
        }

        return false;
    }

     @Override
     public int getPriority() {
       // This rank is what Liquibase uses to choose among snapshot serializers for the json
       // extension.
       return 5;
     }

    /**
     * Prints each array element on its own line, indented two spaces per nesting level. Object
     * indentation is left to DefaultPrettyPrinter.
     */
    public static class SnakeYamlStylePrettyPrinter extends DefaultPrettyPrinter {

        public SnakeYamlStylePrettyPrinter() {
            super();
            // Replaces the parent's inline array indenter, which would keep elements on a single
            // line.
            _arrayIndenter = new ArrayLineIndenter();
        }

        @Override
        public DefaultPrettyPrinter createInstance() {
            // Applies the default separators through the overridden withSeparators, which sets the
            // field separator to ": ". This gives "key": value rather than the parent's spaced
            // colon.
            return new SnakeYamlStylePrettyPrinter().withSeparators(Separators.createDefaultInstance());
        }

        @Override
        public DefaultPrettyPrinter withSeparators(Separators separators) {
            // Changes this instance and returns it instead of making a copy. That works here
            // because createInstance calls it on a brand-new printer.
            _separators = separators;
            _objectFieldValueSeparatorWithSpaces = separators.getObjectFieldValueSeparator() + " ";
            return this;
        }

        @Override
        public void writeArrayValueSeparator(JsonGenerator g) throws IOException {
            // The comma goes straight after the value; the line break and indentation for the next
            // element follow it.
            g.writeRaw(',');
            _arrayIndenter.writeIndentation(g, _nesting);
        }

        @Override
        public void beforeArrayValues(JsonGenerator g) throws IOException {
            _arrayIndenter.writeIndentation(g, _nesting);
        }

        /**
         * The parent raises _nesting when an array starts with a non-inline indenter, and this
         * indenter is never inline, so the decrement keeps the levels balanced. A non-empty array
         * closes on its own line at the outer level, while an empty one gets the empty-array
         * separator. A line break is also written after ']', so whatever follows starts on a new
         * line.
         */
        @Override
        public void writeEndArray(JsonGenerator g, int nrOfValues) throws IOException {
            if (!_arrayIndenter.isInline()) {
                --_nesting;
            }
            if (nrOfValues > 0) {
                _arrayIndenter.writeIndentation(g, _nesting);
            } else {
                g.writeRaw(_arrayEmptySeparator);
            }
            g.writeRaw(']');
            _arrayIndenter.writeIndentation(g, _nesting);
        }

        private static class ArrayLineIndenter implements Indenter {
            @Override
            public boolean isInline() {
                return false;
            }

            @Override
            public void writeIndentation(JsonGenerator g, int level) throws IOException {
                g.writeRaw(System.lineSeparator());
                for (int i = 0; i < level; i++) {
                    g.writeRaw("  ");
                }
            }
        }
    }
}
