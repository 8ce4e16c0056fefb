package com.dradedex.liquibase.ext.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParserSupportedFileExtension;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.servicelocator.PrioritizedService;

public class ProJsonChangeLogParser extends ProYamlChangeLogParser implements PrioritizedService {

    @Override
    protected String[] getSupportedFileExtensions() {
        return ParserSupportedFileExtension.JSON_SUPPORTED_EXTENSIONS.toArray(new String[0]);
    }

    @Override
    protected Map<String, Integer> extractSqlContentLineNumbers(
        Resource changelog,
        String physicalChangeLogLocation
    ) {
        // Check if line numbers feature is enabled (disabled by default)
        Boolean lineNumbersEnabled = Scope.getCurrentScope().get("liquibase.checks.lineNumbers.enabled", Boolean.class);
        // An unset flag comes back null and also disables the feature, so by default the result is
        // an empty map.
        if (!Boolean.TRUE.equals(lineNumbersEnabled)) {
            return new HashMap<>();
        }
        
        // Check if Pro license is available
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // No license means an empty map, with no log entry.
            return new HashMap<>();
        }

        // Keys look like 'dev:1:0:createtable': author, id, zero-based position in the changes
        // array, then the change type in lower case.
        Map<String, Integer> lineNumbers = new HashMap<>();
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

        // Use Jackson JsonParser for accurate line tracking
        JsonFactory factory = new JsonFactory();
        
        // Both the stream and the parser are closed when the block exits, whether normally or by
        // an exception.
        try (InputStream stream = changelog.openInputStream();
             JsonParser parser = factory.createParser(stream)) {
            
            // Author and id keep their last values until another field with that name is read;
            // fields are matched by name at any depth.
            String currentAuthor = null;
            String currentId = null;
            int changeIndex = 0; // Track which change within the changeset
            boolean inChangesArray = false;
            boolean inChangeObject = false;
            int changesArrayDepth = 0;
            // Per-change state, reset when each change object opens.
            String externalFilePath = null;
            boolean relativeToChangelogFile = true;
            boolean foundExternalFileFields = false;
            String currentChangeType = null;  // Track the change type for current object
            int currentChangeLineNumber = -1;  // Track where current change starts
            
            JsonToken token;
            while (!parser.isClosed() && (token = parser.nextToken()) != null) {
                
                switch (token) {
                    case FIELD_NAME:
                        String fieldName = parser.getCurrentName();
                        
                        switch (fieldName) {
                            case "author":
                                // nextToken steps onto the value, so getText returns the value
                                // instead of the field name.
                                parser.nextToken();
                                currentAuthor = parser.getText();
                                break;
                                
                            case "id":
                                parser.nextToken();
                                currentId = parser.getText();
                                // changeIndex restarts at 0 whenever an 'id' field is read.
                                changeIndex = 0; // Reset for new changeset
                                break;
                                
                            case "changes":
                                parser.nextToken(); // Move to START_ARRAY
                                inChangesArray = true;
                                // Read after stepping onto START_ARRAY, so this is the depth
                                // inside the array. Change objects open at this depth plus one and
                                // close back to it, and the array's end returns to this depth
                                // minus one.
                                changesArrayDepth = parser.getParsingContext().getNestingDepth();
                                break;
                                
                            case "sql":
                                // Inline SQL inside a change object
                                if (inChangeObject && currentAuthor != null && currentId != null) {
                                    currentChangeType = "sql";
                                    currentChangeLineNumber = parser.getCurrentLocation().getLineNr();
                                }
                                break;
                                
                            case "sqlFile":
                                // A later 'path' field in the same change overwrites this value.
                                parser.nextToken(); // Move to the string value
                                externalFilePath = parser.getText();
                                foundExternalFileFields = true;
                                break;
                                
                            case "path":
                                parser.nextToken(); // Move to the string value
                                externalFilePath = parser.getText();
                                foundExternalFileFields = true;
                                break;
                                
                            case "relativeToChangelogFile":
                                parser.nextToken(); // Move to the boolean value
                                // getBooleanValue throws on a non-boolean token, which ends the
                                // whole scan through the catch below.
                                relativeToChangelogFile = parser.getBooleanValue();
                                foundExternalFileFields = true;
                                break;
                                
                            default:
                                // The first field of a change object is taken as its change type
                                if (inChangeObject && currentChangeType == null && currentAuthor != null && currentId != null) {
                                    currentChangeType = fieldName.toLowerCase();
                                    currentChangeLineNumber = parser.getCurrentLocation().getLineNr();
                                }
                                break;
                        }
                        break;
                        
                    case START_OBJECT:
                        // Only objects directly inside the changes array count as changes; nested
                        // attribute objects sit deeper and are ignored.
                        if (inChangesArray && parser.getParsingContext().getNestingDepth() == changesArrayDepth + 1) {
                            inChangeObject = true;
                            foundExternalFileFields = false;  // Reset for this change
                            externalFilePath = null;
                            relativeToChangelogFile = true;  // Default
                            currentChangeType = null;  // Reset for new change object
                            currentChangeLineNumber = -1;  // Reset
                        }
                        break;
                        
                    case END_OBJECT:
                        // The closing brace of a change object returns the parsing context to the
                        // array's depth.
                        if (inChangeObject && parser.getParsingContext().getNestingDepth() == changesArrayDepth) {
                            // Check if this was an external file change
                            if (foundExternalFileFields && externalFilePath != null &&
                                currentAuthor != null && currentId != null) {
                                // Handle external file references (path or sqlFile)
                                processExternalFile(lineNumbers, resourceAccessor, changelog,
                                    externalFilePath, relativeToChangelogFile,
                                    currentAuthor, currentId, changeIndex, currentChangeType != null ? currentChangeType : "sqlfile");
                            } else if (currentChangeType != null && currentChangeLineNumber > 0 &&
                                      currentAuthor != null && currentId != null) {
                                // We found a change type (like sql) - add entry with correct index
                                String changeKey = currentAuthor + ":" + currentId + ":" + changeIndex + ":" + currentChangeType;
                                lineNumbers.put(changeKey, currentChangeLineNumber);
                            }
                            // Incremented for every change object, recorded or not, so the index
                            // matches the change's position in the array.
                            changeIndex++;
                            inChangeObject = false;
                        }
                        break;
                        
                    case END_ARRAY:
                        if (inChangesArray && parser.getParsingContext().getNestingDepth() == changesArrayDepth - 1) {
                            // Leaving the array stops change detection until the next 'changes'
                            // field.
                            inChangesArray = false;
                        }
                        break;
                        
                    default:
                        break;
                }
            }
            
        } catch (Exception e) {
            // Log warning but continue without line numbers
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Could not extract SQL line numbers from JSON " + physicalChangeLogLocation + ": " + e.getMessage()
            );
        }
        
        return lineNumbers;
    }
    
    /**
     * Processes an external file reference to find its location and store line numbers
     */
    private void processExternalFile(Map<String, Integer> lineNumbers,
                                   ResourceAccessor resourceAccessor,
                                   Resource changelog,
                                   String externalFilePath,
                                   boolean relativeToChangelogFile,
                                   String author,
                                   String id,
                                   int changeIndex,
                                   String changeType) {
        try {
            // Resolve the path relative to changelog if needed
            String resolvedPath;
            // Relative resolution joins the changelog's parent directory with the file path and
            // turns backslashes into slashes, so 'db/changelog.json' with 'sql/a.sql' gives
            // 'db/sql/a.sql'. A changelog with no parent directory leaves the path unchanged.
            if (relativeToChangelogFile) {
                // Get the directory of the current changelog
                String changelogPath = changelog.getPath();
                String changelogDir = "";
                if (Paths.get(changelogPath).getParent() != null) {
                    changelogDir = Paths.get(changelogPath).getParent().toString();
                }
                if (!changelogDir.isEmpty()) {
                    resolvedPath = Paths.get(changelogDir, externalFilePath).toString().replace("\\", "/");
                } else {
                    resolvedPath = externalFilePath;
                }
            } else {
                resolvedPath = externalFilePath;
            }
            
            // Try to find the external file
            Resource externalFile = resourceAccessor.get(resolvedPath);
            if (externalFile != null && externalFile.exists()) {
                // External file referenced with path/sqlFile needs line number 1
                String changeKey = author + ":" + id + ":" + changeIndex + ":" + changeType;
                lineNumbers.put(changeKey, 1);
            } else {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    "External file not found: " + resolvedPath + " for changeset " + id
                );
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so one bad reference does not stop the rest of
            // the scan.
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Failed to process external file " + externalFilePath + " for changeset " + id + ": " + e.getMessage()
            );
        }
    }

    @Override
    public int getPriority() {
        // A fixed value, not derived from the superclass's priority.
        return 15;
    }
}
