package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.LiquibaseParseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

/**
 * Streaming JSON snapshot parser that uses Jackson's streaming parser
 * instead of loading the entire JSON into memory as a tree.
 * <p>
 * Objects are read one at a time while streaming:
 * - Using Jackson's streaming API (lower memory overhead)
 * - Processing objects incrementally during streaming
 * - Avoiding loading the entire JSON tree into memory
 * <p>
 * Extends ProJsonSnapshotParser to inherit snapshot restoration utilities.
 */
public class JacksonStreamingJsonSnapshotParser extends ProJsonSnapshotParser {

    private static final int PROGRESS_LOG_INTERVAL = 50000; // Log every 50k objects

    @SuppressWarnings("java:S2095")
    @Override
    public DatabaseSnapshot parse(String path, ResourceAccessor resourceAccessor) throws LiquibaseParseException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // Fall back to standard parser
            return super.parse(path, resourceAccessor);
        }

        // Use streaming parser
        try {
            final Resource resource = resourceAccessor.get(path);
            if (resource == null) {
                throw new LiquibaseParseException(path + " does not exist");
            }

            try (InputStream inputStream = resource.openInputStream()) {
                return parseStreaming(inputStream, path, resourceAccessor);
            }
        } catch (LiquibaseParseException e) {
            throw e;
        } catch (Exception e) {
            throw new LiquibaseParseException(e);
        }
    }

    @SuppressWarnings("java:S3776")
    private DatabaseSnapshot parseStreaming(InputStream inputStream, String path, ResourceAccessor resourceAccessor) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();

        try (JsonParser parser = factory.createParser(new InputStreamReader(inputStream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()))) {


            // State for parsing
            ProRestoredDatabaseSnapshot snapshot = null;
            Database database = null;
            Map<String, Object> metadata = null;
            Map<String, DatabaseObject> standardObjects = new HashMap<>();
            Map<String, DatabaseObject> referencedObjects = new HashMap<>();
            Map<String, DatabaseObject> allObjects = new HashMap<>();
            Map<String, String> snapshotIdToName = new HashMap<>();

            // Navigate to 'snapshot' object
            advanceToField(parser, "snapshot");
            // At this point, parser is positioned after START_OBJECT of 'snapshot'
            // Continue parsing fields directly until we reach END_OBJECT of 'snapshot'
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.currentName();
                parser.nextToken();

                switch (fieldName) {
                    case "database":
                        database = parseDatabaseSection(parser, mapper);
                        snapshot = new ProRestoredDatabaseSnapshot(database);

                        break;
                    case "objects":
                        ensureDatabaseInitialized(database, path);
                        streamObjectsSection(parser, mapper, standardObjects, allObjects, snapshotIdToName, resourceAccessor);
                        break;
                    case "referencedObjects":
                        ensureDatabaseInitialized(database, path);
                        streamObjectsSection(parser, mapper, referencedObjects, allObjects, snapshotIdToName, resourceAccessor);
                        break;
                    case "metadata":
                        // Parse metadata
                        metadata = parseMetadataSection(parser, mapper);
                        break;
                    default:
                        // Skip other fields
                        parser.skipChildren();
                        break;
                }
            }

            if (snapshot == null) {
                throw new LiquibaseParseException("JSON snapshot missing required 'database' section: " + path);
            }

            // Add metadata to snapshot
            if (metadata != null) {
                for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                    snapshot.getMetadata().put(entry.getKey(), entry.getValue());
                }
            }

            // Set snapshotId to name mapping using the pre-built map
            snapshot.setSnapshotIdToNameMap(snapshotIdToName);

            // Resolve references and populate
            snapshot.resolveReferencesAndPopulate(standardObjects, referencedObjects, allObjects);

            handleUnresolvedReferences(snapshot, path);

            return snapshot;
        }
    }

    /**
     * Advances parser to the specified field name.
     */
    private void advanceToField(JsonParser parser, String fieldName) throws IOException, LiquibaseParseException {
        while (parser.nextToken() != null) {
            if (parser.currentToken() == JsonToken.FIELD_NAME && fieldName.equals(parser.currentName())) {
                parser.nextToken(); // Move to value
                return;
            }
        }
        throw new LiquibaseParseException("Could not find '" + fieldName + "' in JSON snapshot");
    }

    /**
     * Parses the database section and creates the Database instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Database parseDatabaseSection(JsonParser parser, ObjectMapper mapper) throws Exception {
        // Current token should be START_OBJECT (the database object)
        // Use Jackson to read the entire database section as a JsonNode
        JsonNode databaseNode = mapper.readTree(parser);

        JsonNode shortNameNode = databaseNode.get("shortName");
        if (shortNameNode == null) {
            throw new LiquibaseParseException("JSON snapshot 'database' section missing required 'shortName' field");
        }

        String shortName = shortNameNode.asText();
        Database database = DatabaseFactory.getInstance().getDatabase(shortName);

        database = (Database) database.getClass().getConstructor().newInstance();
        OfflineConnection offlineConnection = new OfflineConnection("offline:" + shortName, null);

        JsonNode majorVersionNode = databaseNode.get("majorVersion");

        if (majorVersionNode != null) {
            offlineConnection.setDatabaseMajorVersion(Integer.parseInt(majorVersionNode.asText()));
        }
        JsonNode minorVersionNode = databaseNode.get("minorVersion");
        if (minorVersionNode != null) {
            offlineConnection.setDatabaseMinorVersion(Integer.parseInt(minorVersionNode.asText()));
        }
        JsonNode productVersionNode = databaseNode.get("productVersion");
        if (productVersionNode != null) {
            offlineConnection.setProductVersion(productVersionNode.asText());
        }
        JsonNode userNode = databaseNode.get("user");
        if (userNode != null) {
            offlineConnection.setConnectionUserName(userNode.asText());
        }
        database.setConnection(offlineConnection);

        return database;
    }

    /**
     * Parses the metadata section.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseMetadataSection(JsonParser parser, ObjectMapper mapper)
        throws IOException {
        // Use Jackson to read the entire metadata section as a JsonNode
        JsonNode metadataNode = mapper.readTree(parser);
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadataNode.properties().forEach(entry -> metadata.put(entry.getKey(), jsonNodeToValue(entry.getValue())));
        return metadata;
    }

    /**
     * Streams through the objects section, loading objects one at a time
     * without building the entire JSON tree in memory.
     * Also collects snapshotId to name mapping during parsing for
     * use in initializing Database.snapshotIdToNameMap.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void streamObjectsSection(JsonParser parser,
                                       ObjectMapper mapper,
                                       Map<String, DatabaseObject> targetMap,
                                       Map<String, DatabaseObject> allObjects,
                                       Map<String, String> snapshotIdToName,
                                       ResourceAccessor resourceAccessor) throws Exception {
        // Current token should be START_OBJECT (the objects object)
        int objectCount = 0;

        // Navigate class names within objects
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String className = parser.currentName();
            parser.nextToken(); // Move to START_ARRAY

            Class<? extends DatabaseObject> objectClass = (Class<? extends DatabaseObject>) Class.forName(className);

            // Parse array of objects of this class
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // Use Jackson to read the object as a JsonNode
                JsonNode objectNode = mapper.readTree(parser);

                // Get snapshotId and objectName
                String snapshotId = null;
                Map.Entry<String, JsonNode> objectFieldEntry = objectNode.properties().iterator().next();
                String objectName = objectFieldEntry.getKey();
                JsonNode objectFieldNode = objectNode.get(objectName);
                // Create a Map from the object's fields
                Map<String, Object> objectFieldsMap = jsonNodeToMap(objectFieldNode);

                ParsedNode parsedNode = new ParsedNode(null, objectName);
                parsedNode.setValue(objectFieldsMap);

                DatabaseObject dbObject = objectClass.getConstructor().newInstance();
                dbObject.load(parsedNode, resourceAccessor);
                snapshotId = dbObject.getSnapshotId();

                String key = className + "#" + snapshotId;
                targetMap.put(key, dbObject);
                allObjects.put(key, dbObject);

                // Build snapshotId to name mapping for Database.snapshotIdToNameMap initialization
                String name = dbObject.getName();
                if (name != null && snapshotId != null) {
                    snapshotIdToName.put(snapshotId, name);
                }
                objectCount++;

                // Log progress for large snapshots
                if (objectCount % PROGRESS_LOG_INTERVAL == 0) {
                    Scope.getCurrentScope().getLog(getClass()).info("Streaming JSON parser: loaded " + objectCount + " objects...");
                }
            }
        }

        Scope.getCurrentScope().getLog(getClass()).info("Streaming JSON parser: completed loading " + objectCount + " objects");
    }

    /**
     * Converts a JsonNode to a Map for use with ParsedNode.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> jsonNodeToMap(JsonNode objectNode) {
        Map<String, Object> map = new LinkedHashMap<>();
        objectNode.properties().forEach(entry -> map.put(entry.getKey(), jsonNodeToValue(entry.getValue())));
        return map;
    }

    /**
     * Converts a JsonNode value to the appropriate Java type.
     */
    @SuppressWarnings("unchecked")
    private Object jsonNodeToValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }

        if (node.isTextual()) {
            return node.asText();
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isInt()) {
            return node.asInt();
        } else if (node.isLong()) {
            return node.asLong();
        } else if (node.isDouble() || node.isFloat()) {
            return node.asDouble();
        } else if (node.isBigInteger()) {
            return node.bigIntegerValue();
        } else if (node.isBigDecimal()) {
            return node.decimalValue();
        } else if (node.isObject()) {
            return jsonNodeToMap(node);
        } else if (node.isArray()) {
            List<Object> list = new ArrayList<>(node.size());
            for (JsonNode element : node) {
                list.add(jsonNodeToValue(element));
            }
            return list;
        }

        return node.asText();
    }

    /**
     * Validates that the database section has been parsed before objects.
     *
     * @throws LiquibaseParseException if database is null
     */
    private void ensureDatabaseInitialized(Database database, String path) throws LiquibaseParseException {
        if (database == null) {
            throw new LiquibaseParseException("JSON snapshot '" + path + "' must contain 'database' section before 'objects'. " +
                    "The 'database' section was not found or appears after the objects.");
        }
    }

    @Override
    public int getPriority() {
        return 15;
    }
}
