package com.dradedex.liquibase.ext.change.core;

import com.dradedex.liquibase.ext.util.ParameterExpandingReader;
import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import liquibase.ChecksumVersion;
import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawCompoundStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.util.BomAwareInputStream;
import liquibase.util.StringUtil;

@DatabaseChange(name = "sqlFile",
                description = "Allows you to specify any SQL statement and have it stored external in a file.",
                priority = 5)
public class ProSQLFileChange extends SQLFileChange {

    /**
     * File size at which this change escalates from in-memory String
     * processing to streaming character I/O. Below this, the inherited code
     * path is used unchanged. Above this, {@link #generateStatements(Database)}
     * streams statements through a {@link StreamingSqlStatementSplitter}, and
     * {@link #generateCheckSum()} computes the checksum via
     * {@link AbstractSQLChange.NormalizingStream} without materializing the
     * full file as a String.
     */
    static final long STREAMING_THRESHOLD_BYTES = 1024L * 1024L;

    /**
     * Maximum number of characters read from the SQL file and embedded in the
     * MDC output.
     */
    static final int MDC_PREFIX_CHAR_LIMIT = 4096;

    /**
     * Tracks whether parameter expansion in the checksum was explicitly
     * requested. When true, the streaming checksum is not used and the
     * inherited checksum path applies. Set via
     * {@link #setDoExpandExpressionsInGenerateChecksum(Boolean)}.
     */
    private boolean expansionRequestedForChecksum = false;

    @Override
    public boolean supports(Database database) {
        return true;
    }

    @Override
    public void setDoExpandExpressionsInGenerateChecksum(Boolean doExpandExpressionsInGenerateChecksum) {
        super.setDoExpandExpressionsInGenerateChecksum(doExpandExpressionsInGenerateChecksum);
        this.expansionRequestedForChecksum = Boolean.TRUE.equals(doExpandExpressionsInGenerateChecksum);
    }

    /**
     * Checksum shim. For small files, delegates to the inherited code path.
     * For large files above {@link #STREAMING_THRESHOLD_BYTES}, routes through
     * {@link AbstractSQLChange.NormalizingStream} piped into
     * {@link CheckSum#compute(java.io.InputStream, boolean)} \u2014 avoids
     * materializing a multi-MB file as a Java String.
     */
    @Override
    public CheckSum generateCheckSum() {
        if (Scope.getCurrentScope().getChecksumVersion().lowerOrEqualThan(ChecksumVersion.V8)) {
            return super.generateCheckSum();
        }

        if (!shouldUseStreaming()) {
            return super.generateCheckSum();
        }

        // The streaming checksum is not used when expansion was requested or
        // the declared encoding differs from FILE_ENCODING.
        if (!canStreamChecksum()) {
            return super.generateCheckSum();
        }

        CheckSum streamed = tryStreamingCheckSum();
        if (streamed != null) {
            return streamed;
        }
        // BOM charset mismatch \u2014 fall back to the inherited path.
        return super.generateCheckSum();
    }

    private boolean canStreamChecksum() {
        if (expansionRequestedForChecksum) {
            return false;
        }
        String declaredEncoding = getEncoding();
        if (declaredEncoding == null) {
            return true;
        }
        // The streamed checksum decodes with FILE_ENCODING, so it is only
        // usable when the declared encoding is that same charset.
        try {
            return Charset.forName(declaredEncoding)
                    .equals(GlobalConfiguration.FILE_ENCODING.getCurrentValue());
        } catch (IllegalArgumentException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Declared encoding \"" + declaredEncoding + "\" on <sqlFile path=\"" +
                    getPath() + "\"> is not a recognized charset; deferring to the OSS " +
                    "checksum path. Reason: " + e.getMessage());
            return false;
        }
    }

    private CheckSum tryStreamingCheckSum() {
        try (InputStream raw = openSqlStream()) {
            InputStream source = raw != null ? raw : new ByteArrayInputStream(new byte[0]);
            BomAwareInputStream bom = new BomAwareInputStream(source);
            // A detected BOM whose charset differs from FILE_ENCODING means the
            // streamed checksum cannot be used.
            Charset detected = bom.getDetectedCharset();
            Charset fileEncoding = GlobalConfiguration.FILE_ENCODING.getCurrentValue();
            if (detected != null && !detected.equals(fileEncoding)) {
                return null;
            }
            return CheckSum.compute(new AbstractSQLChange.NormalizingStream(bom), false);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        if (!shouldUseStreaming()) {
            return super.generateStatements(database);
        }
        // In MDC contexts, skip the full-body materialization and emit a
        // bounded prefix instead.
        if (isMdcContext()) {
            return new SqlStatement[]{ new RawSqlStatement(readMdcPrefix(), getEndDelimiter()) };
        }
        // splitStatements=false is handled by the inherited path.
        if (Boolean.FALSE.equals(isSplitStatements())) {
            return super.generateStatements(database);
        }
        try (InputStream rawStream = openSqlStream()) {
            if (rawStream == null) {
                return SqlStatement.EMPTY_SQL_STATEMENT;
            }
            return streamingGenerateStatements(rawStream, database);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } catch (RuntimeException e) {
            // Any runtime failure in the streaming path falls back to the
            // inherited in-memory path, logged at WARNING.
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Streaming path for <sqlFile path=\"" + getPath() +
                    "\"> failed; falling back to the OSS in-memory path. Reason: " + e.getMessage(), e);
            return super.generateStatements(database);
        }
    }

    /**
     * True iff the scope value {@code shouldExecute} is explicitly
     * {@code false}; otherwise the full body is used.
     */
    private boolean isMdcContext() {
        Boolean shouldExecute = Scope.getCurrentScope().get("shouldExecute", Boolean.class);
        return Boolean.FALSE.equals(shouldExecute);
    }

    private SqlStatement[] streamingGenerateStatements(InputStream rawStream, Database database) throws IOException {
        Reader reader = openExpandingReader(rawStream);
        StreamingSqlStatementSplitter splitter =
                new StreamingSqlStatementSplitter(reader, getEndDelimiter(), database instanceof MySQLDatabase);
        List<SqlStatement> statements = new ArrayList<>();
        while (splitter.hasNext()) {
            String stmt = splitter.next();
            if (isStripComments()) {
                stmt = StringUtil.stripComments(stmt, getChangeSet());
                if (stmt.isEmpty()) {
                    continue;
                }
            }
            statements.add(toSqlStatement(stmt, database));
        }
        return statements.toArray(SqlStatement.EMPTY_SQL_STATEMENT);
    }

    private SqlStatement toSqlStatement(String stmt, Database database) {
        stmt = stmt.replace("\r", "");
        if (database instanceof MSSQLDatabase) {
            stmt = stmt.replace("\n", "\r\n");
        }
        stmt = tryNativeSql(database, stmt);
        if (database instanceof Db2zDatabase &&
                stmt.toUpperCase().startsWith("CALL")) {
            return new RawCompoundStatement(stmt, getEndDelimiter());
        }
        return new RawSqlStatement(stmt, getEndDelimiter());
    }

    private ChangeLogParameters parametersForExpansion() {
        if (getChangeSet() == null) {
            return null;
        }
        return getChangeSet().getChangeLogParameters();
    }

    /**
     * Resolves the charset to use for a read / decode operation on this
     * change's SQL file. Priority:
     *
     * <ol>
     *   <li>Explicit {@code encoding} attribute on {@code <sqlFile>} if set
     *       (wins even over a BOM).</li>
     *   <li>The BOM-detected charset when the file has a BOM.</li>
     *   <li>{@code FILE_ENCODING}.</li>
     * </ol>
     *
     * An unrecognized declared encoding is logged at DEBUG and falls through
     * rather than throwing.
     */
    private Charset pickReadCharset(Charset detected) {
        String declared = getEncoding();
        if (declared != null) {
            try {
                return Charset.forName(declared);
            } catch (IllegalArgumentException e) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Declared encoding \"" + declared + "\" on <sqlFile path=\"" +
                        getPath() + "\"> is not a recognized charset; falling back to " +
                        "detected/default. Reason: " + e.getMessage());
            }
        }
        if (detected != null) {
            return detected;
        }
        return GlobalConfiguration.FILE_ENCODING.getCurrentValue();
    }

    /**
     * Native-SQL translation via the database connection's {@code nativeSQL}.
     * Guarded by a null-connection check; any {@link DatabaseException} falls
     * back to the raw statement.
     */
    private static String tryNativeSql(Database database, String stmt) {
        try {
            if (database.getConnection() == null) {
                return stmt;
            }
            return database.getConnection().nativeSQL(stmt);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(ProSQLFileChange.class).fine(
                    "Connection.nativeSQL() failed; using raw statement. Reason: " + e.getMessage());
            return stmt;
        }
    }

    /**
     * Build the MDC-safe SQL for this change from a bounded prefix of the file,
     * so memory use stays bounded.
     *
     * <p>Any I/O or runtime failure is logged at DEBUG and produces the
     * placeholder string.
     */
    private String readMdcPrefix() {
        try (InputStream raw = openSqlStream()) {
            if (raw == null) {
                return mdcPlaceholder();
            }
            return buildMdcPrefix(openExpandingReader(raw));
        } catch (IOException | RuntimeException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to read prefix from <sqlFile path=\"" + getPath() +
                    "\"> for MDC; emitting placeholder. Reason: " + e.getMessage(), e);
            return mdcPlaceholder();
        }
    }

    /**
     * Layers a {@link ParameterExpandingReader} on top of the BOM-aware
     * sqlFile reader, so both the streaming execution path and the MDC
     * prefix see substituted values.
     */
    private Reader openExpandingReader(InputStream raw) throws IOException {
        BomAwareInputStream bom = new BomAwareInputStream(raw);
        Reader fileReader = new BufferedReader(
                new InputStreamReader(bom, pickReadCharset(bom.getDetectedCharset())));
        return new ParameterExpandingReader(
                fileReader,
                parametersForExpansion(),
                getChangeSet() != null ? getChangeSet().getChangeLog() : null);
    }

    /**
     * Read up to {@link #MDC_PREFIX_CHAR_LIMIT} characters from {@code reader}
     * and build the MDC-safe string. If the source exceeded the cap, append a
     * truncation marker carrying the file path. The marker is a SQL
     * line-comment.
     */
    private String buildMdcPrefix(Reader reader) throws IOException {
        char[] buffer = new char[MDC_PREFIX_CHAR_LIMIT];
        int read = 0;
        int n;
        while (read < buffer.length &&
                (n = reader.read(buffer, read, buffer.length - read)) != -1) {
            read += n;
        }
        boolean truncated = (read == buffer.length) && reader.read() != -1;
        String prefix = new String(buffer, 0, read);
        if (!truncated) {
            return prefix;
        }
        return prefix + "\n-- [sqlFile " + getPath() + ": truncated at " + read + " chars; see file for full content]";
    }

    private String mdcPlaceholder() {
        return "[sqlFile " + getPath() + ": SQL content omitted from MDC and generated-SQL report \u2014 see file]";
    }

    /**
     * Cached streaming-threshold decision. Populated lazily on first call to
     * {@link #shouldUseStreaming()}; stable thereafter so
     * {@link #generateCheckSum()} and {@link #generateStatements(Database)}
     * agree on which mode to use.
     */
    private Boolean cachedStreamingDecision;

    private boolean shouldUseStreaming() {
        if (cachedStreamingDecision != null) {
            return cachedStreamingDecision;
        }
        cachedStreamingDecision = computeShouldUseStreaming();
        return cachedStreamingDecision;
    }

    private boolean computeShouldUseStreaming() {
        // No path \u2014 use the inherited path.
        if (getPath() == null) {
            return false;
        }
        try {
            URI uri = resolveResource().getUri();
            if ("file".equals(uri.getScheme())) {
                Path p = Paths.get(uri);
                long size = Files.size(p);
                if (size >= STREAMING_THRESHOLD_BYTES) {
                    return true;
                }
                return false;
            }
            // Non-file resource: a read-ahead probe counts bytes against the
            // threshold.
            return probeExceedsThreshold();
        } catch (IOException | IllegalArgumentException e) {
            // Can't determine size \u2014 default to streaming.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not determine size of <sqlFile path=\"" + getPath() +
                    "\">; defaulting to streaming. Reason: " + e.getMessage(), e);
            return true;
        }
    }

    /**
     * Read-ahead probe: counts bytes until the threshold is reached or the
     * stream ends. Used for non-file URIs.
     */
    private boolean probeExceedsThreshold() {
        try (InputStream stream = openSqlStream()) {
            if (stream == null) {
                return false;
            }
            long counted = countBytesUpTo(stream, STREAMING_THRESHOLD_BYTES);
            return counted >= STREAMING_THRESHOLD_BYTES;
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Read-ahead probe of <sqlFile path=\"" + getPath() +
                    "\"> failed; defaulting to streaming. Reason: " + e.getMessage(), e);
            return true;
        }
    }

    private static long countBytesUpTo(InputStream stream, long limit) throws IOException {
        long counted = 0;
        byte[] buf = new byte[8192];
        while (counted < limit) {
            int n = stream.read(buf, 0, (int) Math.min(buf.length, limit - counted));
            if (n == -1) {
                break;
            }
            counted += n;
        }
        return counted;
    }

    private Resource resolveResource() throws IOException {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        if (Boolean.TRUE.equals(isRelativeToChangelogFile())) {
            return resourceAccessor.get(getChangeSet().getChangeLog().getPhysicalFilePath()).resolveSibling(getPath());
        }
        return resourceAccessor.getExisting(getPath());
    }

}
