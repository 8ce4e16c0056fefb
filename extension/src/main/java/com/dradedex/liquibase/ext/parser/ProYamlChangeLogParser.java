package com.dradedex.liquibase.ext.parser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.parser.core.yaml.YamlChangeLogParser;
import liquibase.resource.Resource;
import liquibase.servicelocator.PrioritizedService;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.composer.Composer;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.parser.Parser;
import org.yaml.snakeyaml.parser.ParserImpl;
import org.yaml.snakeyaml.reader.StreamReader;
import org.yaml.snakeyaml.resolver.Resolver;
import org.yaml.snakeyaml.scanner.Scanner;
import org.yaml.snakeyaml.scanner.ScannerImpl;

/**
 * Extension of YamlChangeLogParser that adds SQL line number extraction.
 * This parser extends the default YamlChangeLogParser and enhances it to extract
 * line numbers from raw SQL strings and SQL-based change blocks in YAML changelogs.
 * 
 * Line numbers are only extracted when they are enabled and a valid Pro license is present.
 * 
 * Features:
 * - Raw SQL strings in changes: sql: "..."
 * - SQL-based change blocks: createFunction with body, createPackage with bodyText, etc.
 * 
 * The line numbers are calculated based on the position in the raw YAML tree structure.
 */
public class ProYamlChangeLogParser extends YamlChangeLogParser implements PrioritizedService {

    /**
     * Extracts SQL line numbers from the raw YAML tree structure.
     * 
     * @param changelog The source resource
     * @param physicalChangeLogLocation The changelog file location
     * @return A map of change identifiers to their physical line numbers in the changelog file
     */
    protected Map<String, Integer> extractSqlContentLineNumbers(Resource changelog, String physicalChangeLogLocation) {
        // Check if line numbers are enabled
        Boolean lineNumbersEnabled = Scope.getCurrentScope().get("liquibase.checks.lineNumbers.enabled", Boolean.class);
        if (!Boolean.TRUE.equals(lineNumbersEnabled)) {
            return new HashMap<>();
        }
        
        // Check Pro license
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return new HashMap<>();
        }
        
        Map<String, Integer> lineNumbers = new HashMap<>();
        
        try (InputStream changeLogStream = changelog.openInputStream()) {
            // Parse YAML using Composer to get mark information
            LoaderOptions loaderOptions = new LoaderOptions();
            StreamReader reader = new StreamReader(new InputStreamReader(changeLogStream));
            Scanner scanner = new ScannerImpl(reader, loaderOptions);
            Parser parser = new ParserImpl(scanner);
            Composer composer = new Composer(parser, new Resolver(), loaderOptions);

            Node rootNode = composer.getSingleNode();
            if (rootNode != null) {
                processYamlNode(rootNode, lineNumbers);
            }
            
        } catch (Exception e) {
            // Log warning but continue without line numbers
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Could not extract SQL line numbers from " + physicalChangeLogLocation + ": " + e.getMessage());
        }
        
        return lineNumbers;
    }
    
    /**
     * Processes a YAML node to extract line numbers from SQL strings and SQL-based change blocks.
     * 
     * @param node The YAML node to process
     * @param lineNumbers The map to populate with line numbers
     */
    private void processYamlNode(Node node, Map<String, Integer> lineNumbers) {
        if (node instanceof MappingNode) {
            processMappingNode((MappingNode) node, lineNumbers);
        } else if (node instanceof SequenceNode) {
            SequenceNode sequenceNode = (SequenceNode) node;
            for (Node child : sequenceNode.getValue()) {
                processYamlNode(child, lineNumbers);
            }
        }
    }
    
    /**
     * Processes a mapping node to find changeSet definitions and extract line numbers.
     * 
     * @param mappingNode The mapping node to process
     * @param lineNumbers The map to populate with line numbers
     */
    private void processMappingNode(MappingNode mappingNode, Map<String, Integer> lineNumbers) {
        String changeSetId = null;
        String changeSetAuthor = null;
        Node changesNode = null;
        
        // First pass: collect changeSet properties
        for (NodeTuple tuple : mappingNode.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            
            if (keyNode instanceof ScalarNode) {
                String key = ((ScalarNode) keyNode).getValue();
                
                switch (key) {
                    case "id":
                        if (valueNode instanceof ScalarNode) {
                            changeSetId = ((ScalarNode) valueNode).getValue();
                        }
                        break;
                    case "author":
                        if (valueNode instanceof ScalarNode) {
                            changeSetAuthor = ((ScalarNode) valueNode).getValue();
                        }
                        break;
                    case "changes":
                        changesNode = valueNode;
                        break;
                }
            }
        }
        
        // If this is a changeSet with id and author, extract SQL line numbers
        if (changeSetId != null && changeSetAuthor != null && changesNode != null) {
            extractSqlFromChangesArray(changesNode, changeSetAuthor, changeSetId, lineNumbers);
        }
        
        // Recursively process child nodes
        for (NodeTuple tuple : mappingNode.getValue()) {
            processYamlNode(tuple.getValueNode(), lineNumbers);
        }
    }
    
    /**
     * Extracts line numbers from the changes array in a changeSet.
     * 
     * @param changesNode The changes array node
     * @param author The changeSet author
     * @param id The changeSet id
     * @param lineNumbers The map to populate with line numbers
     */
    private void extractSqlFromChangesArray(Node changesNode, String author, String id, 
            Map<String, Integer> lineNumbers) {
        if (!(changesNode instanceof SequenceNode)) {
            return;
        }
        
        SequenceNode changesArray = (SequenceNode) changesNode;
        int changeIndex = 0;
        
        for (Node changeNode : changesArray.getValue()) {
            if (changeNode instanceof MappingNode) {
                // Each change has a type (like "sql", "insert", etc.) as the key
                for (NodeTuple changeTuple : ((MappingNode) changeNode).getValue()) {
                    Node changeTypeKeyNode = changeTuple.getKeyNode();
                    Node changeValueNode = changeTuple.getValueNode();
                    
                    if (changeTypeKeyNode instanceof ScalarNode) {
                        String changeType = ((ScalarNode) changeTypeKeyNode).getValue().toLowerCase();
                        
                        // Get the line number from the change type key node
                        // This gives us the line where the change block starts
                        int lineNumber = changeTypeKeyNode.getStartMark().getLine() + 1; // Convert 0-based to 1-based
                        
                        // For "sql" change type, try to get a more specific line number if it's a multi-line block
                        if ("sql".equals(changeType)) {
                            int sqlContentLine = extractSqlLineNumber(changeValueNode);
                            if (sqlContentLine > 0) {
                                // Use the SQL content line if it's more specific
                                lineNumber = sqlContentLine;
                            }
                        }
                        
                        // For SQL-based change blocks (createFunction, createPackage, etc.),
                        // try to get more specific line numbers for their SQL attributes
                        if (isInlineBodyChangeType(changeType)) {
                            int inlineBodyLine = extractInlineBodyLineNumber(changeValueNode, changeType);
                            if (inlineBodyLine > 0) {
                                // Use the inline body line if it's more specific
                                lineNumber = inlineBodyLine;
                            }
                        }
                        
                        // Use author:id:index as the key to match ParsedNode structure
                        String changeKey = author + ":" + id + ":" + changeIndex + ":" + changeType;
                        lineNumbers.put(changeKey, lineNumber);
                        // Only changes with a scalar type key advance the index
                        changeIndex++;
                        break; // Only process the first key-value pair (the change type)
                    }
                }
            }
        }
    }
    
    /**
     * Extracts the physical line number for SQL string content in a change block.
     * 
     * @param sqlValueNode The node containing the SQL string (could be scalar or mapping)
     * @return The physical line number in the changelog file (1-based), or -1 if not found
     */
    private int extractSqlLineNumber(Node sqlValueNode) {
        if (sqlValueNode instanceof ScalarNode) {
            // Direct string SQL value: sql: "CREATE TABLE..."
            // The start mark gives us the line where the value is defined
            ScalarNode scalarNode = (ScalarNode) sqlValueNode;
            int yamlLine = scalarNode.getStartMark().getLine();
            
            int physicalLine = yamlLine + 1; // Convert 0-based to 1-based
            
            // Check if this is a block scalar (literal or folded style)
            // If so, the content is taken to start on the line AFTER the key: sql:\n    CREATE TABLE...
            if (isMultilineBlock(scalarNode)) {
                physicalLine = physicalLine + 1;
            }
            // For non-multiline scalars: sql: "CREATE TABLE..."
            // Content is on the same line as the key, so physicalLine is correct
            
            return physicalLine;
        } else if (sqlValueNode instanceof MappingNode) {
            // Check for nested sql object: sql: { sql: "..." }
            MappingNode mappingNode = (MappingNode) sqlValueNode;
            for (NodeTuple tuple : mappingNode.getValue()) {
                Node keyNode = tuple.getKeyNode();
                Node valueNode = tuple.getValueNode();
                
                if (keyNode instanceof ScalarNode) {
                    String key = ((ScalarNode) keyNode).getValue();
                    if ("sql".equals(key) && valueNode instanceof ScalarNode) {
                        ScalarNode scalarNode = (ScalarNode) valueNode;
                        int yamlLine = scalarNode.getStartMark().getLine();
                        int physicalLine = yamlLine + 1; // Convert 0-based to 1-based
                        
                        // Check for multiline scalar that starts on the next line
                        if (isMultilineBlock(scalarNode)) {
                            physicalLine = physicalLine + 1;
                        }
                        
                        return physicalLine;
                    }
                }
            }
        }
        
        return -1; // Could not determine line number
    }
    
    /**
     * Checks if a scalar node is a block scalar (literal or folded), whose content starts on the next line.
     * 
     * @param scalarNode The scalar node to check
     * @return true if this is a multiline block, false otherwise
     */
    private boolean isMultilineBlock(ScalarNode scalarNode) {
        DumperOptions.ScalarStyle style = scalarNode.getScalarStyle();
        if (style == DumperOptions.ScalarStyle.LITERAL || style == DumperOptions.ScalarStyle.FOLDED) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks if the given change type is a SQL-based change type that uses an inline body attribute.
     * This includes: createFunction, createTrigger, createPackage, createPackageBody, createProcedure.
     * 
     * @param changeType The lowercase change type name
     * @return true if this is an inline body change type
     */
    private boolean isInlineBodyChangeType(String changeType) {
        switch (changeType) {
            case "createfunction":
            case "createtrigger":
            case "createpackage":
            case "createpackagebody":
            case "createprocedure":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Extracts the line number for inline body content in SQL-based change blocks.
     * This looks for specific attributes like functionBody, triggerBody, packageText, etc.
     * 
     * @param changeValueNode The node containing the change properties
     * @param changeType The lowercase change type name
     * @return The line number of the SQL body content, or -1 if not found
     */
    private int extractInlineBodyLineNumber(Node changeValueNode, String changeType) {
        if (!(changeValueNode instanceof MappingNode)) {
            return -1;
        }
        
        MappingNode mappingNode = (MappingNode) changeValueNode;
        
        // Check if path is present - if so, we keep the change block line (return -1 to use default)
        boolean hasPath = false;
        Node bodyValueNode = null;
        
        for (NodeTuple tuple : mappingNode.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            
            if (!(keyNode instanceof ScalarNode)) {
                continue;
            }
            
            String key = ((ScalarNode) keyNode).getValue().toLowerCase();
            
            // If path is present, we keep the change block line
            if ("path".equals(key)) {
                hasPath = true;
                break;
            }
            
            // Check for SQL body attributes based on change type
            if (isBodyAttribute(changeType, key)) {
                bodyValueNode = valueNode;
            }
        }
        
        // If path is present, use the change block line number
        if (hasPath) {
            return -1;
        }
        
        // If we found a body attribute, get its line number
        if (bodyValueNode instanceof ScalarNode) {
            ScalarNode scalarNode = (ScalarNode) bodyValueNode;
            int yamlLine = scalarNode.getStartMark().getLine();
            int physicalLine = yamlLine + 1; // Convert 0-based to 1-based
            
            // Check for multiline scalar (common for SQL bodies)
            if (isMultilineBlock(scalarNode)) {
                // Content starts on the next line after the key
                physicalLine = physicalLine + 1;
            }
            
            return physicalLine;
        }
        
        return -1;
    }
    
    /**
     * Checks if the given attribute name is a body attribute for the specified change type.
     * 
     * @param changeType The lowercase change type name
     * @param attributeName The lowercase attribute name
     * @return true if this is a body attribute
     */
    private boolean isBodyAttribute(String changeType, String attributeName) {
        switch (changeType) {
            case "createfunction":
                return "functionbody".equals(attributeName);
            case "createtrigger":
                return "triggerbody".equals(attributeName);
            case "createpackage":
                return "packagetext".equals(attributeName);
            case "createpackagebody":
                return "packagebodytext".equals(attributeName);
            case "createprocedure":
                return "procedurebody".equals(attributeName) || "proceduretext".equals(attributeName);
            default:
                return false;
        }
    }
    
    /**
     * Applies SQL line numbers to parsed nodes in the changelog tree.
     * This is called after parsing to mark SQL-containing changes with their line numbers.
     * 
     * @param rootNode The root ParsedNode of the changelog
     * @param sqlLineNumbers Map of change keys to line numbers (format: "author:id:changeIndex:changeType")
     */
    protected void applySqlLineNumbersToNodes(ParsedNode rootNode, Map<String, Integer> sqlLineNumbers) {
        // Check if line numbers are enabled
        Boolean lineNumbersEnabled = Scope.getCurrentScope().get("liquibase.checks.lineNumbers.enabled", Boolean.class);
        if (!Boolean.TRUE.equals(lineNumbersEnabled)) {
            return;
        }
        
        // Check Pro license
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        
        try {
            applySqlLineNumbersRecursive(rootNode, sqlLineNumbers);
        } catch (Exception e) {
            // Log warning but continue without line numbers
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Could not apply SQL line numbers to parsed nodes: " + e.getMessage());
        }
    }
    
    /**
     * Recursively applies SQL line numbers to ParsedNode objects.
     */
    private void applySqlLineNumbersRecursive(ParsedNode node, Map<String, Integer> sqlLineNumbers) {
        // Check if this is a changeSet node
        if ("changeSet".equalsIgnoreCase(node.getName())) {
            try {
                String id = null;
                String author = null;
                
                // Extract id and author from children
                for (ParsedNode child : node.getChildren()) {
                    if ("id".equalsIgnoreCase(child.getName())) {
                        id = String.valueOf(child.getValue());
                    } else if ("author".equalsIgnoreCase(child.getName())) {
                        author = String.valueOf(child.getValue());
                    }
                }
                
                if (id != null && author != null) {
                    // Process changes
                    applySqlLineNumbersToChanges(node, author, id, sqlLineNumbers);
                }
            } catch (Exception e) {
                // Ignore if we can't extract properties
                Scope.getCurrentScope().getLog(getClass())
                        .fine("Could not apply line number to changeSet node: " + e.getMessage());
            }
        }
        
        // Recurse through children
        for (ParsedNode child : node.getChildren()) {
            applySqlLineNumbersRecursive(child, sqlLineNumbers);
        }
    }
    
    /**
     * Applies SQL line numbers to change nodes within a changeSet.
     */
    private void applySqlLineNumbersToChanges(ParsedNode changeSetNode, String author, String id, 
            Map<String, Integer> sqlLineNumbers) throws ParsedNodeException {
        for (ParsedNode child : changeSetNode.getChildren()) {
            if ("changes".equalsIgnoreCase(child.getName())) {
                int changeIndex = 0;
                for (ParsedNode changeNode : child.getChildren()) {
                    String changeType = changeNode.getName().toLowerCase();
                    String changeKey = author + ":" + id + ":" + changeIndex + ":" + changeType;
                    Integer lineNumber = sqlLineNumbers.get(changeKey);
                    if (lineNumber != null) {
                        // Store line number in the ParsedNode, as the change's sqlStartLine
                        changeNode.addChild(null, "sqlStartLine", lineNumber);
                    }
                    changeIndex++;
                }
            }
        }
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
