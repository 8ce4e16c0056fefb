package com.dradedex.liquibase.ext.command.validate.contentextractor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.validate.RawChangeSet;

/**
 * Comment ranges of changelog texts, and the copying of parsed changeset attributes.
 */
public final class CommonExtractUtilities {

    private static final Pattern XML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern YAML_COMMENT = Pattern.compile("(?m)(?:^|(?<=\\s))#.*$");
    private static final Pattern JSON_COMMENT = Pattern.compile("(?m)^\\s*//.*$|/\\*.*?\\*/", Pattern.DOTALL);
    // only block comments: every line directive of a formatted SQL changelog (--include, --rollbackSqlFile) starts with "--"
    private static final Pattern SQL_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

    private CommonExtractUtilities() {
    }

    public static class CommentRange {
        public final int start;
        public final int end;

        public CommentRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static List<CommentRange> findXmlComments(String content) {
        return find(content, XML_COMMENT);
    }

    public static List<CommentRange> findYamlComments(String content) {
        return find(content, YAML_COMMENT);
    }

    public static List<CommentRange> findJsonComments(String content) {
        return find(content, JSON_COMMENT);
    }

    public static List<CommentRange> findSqlComments(String content) {
        return find(content, SQL_COMMENT);
    }

    private static List<CommentRange> find(String content, Pattern pattern) {
        List<CommentRange> ranges = new ArrayList<>();
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            ranges.add(new CommentRange(matcher.start(), matcher.end()));
        }
        return ranges;
    }

    public static boolean isWithinComment(int position, List<CommentRange> commentRanges) {
        for (CommentRange range : commentRanges) {
            if (position >= range.start && position < range.end) {
                return true;
            }
        }
        return false;
    }

    public static void setAttributesFromMap(RawChangeSet changeSet, Map<String, String> attributes) {
        changeSet.setLabels(attributes.get("labels"));
        changeSet.setContext(attributes.containsKey("context") ? attributes.get("context") : attributes.get("contextFilter"));
        changeSet.setDbms(attributes.get("dbms"));
        changeSet.setRunWith(attributes.get("runWith"));
        changeSet.setLogicalFilePath(attributes.get("logicalFilePath"));
        changeSet.setQuotingStrategy(attributes.get("objectQuotingStrategy"));
        changeSet.setOnValidationFail(attributes.get("onValidationFail"));
    }
}
