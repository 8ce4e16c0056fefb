/*
 * Turns a datatype definition string into a ParsedDataType holding a base name, optional
 * additional info, an auto-increment flag, parenthesized parameters and curly-brace key:value
 * properties. Results are cached per exact input string in a concurrent map, so repeated lookups
 * return the same instance. A ${...} placeholder comes back flagged and otherwise empty. The name
 * is derived by stripping parenthesized content, then curly content, then an " identity" suffix,
 * then one pair of quotes, and finally splitting off trailing words; parameters and properties are
 * read from the untouched definition.
 */
package com.dradedex.liquibase.ext.datatype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import liquibase.datatype.DataTypeDescriptionParser;
import liquibase.datatype.ParsedDataType;
import liquibase.util.StringUtil;

/**
 * Parses a datatype name with arguments into a {@link ParsedDataType}.
 * <p>
 * The ProDataTypeDescriptionParser extracts parameter and property values from
 * function-style and curly-brace argument specifiers from within datatype names.
 * Parsed values are cached to avoid repeated reparsing.
 */
public class ProDataTypeDescriptionParser implements DataTypeDescriptionParser {

    private static final String[] EMPTY_STRINGS = new String[0];
    private static final String[][] EMPTY_PROPERTIES = new String[0][];
    private static final Pattern PROPERTY_PLACEHOLDER = Pattern.compile("^\\$\\{.*}$");
    /**
     * At least one character must come before '(', so a definition that starts with '(' keeps its
     * parentheses in the name.
     */
    private static final Pattern HAS_PARENS = Pattern.compile(".+\\(.*\\).*");
    /**
     * The greedy match runs from the first '(' to the last ')', so "decimal(10,2) default (0)" is
     * cut down to "decimal".
     */
    private static final Pattern STRIP_PARENS = Pattern.compile("\\s*\\(.*\\)");
    private static final Pattern HAS_CURLIES = Pattern.compile(".+\\{.*");
    private static final Pattern STRIP_CURLIES = Pattern.compile("\\s*\\{.*");
    private static final Pattern IDENTITY_SUFFIX = Pattern.compile(" identity$", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHITESPACE_SPLIT = Pattern.compile("\\s+");
    private static final Pattern HAS_PARAMS = Pattern.compile(".+\\s*\\(.*\\).*");
    private static final Pattern PARAMS_OPEN = Pattern.compile(".*?\\(");
    private static final Pattern PARAMS_CLOSE = Pattern.compile("\\).*");
    private static final Pattern HAS_CURLY_PROPS = Pattern.compile(".*\\{.*");
    private static final Pattern CURLIES_OPEN = Pattern.compile(".*?\\{");
    private static final Pattern CURLIES_CLOSE = Pattern.compile("\\}.*");
    private static final String[][] QUOTE_PAIRS = {
            {"\"", "\""},
            {"[", "]"},
            {"`", "`"},
            {"'", "'"}
    };

    private final ConcurrentHashMap<String, ParsedDataType> cache = new ConcurrentHashMap<>();

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public ParsedDataType parse(String dataTypeDefinition) {
        // ConcurrentHashMap rejects null keys, so null gets a fresh empty result outside the
        // cache.
        if (dataTypeDefinition == null)
            return new ParsedDataType(false, null, null, false, EMPTY_STRINGS, EMPTY_PROPERTIES);

        return cache.computeIfAbsent(dataTypeDefinition, this::doParse);
    }

    private ParsedDataType doParse(String definition) {
        if (PROPERTY_PLACEHOLDER.matcher(definition).matches())
            return new ParsedDataType(true, definition, null, false, EMPTY_STRINGS, EMPTY_PROPERTIES);

        //
        // identify and strip suffixes
        //
        String name = stripParenthesizedContent(definition);
        name = stripCurlyBraceContent(name);
        boolean autoIncrement;
        // The test runs on the lowercased name and, when it hits, the name stays lowercased, so
        // "INT IDENTITY" yields "int" with autoIncrement true.
        if (autoIncrement = name.toLowerCase(Locale.US).endsWith(" identity")) {
            name = IDENTITY_SUFFIX.matcher(name.toLowerCase(Locale.US)).replaceFirst("");
        }

        //
        // strip quoting
        //
        name = unquoteIdentifier(name);

        //
        // split name and additional info
        //
        String additionalInfo = null;
        String[] nameAndInfo;
        name = (nameAndInfo = splitAdditionalInfo(name))[0];
        if (nameAndInfo.length > 1)
            additionalInfo = nameAndInfo[1];

        //
        // extract datatype parameters and properties
        //
        String[] params = extractParams(definition);
        String[][] properties = extractProperties(definition);

        return new ParsedDataType(
                false,
                name,
                additionalInfo,
                autoIncrement,
                params,
                properties
        );
    }

    private String stripParenthesizedContent(String name) {
        if (HAS_PARENS.matcher(name).matches())
            return STRIP_PARENS.matcher(name).replaceFirst("");

        return name;
    }

    private String stripCurlyBraceContent(String name) {
        if (HAS_CURLIES.matcher(name).matches())
            return STRIP_CURLIES.matcher(name).replaceFirst("");

        return name;
    }

    private String unquoteIdentifier(String name) {
        for (String[] quotePair : QUOTE_PAIRS) {
            String open = quotePair[0];
            String close = quotePair[1];

            int closeIdx;
            // A pair is removed only when the closing mark occurs exactly once after the opener:
            // "[my type]" becomes "my type", but "[dbo].[x]" has two ']' and is left as is.
            if (name.startsWith(open) &&
                    (closeIdx = name.indexOf(close, open.length())) != -1 &&
                    name.indexOf(close, closeIdx + close.length()) == -1) {
                return name.substring(open.length(), closeIdx) + name.substring(closeIdx + close.length());
            }
        }

        return name;
    }

    private String[] splitAdditionalInfo(String name) {
        String lower = name.toLowerCase(Locale.US);
        // These multi-word names are kept whole with no additional info; any other name splits at
        // its first whitespace run, so "timestamp with time zone" gives "timestamp" and "with time
        // zone".
        if (lower.startsWith("bit varying") ||
                lower.startsWith("character varying") ||
                lower.startsWith("long varchar") ||
                lower.startsWith("long nvarchar") ||
                lower.startsWith("long binary") ||
                lower.startsWith("long varbinary")) {
            return new String[]{name};
        }

        return WHITESPACE_SPLIT.split(name.trim(), 2);
    }

    private String[] extractParams(String definition) {
        if (!HAS_PARAMS.matcher(definition).matches())
            return EMPTY_STRINGS;

        // PARAMS_OPEN drops everything up to the first '(' and PARAMS_CLOSE everything from the
        // next ')', so "decimal(10, 2) not null" leaves "10, 2" and yields ["10", "2"]; blank
        // entries, as in "foo()", are dropped.
        String paramStr = PARAMS_OPEN.matcher(definition).replaceFirst("");
        paramStr = PARAMS_CLOSE.matcher(paramStr).replaceFirst("");
        String[] raw = paramStr.split(",");

        List<String> result = new ArrayList<>(raw.length);
        for (String s : raw) {
            String trimmed;
            if ((trimmed = StringUtil.trimToNull(s)) != null)
                result.add(trimmed);
        }

        return result.isEmpty() ? EMPTY_STRINGS : result.toArray(EMPTY_STRINGS);
    }

    private String[][] extractProperties(String definition) {
        if (!HAS_CURLY_PROPS.matcher(definition).matches())
            return EMPTY_PROPERTIES;

        String propStr = CURLIES_OPEN.matcher(definition).replaceFirst("");
        propStr = CURLIES_CLOSE.matcher(propStr).replaceFirst("");
        String[] raw = propStr.split(",");

        List<String[]> result = new ArrayList<>(raw.length);
        for (String s : raw) {
            String trimmed;
            String[] kv;
            // Only the whole entry is trimmed before it splits at the first colon, so "{length:
            // 10, a:b:c}" gives ["length", " 10"] and ["a", "b:c"]; entries without a colon are
            // dropped.
            if ((trimmed = StringUtil.trimToNull(s)) != null && (kv = trimmed.split(":", 2)).length == 2)
                result.add(kv);
        }

        return result.isEmpty() ? EMPTY_PROPERTIES : result.toArray(EMPTY_PROPERTIES);
    }
}
