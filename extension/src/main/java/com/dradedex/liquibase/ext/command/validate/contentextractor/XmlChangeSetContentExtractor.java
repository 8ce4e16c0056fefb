/*
 * Finds changeSet elements in XML changelog text with regular expressions, not an XML parser, and
 * turns each one outside an XML comment into a RawChangeSet carrying its parsed attributes, file
 * path and starting line. A changeSet whose runWith value passes isSqlPlusRunWith is upgraded to a
 * ProRawChangeSet and given SQL text gathered from its sql and createProcedure bodies and from
 * files named by sqlFile path attributes. Text outside CDATA sections has the five predefined XML
 * entities decoded, while CDATA bodies are kept verbatim.
 */
package com.dradedex.liquibase.ext.command.validate.contentextractor;

import com.dradedex.liquibase.ext.command.validate.ProRawChangeSet;
import com.dradedex.liquibase.ext.command.validate.contentextractor.common.CommonExtractUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.validate.RawChangeSet;

/**
 * XML-specific implementation of ChangeSetContentExtractor.
 * This class handles parsing XML changelogs and extracting SQL content.
 */
public class XmlChangeSetContentExtractor extends ChangeSetContentExtractor {
    
    // Regular expression patterns for XML elements
    private static final Pattern CHANGESET_BLOCK_PATTERN = Pattern.compile(
        "<changeSet\\s+([^>]*?)(?:/>|>(.*?)</changeSet>)", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    

        
    /**
     * Extracts ChangeSets from XML content.
     */
    @Override
    public List<RawChangeSet> extractChangeSets(String filePath, String changeLogFormat, String content) {
        List<RawChangeSet> changeSets = new ArrayList<>();
        // Comment ranges are computed once over the whole text so each changeSet match can be
        // tested against them without rescanning.
        List<CommonExtractUtilities.CommentRange> commentRanges = CommonExtractUtilities.findXmlComments(content);
        
        // Find changeSet blocks with DOTALL to capture multiline content
        Matcher matcher = CHANGESET_BLOCK_PATTERN.matcher(content);
        // The lazy body group pairs each opening tag with the nearest following closing tag, so a
        // nested changeSet would end the outer one early. For a self-closing tag such as
        // <changeSet id="a"/>, group 1 is id="a" and group 2 is null.
        while (matcher.find()) {
            int matchPosition = matcher.start();
            
            // Skip matches that are within comments
            if (CommonExtractUtilities.isWithinComment(matchPosition, commentRanges)) {
                // Only the start offset of the match is tested, so a changeSet whose opening tag
                // lies outside a comment is kept even if part of its body is commented out.
                continue;
            }
            
            // The line number is taken from the opening tag's offset, not from where the body
            // starts.
            int lineNumber = getLineNumber(content, matchPosition);
            String attributes = matcher.group(1);
            String changeSetContent = matcher.group(2) != null ? matcher.group(2) : "";
            
            // Parse attributes from the changeSet element
            Map<String, String> parsedAttributes = parseXmlAttributes(attributes);
            
            // A missing author or id attribute yields null, which is passed straight to the
            // constructor.
            String author = parsedAttributes.get("author");
            String id = parsedAttributes.get("id");
            
            RawChangeSet changeSet = new RawChangeSet(author, id, filePath, lineNumber);
            changeSet.setChangeLogFormat(changeLogFormat);
            // A fresh set is built from the key set, so later changes to the map do not alter the
            // recorded names.
            changeSet.setAllParsedAttributeNames(new HashSet<>(parsedAttributes.keySet()));
            
            // This runs before the runWith check below, which reads its value back from the
            // changeSet.
            CommonExtractUtilities.setAttributesFromMap(changeSet, parsedAttributes);
            
            // Extract SQL content if this uses SqlPlus-compatible runWith
            if (isSqlPlusRunWith(changeSet.getRunWith())) {
                ProRawChangeSet proChangeSet = upgradeToProRawChangeSet(changeSet);
                String sqlContent = extractXmlSqlContent(changeSetContent, filePath);
                proChangeSet.setSqlContent(sqlContent);
                changeSets.add(proChangeSet);
            } else {
                // Results keep the order in which the changeSets appear in the text.
                changeSets.add(changeSet);
            }
        }
        
        return changeSets;
    }
    
    // Additional patterns for SQL content extraction from XML
    private static final Pattern SQL_ELEMENT_PATTERN = Pattern.compile(
        "<sql(?:\\s[^>]*)?>(.*?)</sql>", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    
    private static final Pattern CREATE_PROCEDURE_PATTERN = Pattern.compile(
        "<createProcedure[^>]*>(.*?)</createProcedure>", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    
    /**
     * The word boundary stops longer attribute names ending in path from matching. For <sqlFile
     * path="a.sql"/>, group 1 is a.sql, without quotes.
     */
    private static final Pattern SQL_FILE_PATTERN = Pattern.compile(
        "<sqlFile[^>]*\\bpath\\s*=\\s*[\"']([^\"']+)[\"']", 
        Pattern.CASE_INSENSITIVE
    );
    
    private static final Pattern CDATA_PATTERN = Pattern.compile(
        "<!\\[CDATA\\[(.*?)]]>", 
        Pattern.DOTALL
    );
    
    /**
     * Example: "a &lt; b<![CDATA[x &lt; y]]>" becomes "a < bx &lt; y", because the text before the
     * CDATA is decoded and the CDATA body is appended unchanged.
     */
    private static String unwrapXmlText(String text) {
        StringBuilder result = new StringBuilder();
        Matcher m = CDATA_PATTERN.matcher(text);
        int last = 0;
        while (m.find()) {
            result.append(unescapeXml(text.substring(last, m.start())));
            result.append(m.group(1));
            last = m.end();
        }
        result.append(unescapeXml(text.substring(last)));
        return result.toString();
    }
    
    /**
     * &amp; is replaced last so that "&amp;lt;" decodes to "&lt;" rather than to "<".
     */
    private static String unescapeXml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }
    

    
    /**
     * Extracts SQL content from XML changeSet content.
     */
    private String extractXmlSqlContent(String changeSetContent, String changelogPath) {
        // SQL is gathered by element kind: all sql bodies first, then createProcedure bodies, then
        // sqlFile contents. Mixed elements therefore do not keep their document order.
        StringBuilder sqlContent = new StringBuilder();
        
        // Extract SQL elements
        Matcher sqlMatcher = SQL_ELEMENT_PATTERN.matcher(changeSetContent);
        while (sqlMatcher.find()) {
            String sql = unwrapXmlText(sqlMatcher.group(1));
            appendSql(sqlContent, sql);
        }
        
        // Extract createProcedure elements
        Matcher procedureMatcher = CREATE_PROCEDURE_PATTERN.matcher(changeSetContent);
        while (procedureMatcher.find()) {
            String procedure = unwrapXmlText(procedureMatcher.group(1));
            appendSql(sqlContent, procedure);
        }
        
        // Extract sqlFile references
        Matcher fileMatcher = SQL_FILE_PATTERN.matcher(changeSetContent);
        while (fileMatcher.find()) {
            String filePath = fileMatcher.group(1);
            String fileContent = readSqlFile(filePath, changelogPath);
            // A file read that returns null adds nothing to the result.
            if (fileContent != null) {
                appendSql(sqlContent, fileContent);
            }
        }
        
        // An empty string is returned when the changeSet has no matching elements.
        return sqlContent.toString().trim();
    }
    
    /**
     * Parses XML attributes from an attribute string.
     */
    private Map<String, String> parseXmlAttributes(String attributesString) {
        Map<String, String> attributes = new HashMap<>();
        
        if (attributesString == null || attributesString.trim().isEmpty()) {
            // A null or blank attribute string gives an empty map, so lookups for author and id
            // return null.
            return attributes;
        }
        
        // Pattern to match XML attributes: name="value" or name='value'
        Pattern attrPattern = Pattern.compile(
            "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
            Pattern.CASE_INSENSITIVE
        );
        
        Matcher matcher = attrPattern.matcher(attributesString);
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            
            if (value != null) {
                // Values that isCommaSeparatedAttribute accepts and that are not blank go through
                // cleanCommaSeparatedValue. All others are only trimmed. A repeated attribute name
                // keeps its last value because put overwrites it.
                if (isCommaSeparatedAttribute(name) && !value.trim().isEmpty()) {
                    String cleanedValue = cleanCommaSeparatedValue(value);
                    attributes.put(name, cleanedValue);
                } else {
                    attributes.put(name, value.trim());
                }
            } else {
                attributes.put(name, "");
            }
        }
        
        return attributes;
    }
}
