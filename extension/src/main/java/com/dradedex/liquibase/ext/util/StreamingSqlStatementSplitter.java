package com.dradedex.liquibase.ext.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Character-by-character SQL statement splitter that reads statements from a {@link Reader}
 * stream. This allows incremental processing of large SQL files without loading them
 * entirely into memory.
 * 
 * <p>
 * Supports statements delimited by a configurable delimiter (default ";")
 * including multi-line support. Handles string literals and comments to avoid
 * splitting on delimiters within them.
 * </p>
 * 
 */
public class StreamingSqlStatementSplitter implements Iterator<String> {
    
    private final Reader reader;
    private final String endDelimiter;
    private final StringBuilder current = new StringBuilder();
    private String next;
    private boolean eof = false;
    
    // Parsing state
    private boolean inSingleQuote = false;
    private boolean inDoubleQuote = false;
    private boolean inLineComment = false;
    private boolean inBlockComment = false;
    private int beginEndDepth = 0;
    private boolean escapedNext = false;
    private final boolean backslashEscapes;

    private enum TokenType { NONE, WORD, WHITESPACE, PUNCTUATION }
    private TokenType currentTokenType = TokenType.NONE;
    private final StringBuilder currentTokenBuf = new StringBuilder();

    // Last completed token, used for the "/" guard and the whitespace-prefixed delimiter edge case (e.g. " go" matching "go").
    private String previousToken = null;

    // State for matching multi-character delimiters across token boundaries.
    // This accumulates tokens until the delimiter either matches in full or is ruled out as a prefix.
    private final StringBuilder mergeAccumulator = new StringBuilder();

    private int matchedDelimiterLength = 0;
    private boolean beginPending = false;
    private boolean endPending = false;
    // A "/" delimiter that opens a block comment ("/*") is no delimiter; -2 means no character was read ahead.
    private boolean slashOpensComment = false;
    private int peeked = -2;

    /**
     * Creates a new streaming SQL statement splitter.
     * 
     * @param reader      The reader to read SQL statements from
     * @param endDelimiter The delimiter to split statements on (e.g., ";" or "GO").
     *                    If null or empty, defaults to ";"
     * @param backslashEscapes Whether a backslash escapes the next character inside a string literal
     *                    (MySQL/MariaDB); elsewhere it is an ordinary character
     */
    public StreamingSqlStatementSplitter(Reader reader, String endDelimiter, boolean backslashEscapes) {
        this.reader = reader;
        this.backslashEscapes = backslashEscapes;
        this.endDelimiter = (endDelimiter == null || endDelimiter.isEmpty()) ? ";" : endDelimiter;
    }
    
    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        
        if (eof) {
            return false;
        }
        
        try {
            next = readNextStatement();
            return next != null;
        } catch (IOException e) {
            throw new RuntimeException("Error reading SQL stream: " + e.getMessage(), e);
        }
    }
    
    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String result = next;
        next = null;
        return result;
    }
     /**
     * Reads characters from the stream until the end of the current SQL statement is reached
     * and returns it. 
     *
     * <p>A statement ends when {@code endDelimiter} is found outside of any string literal,
     * comment, or {@code BEGIN ... END} block.
     */
    private String readNextStatement() throws IOException {
        int c;
        while ((c = peeked != -2 ? peeked : reader.read()) != -1) {
            peeked = -2;
            char ch = (char) c;

            // We are in a comment or string literal.
            if (consumedBySpecialState(ch)) {
                current.append(ch);
                continue;
            }

            // Handle normal SQL code: determine the token type that `ch` represents and
            // trigger token or string literal boundary detection.
            slashOpensComment = ch == '/' && "/".equals(endDelimiter) && (peeked = reader.read()) == '*';
            String statement = handleNormalChar(ch);
            if (statement != null) {
                return statement;
            }
        }

        eof = true;
        // Flush any remaining partial token in case the stream doesn't end with a delimiter.
        String statement = completeToken();
        if (statement != null) {
            return statement;
        }
        return trimAndExtract(current.length());
    }

    // ── Character Dispatching ────────────────────────────────────────────

    /**
     * If {@code ch} belongs to a block comment, line comment, single-quoted or
     * double-quoted string, updates the state and returns {@code true} so the caller
     * appends it and skips normal parsing. Returns {@code false} otherwise.
     */
    private boolean consumedBySpecialState(char ch) {
        if (inLineComment) {
            if (ch == '\n')
                inLineComment = false;
            return true;
        }
        if (inBlockComment) {
            if (ch == '/' && previousChar() == '*') {
                inBlockComment = false;
            }
            return true;
        }
        if (inSingleQuote) {
            inSingleQuote = stillInQuote(ch, '\'');
            return true;
        }
        if (inDoubleQuote) {
            inDoubleQuote = stillInQuote(ch, '"');
            return true;
        }
        return false;
    }

    /**
     * Processes one character while inside a quoted string and returns
     * false if the closing quote has been found.
     */
    private boolean stillInQuote(char ch, char quoteChar) {
        if (escapedNext) {
            escapedNext = false;
            return true;
        }
        if (ch == '\\' && backslashEscapes) {
            escapedNext = true;
            return true;
        }
        return ch != quoteChar;
    }

    /**
     * Handles a single character in normal (non-comment, non-string) SQL code
     * and returns the statement if the end of a SQL statement was reached
     * at {@code endDelimiter}.
     */
    private String handleNormalChar(char ch) {
        // Special contexts such as strings or comments flush the pending token.
        if (entersSpecialContext(ch)) {
            String statement = completeToken();
            current.append(ch);
            return statement;
        }

        TokenType newType = classify(ch);
        if (newType != currentTokenType) {
            // Token ends because the token type changed.
            String statement = completeToken();
            current.append(ch);
            currentTokenType = newType;
            currentTokenBuf.append(ch);
            // Punctuation is always its own token.
            if (newType == TokenType.PUNCTUATION) {
                String second = completeToken();
                // Return whichever statement endpoint was found first.
                if (statement != null) {
                    return statement;
                }
                return second;
            }
            return statement;
        }

        // Same token type, keep accumulating.
        currentTokenBuf.append(ch);

        current.append(ch);
        return null;
    }

    /**
     * Detects whether {@code ch} starts a string literal or comment. If so,
     * enters the appropriate state so subsequent characters are not parsed
     * for delimiters.
     * @return {@code true} if {@code ch} was entering a special parsing mode.
     */
    private boolean entersSpecialContext(char ch) {
        if (ch == '\'') {
            inSingleQuote = true;
            return true;
        }
        if (ch == '"') {
            inDoubleQuote = true;
            return true;
        }

        char prev = previousChar();
        if (ch == '-' && prev == '-') {
            inLineComment = true;
            return true;
        }
        if (ch == '*' && prev == '/') {
            inBlockComment = true;
            return true;
        }
        return false;
    }

    /**
     * Classifies a character as WORD (alphanumeric/underscore),
     * WHITESPACE (space/tab/newline), or PUNCTUATION.
     */
    private TokenType classify(char ch) {
        if (isWordChar(ch)) {
            return TokenType.WORD;
        }
        if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
            return TokenType.WHITESPACE;
        }
        return TokenType.PUNCTUATION;
    }

    // ── Token Management ─────────────────────────────────────────────────

    /**
     * Finalizes the accumulated token. Updates BEGIN/END nesting depth
     * and checks whether the token is a delimiter at top level by preparing
     * {@code matchedDelimiterLength} and slicing a statement.
     *
     * @return the extracted statement, or {@code null} if none is complete.
     */
    private String completeToken() {
        if (currentTokenBuf.length() == 0) {
            return null;
        }
        String token = currentTokenBuf.toString();
        currentTokenBuf.setLength(0);
        TokenType type = currentTokenType;
        currentTokenType = TokenType.NONE;

        updateBeginEndDepth(token, type);

        String result = null;
        if (atTopLevel() && matchesDelimiter(token)) {
            result = extractStatement();
        }
        previousToken = token;
        return result;
    }

    // ── BEGIN/END Depth Tracking ─────────────────────────────────────────

    /**
     * Tracks whether the token opens a {@code BEGIN ... END} block. Increments
     * depth on {@code BEGIN} only if it does not start a transaction command
     * (e.g. {@code BEGIN TRANSACTION}), since those are full statements.
     * Decrements on {@code END} while the depth is positive, unless it is {@code END IF},
     * {@code END LOOP} or similar. {@code CASE} opens a level closed by its {@code END}.
     */
    private void updateBeginEndDepth(String token, TokenType type) {
        if (beginPending) {
            if (type == TokenType.WHITESPACE) {
                // Whitespace between BEGIN and the following word keeps the decision pending.
                return;
            }
            if ((type == TokenType.WORD && isBeginTransactionFollower(token)) || ";".equals(token)) {
                // BEGIN TRANSACTION/TRAN/DIALOG etc. and BEGIN; - these form a complete statement.
                beginPending = false;
            } else {
                beginEndDepth++;
                beginPending = false;
            }
        }

        if (endPending) {
            if (type == TokenType.WHITESPACE && token.indexOf('\n') < 0) {
                // Whitespace on the same line keeps the decision pending (e.g. END IF).
                return;
            }
            endPending = false;
            if (type == TokenType.WORD && isEndBlockFollower(token)) {
                // END IF/LOOP/WHILE/REPEAT close constructs that did not raise the depth.
                return;
            }
            if (beginEndDepth > 0) {
                beginEndDepth--;
            }
            if (type == TokenType.WORD && token.equalsIgnoreCase("CASE")) {
                // END CASE closes the CASE opened earlier; this CASE opens nothing.
                return;
            }
        }

        if (type == TokenType.WORD) {
            if (token.equalsIgnoreCase("BEGIN")) {
                beginPending = true;
            } else if (token.equalsIgnoreCase("CASE")) {
                beginEndDepth++;
            } else if (token.equalsIgnoreCase("END")) {
                endPending = true;
            }
        }
    }

    /**
     * Returns true if the word following BEGIN indicates a transaction command
     * (e.g. {@code BEGIN TRANSACTION}, {@code BEGIN TRAN}, {@code BEGIN DIALOG}).
     */
    private static boolean isBeginTransactionFollower(String word) {
        return word.equalsIgnoreCase("transaction")
            || word.equalsIgnoreCase("trans")
            || word.equalsIgnoreCase("tran")
            || word.equalsIgnoreCase("dialog")
            || word.equalsIgnoreCase("conversation")
            || word.equalsIgnoreCase("distributed")
            || word.equalsIgnoreCase("work");
    }

    /**
     * Returns true if the word following END closes a construct other than a block
     * (e.g. {@code END IF}, {@code END LOOP}).
     */
    private static boolean isEndBlockFollower(String word) {
        return word.equalsIgnoreCase("if")
            || word.equalsIgnoreCase("loop")
            || word.equalsIgnoreCase("while")
            || word.equalsIgnoreCase("repeat");
    }

    // ── Delimiter Matching ───────────────────────────────────────────────

    /**
     * Dispatches to single-char or multi-char matching. The result matters
     * only when {@code atTopLevel()} returns true.
     */
    private boolean matchesDelimiter(String token) {
        if (endDelimiter.length() == 1) {
            return matchesSingleCharDelimiter(token);
        }
        return matchesMultiCharDelimiter(token);
    }

    /**
     * Matches a single-character delimiter (e.g. {@code ;}). PUNCTUATION tokens
     * are always a single char so they can match directly without buffering.
     * <p>
     * The {@code /} delimiter has an extra guard: it only matches when the
     * previous token, or a line comment, ends with a newline, and it does not open a block comment.
     */
    private boolean matchesSingleCharDelimiter(String token) {
        // Guard: / only matches if preceded by a newline, so a / inside a statement is not a delimiter.
        if ("/".equals(endDelimiter) && (slashOpensComment || previousToken != null && !previousToken.endsWith("\n")
                && !(current.length() > 1 && current.charAt(current.length() - 2) == '\n'))) {
            return false;
        }
        if (endDelimiter.equalsIgnoreCase(token)) {
            matchedDelimiterLength = endDelimiter.length();
            return true;
        }
        return false;
    }

    /**
     * Matches multi-character delimiters either as a whole token or by merging
     * consecutive tokens that together form the delimiter. Delegates to
     * {@link #whitespacePrefixedDelimiterMatch} for the edge case where a
     * whitespace-prefixed delimiter like {@code " EOF"} is matched by combining 
     * the previous token and the current one.
     */
    private boolean matchesMultiCharDelimiter(String token) {
        // Current token matches the delimiter exactly.
        if (endDelimiter.equalsIgnoreCase(token)) {
            matchedDelimiterLength = token.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        // Current token - combined with any potential earlier token accumulated - matches the delimiter.
        String merged = mergeAccumulator.toString() + token;
        if (endDelimiter.equalsIgnoreCase(merged)) {
            matchedDelimiterLength = merged.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        // Accumulated tokens are still a prefix of the delimiter, so keep accumulating.
        if (endDelimiter.toLowerCase().startsWith(merged.toLowerCase())) {
            mergeAccumulator.append(token);
            return false;
        }

        // Accumulated tokens can no longer form the delimiter, reset accumulation.
        mergeAccumulator.setLength(0);

        // Single-token start for the delimiter; begin accumulation with this token.
        if (endDelimiter.toLowerCase().startsWith(token.toLowerCase())) {
            mergeAccumulator.append(token);
        }

        // Edge-cases; check whether previous token + current token (e.g. " EOF") matches the given delimiter.
        if (previousToken != null
                && whitespacePrefixedDelimiterMatch(previousToken + token)) {
            matchedDelimiterLength = previousToken.length() + token.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        return false;
    }

    /**
     * Case-insensitively checks whether {@code combined} ends with the delimiter,
     * and everything before the start-point consists only of whitespace. For example:
     * {@code " EOF"} matches the delimiter {@code "EOF"} because the prefix is
     * exclusively whitespaces.
     */
    private boolean whitespacePrefixedDelimiterMatch(String combined) {
        if (combined.length() < endDelimiter.length()) {
            return false;
        }
        int delimStart = combined.length() - endDelimiter.length();
        if (!combined.regionMatches(true, delimStart, endDelimiter, 0, endDelimiter.length())) {
            return false;
        }
        for (int i = 0; i < delimStart; i++) {
            if (!Character.isWhitespace(combined.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // ── Statement Extraction ─────────────────────────────────────────────

    /**
     * Extracts the SQL statement up to (excluding) the delimiter, which is
     * already appended to {@code current} when it is matched.
     */
    private String extractStatement() {
        int contentEnd = current.length() - matchedDelimiterLength;
        return trimAndExtract(contentEnd);
    }

    /**
     * Trims whitespace from the range {@code [0, rawEnd)} of {@code current},
     * returns the statement (or {@code null} for blank), and clears
     * {@code current}.
     */
    private String trimAndExtract(int rawEnd) {
        int start = 0;
        while (start < rawEnd && current.charAt(start) <= ' ') {
            start++;
        }
        int end = rawEnd;
        while (end > start && current.charAt(end - 1) <= ' ') {
            end--;
        }
        String result = (end > start) ? current.substring(start, end) : null;
        current.setLength(0);
        return result;
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private boolean atTopLevel() {
        return !inSingleQuote && !inDoubleQuote && !inLineComment && !inBlockComment && beginEndDepth == 0;
    }

    private char previousChar() {
        return (current.length() > 0) ? current.charAt(current.length() - 1) : '\0';
    }

    private static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }
}
