package com.dradedex.liquibase.ext.util;

import java.io.IOException;
import java.io.Reader;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;

/**
 * A {@link Reader} that performs parameter expansion on the fly, so the upstream SQL file is neither materialized in
 * memory (as a {@link java.lang.String}) nor buffered in full before reaching the database.
 *
 * <p>The reader scans for <code>${...}</code> sequences. When one is found it asks the registered
 * {@link ChangeLogParameters} to expand it. If the expansion is non-empty, its characters are pushed onto an
 * internal lookahead buffer and then emitted by subsequent {@link #read()} calls. If the expansion is null or empty,
 * nothing is emitted for the sequence. A '$' that is not followed by '{' is passed through verbatim.</p>
 *
 * <p>Memory pressure is bounded by the largest single <code>${...}</code> sequence and its expansion, not by the
 * size of the input file.</p>
 */
public class ParameterExpandingReader extends Reader {
    private final Reader source;
    private final ChangeLogParameters parameters;
    private final DatabaseChangeLog changeLog;

    /** Pending characters emitted ahead of the source reader (used both for unget and for parameter expansion). */
    private final StringBuilder lookahead = new StringBuilder();
    private int lookaheadPos = 0;

    private boolean sourceExhausted = false;

    public ParameterExpandingReader(Reader source, ChangeLogParameters parameters, DatabaseChangeLog changeLog) {
        this.source = source;
        this.parameters = parameters;
        this.changeLog = changeLog;
    }

    @Override
    public int read() throws IOException {
        if (lookaheadPos < lookahead.length()) {
            return lookahead.charAt(lookaheadPos++);
        }
        resetLookaheadIfDrained();
        if (sourceExhausted) {
            return -1;
        }

        int ch = source.read();
        if (ch == -1) {
            sourceExhausted = true;
            return -1;
        }
        if (ch != '$' || parameters == null) {
            return ch;
        }

        return handleDollar();
    }

    /**
     * Inspects the char after a leading '$' to decide whether to start a parameter expansion. If yes, the entire
     * <code>${...}</code> sequence is consumed and its expansion (if non-empty) is queued in the lookahead buffer.
     */
    private int handleDollar() throws IOException {
        int next = source.read();
        if (next == -1) {
            sourceExhausted = true;
            return '$';
        }
        if (next == '$') {
            // "$$": the second '$' may itself begin a ${...} sequence
            int ch = handleDollar();
            if (ch != -1) {
                lookahead.insert(lookaheadPos, (char) ch);
            }
            return '$';
        }
        if (next != '{') {
            lookahead.append((char) next);
            return '$';
        }

        String expression = readBracedExpression();
        String resolved = parameters.expandExpressions(expression, changeLog);
        if (resolved == null || resolved.isEmpty()) {
            // Empty expansion -- continue with the text that follows the sequence
            return read();
        }
        lookahead.append(resolved);
        return lookahead.charAt(lookaheadPos++);
    }

    /** Reads characters until the matching closing brace (or end of input) and returns the consumed sequence. */
    private String readBracedExpression() throws IOException {
        StringBuilder buffer = new StringBuilder("${");
        int depth = 1;
        int c;
        while ((c = source.read()) != -1) {
            buffer.append((char) c);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) {
                return buffer.toString();
            }
        }
        sourceExhausted = true;
        return buffer.toString();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) return 0;

        int count = drainLookaheadInto(cbuf, off, len);
        if (count == len) return count;

        resetLookaheadIfDrained();

        int c;
        while (count < len && (c = read()) != -1) {
            cbuf[off + count++] = (char) c;
        }
        return count == 0 ? -1 : count;
    }

    private int drainLookaheadInto(char[] cbuf, int off, int len) {
        if (lookaheadPos >= lookahead.length()) return 0;
        int toCopy = Math.min(lookahead.length() - lookaheadPos, len);
        lookahead.getChars(lookaheadPos, lookaheadPos + toCopy, cbuf, off);
        lookaheadPos += toCopy;
        return toCopy;
    }

    private void resetLookaheadIfDrained() {
        if (lookaheadPos >= lookahead.length() && lookahead.length() > 0) {
            lookahead.setLength(0);
            lookaheadPos = 0;
        }
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
