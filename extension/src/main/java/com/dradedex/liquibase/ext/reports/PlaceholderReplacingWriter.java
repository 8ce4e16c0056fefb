/*
 * Streams text to another Writer while swapping literal tokens for replacement strings. Each write
 * appends to a buffer and calls drain, which emits all text that cannot begin a token. It holds
 * back only a trailing stretch that is still a prefix of some token, always shorter than that
 * token. flush and close drain with complete set, which emits whatever remains.
 */
package com.dradedex.liquibase.ext.reports;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A {@link FilterWriter} that replaces any occurrence of map keys with their associated values
 * in a single streaming pass, without materializing the full output string in memory.
 *
 * <p>Works character-by-character: each written char is buffered only until it can be confirmed
 * as either the start of a placeholder match (then emit the replacement) or not (then emit raw).</p>
 */
public class PlaceholderReplacingWriter extends FilterWriter {

    private final Map<String, String> replacements;
    private final StringBuilder buffer;
    /**
     * Longest token length; only used to size the buffer's initial capacity.
     */
    private final int maxPlaceholderLen;
    /**
     * First characters of all tokens; any other character is passed over without trying a match.
     */
    private final Set<Character> startChars;

    public PlaceholderReplacingWriter(Writer out, Map<String, String> replacements) {
        super(out);
        this.replacements = replacements;
        this.maxPlaceholderLen = replacements.keySet().stream()
                .mapToInt(String::length).max().orElse(0);
        this.buffer = new StringBuilder(maxPlaceholderLen << 1);
        this.startChars = replacements.keySet().stream()
                .map(s -> s.charAt(0))
                .collect(Collectors.toSet());
    }

    @Override
    public void write(int c) throws IOException {
        buffer.append((char) c);
        drain(false);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        buffer.append(cbuf, off, len);
        drain(false);
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        buffer.append(str, off, off + len);
        drain(false);
    }

    @Override
    public void flush() throws IOException {
        drain(true);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        drain(true);
        super.close();
    }

    /**
     * Example with token "AB" mapped to "xy": writing "zA" emits "z" and keeps "A"; writing "Bq"
     * next makes the buffer "ABq", which emits "xy" and then "q".
     */
    private void drain(boolean complete) throws IOException {
        int pos = 0;
        int flushFrom = 0;

        while (pos < buffer.length()) {
            final char c = buffer.charAt(pos);
            if (!startChars.contains(c)) {
                pos++;
                continue;
            }

            final String matched = findFullMatch(pos);
            if (matched != null) {
                if (pos > flushFrom) {
                    out.write(buffer.substring(flushFrom, pos));
                }
                out.write(replacements.get(matched));
                pos += matched.length();
                flushFrom = pos;
                continue;
            }

            // When complete is set, partial prefixes are not held, so a token split across a flush
            // or close is written as plain text.
            if (!complete && hasPartialMatch(pos)) {
                if (pos > flushFrom) {
                    out.write(buffer.substring(flushFrom, pos));
                }
                // Deleting only up to pos keeps the possible token start at index 0 for the next
                // write.
                buffer.delete(0, pos);
                return;
            }

            pos++;
        }

        if (flushFrom < buffer.length()) {
            out.write(buffer.substring(flushFrom, buffer.length()));
        }
        buffer.setLength(0);
    }

    private String findFullMatch(int pos) {
        final int remaining = buffer.length() - pos;
        // Tokens are tried in map iteration order and the first full match wins, so a
        // LinkedHashMap's insertion order settles overlapping tokens.
        for (final Map.Entry<String, String> entry : replacements.entrySet()) {
            final String placeholder = entry.getKey();
            if (remaining >= placeholder.length() && matchesAt(pos, placeholder)) {
                return placeholder;
            }
        }
        return null;
    }

    private boolean hasPartialMatch(int pos) {
        final int remaining = buffer.length() - pos;
        for (final String placeholder : replacements.keySet()) {
            // Only tokens longer than the remaining text count here, because a token that fits was
            // already ruled out by findFullMatch.
            if (remaining < placeholder.length() && isPrefixOf(pos, placeholder)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAt(int pos, String placeholder) {
        for (int i = 0; i < placeholder.length(); i++) {
            if (buffer.charAt(pos + i) != placeholder.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPrefixOf(int pos, String placeholder) {
        final int remaining = buffer.length() - pos;
        for (int i = 0; i < remaining; i++) {
            if (buffer.charAt(pos + i) != placeholder.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
