package com.dradedex.liquibase.ext.util;

import com.google.common.net.PercentEscaper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

public class ProStringUtil extends StringUtil {

    public static String markWithPro(String value) {
        if (value == null) {
            return null;
        }
        if (ProConfigurationUtil.isProDistribution()) {
            return value;
        }

        return String.format("[PRO]%s%s", System.lineSeparator(), value);
    }

    /**
     * Wraps a {@link String} as close to breakPoint as possible, joining the wrapped lines with breakString.
     * "%n" in the input is treated as a line break. Lines are broken at the last space that fits; a chunk
     * without a usable space is cut at the maximum length.
     *
     * <p> E.g. wrapStringCharacterWise("This is some snippet that will be broken", 30, "-")
     *  results in "This is some snippet that-will be broken"
     *
     * @param input {@link String} The string to be wrapped
     * @param breakPoint int the maximum line length, including the length of breakString
     * @param breakString {@link String} the string inserted between wrapped lines, e.g. \n, \t, _ etc.
     * @return {@link String} of wrapped text
     */
    public static String wrapStringCharacterWise(String input, int breakPoint, String breakString) {
        var newLineCharacter = "\n";
        var replace = input.replace("%n", newLineCharacter);
        var index = 0;
        var maxLength = breakPoint - breakString.length();

        List<String> lines = new ArrayList<>();
        while (index < replace.length()) {
            var maxLineChunk = replace.substring(index, Math.min(index + maxLength, replace.length()));
            var endOfLine = maxLineChunk.lastIndexOf(" ");
            var lineBreak = maxLineChunk.indexOf(newLineCharacter);


            if (lineBreak != -1) { // skipping over line breaks
                lines.add(maxLineChunk.substring(0, lineBreak).trim());
                index += lineBreak + newLineCharacter.length();
            } else if (endOfLine != -1) {
                if (maxLineChunk.length() < maxLength) { // near end of part where we don't need to wrap
                    lines.add(maxLineChunk.trim());
                    index += maxLineChunk.length();
                } else if (endOfLine > 0) { // wrap at the end of the most recent word boundary found
                    lines.add(maxLineChunk.substring(0, endOfLine).trim());
                    index += endOfLine;
                } else if (endOfLine == 0) { // only leading white space, just wrap the whole chunk
                    lines.add(maxLineChunk.trim());
                    index += maxLineChunk.length();
                }
            } else {
                // no space in this chunk, take the whole chunk
                lines.add(maxLineChunk.trim());
                index += maxLineChunk.length();
            }
        }

        return String.join(breakString, lines);

    }

    public static String stripUriPrefix(URI uri) {
        return uri.toString().replace("file://", "");
    }

    /**
     * Formats a CLI command by either returning the command lowercased (if it contains "checks") or
     * splitting the command by spaces, lowercasing each word, and joining them with hyphens.
     *
     * @param commandName The input command name to be formatted
     * @return The formatted command string with words lowercased and joined by hyphens (or the original command lowercased if
     * it contains "checks")
     */
    public static String buildCLICommandName(final String commandName) {
        if (commandName.toLowerCase().contains("checks")) {
            return commandName.toLowerCase();
        } else {
            return StringUtil.splitAndTrim(commandName, " ").stream()
                .map(String::toLowerCase)
                .collect(Collectors.joining("-"));
        }
    }

    public static String percentEncodeString(String toEncode, String type) {
        return toEncode == null ? null : new PercentEscaper("",false).escape(toEncode);
    }
}
