package com.dradedex.liquibase.ext.bodytext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.logging.Logger;

/**
 * JVM singleton backing the {@link ProLazyBodyTextStore} strategy. Holds a
 * single append-only temp file in the directory chosen by
 * {@link #resolveStoreDir(Logger)}; bodies that exceed the spill threshold
 * are written as UTF-8 byte runs and addressed by {@code (offset,length)}
 * via {@link BodyTextHandle}.
 *
 * <p>Concurrency: {@link FileChannel#write(ByteBuffer,long)} is positional.
 * This class serializes only the offset reservation (via a small
 * {@code synchronized} block); the writes themselves are not locked.
 * Reads are also positional and lock-free.
 *
 * <p>Lifecycle: the temp file is bound to JVM lifetime. There is no
 * mechanism to free space inside the file; the shutdown hook deletes the
 * file at exit, and files left behind by dead processes are reaped when a
 * later store is created.
 */
public class BodyTextFileStore {

    private static volatile BodyTextFileStore INSTANCE;
    private static final Object INIT_LOCK = new Object();

    /**
     * Liquibase configuration key for an explicit override of the body-text
     * store directory. When set, takes precedence over every other resolution
     * step in {@link #resolveStoreDir(Logger)}.
     */
    static final String STORE_DIR_CONFIG = "liquibase.bodyTextStoreDir";

    /**
     * Stale-file naming convention. Encodes the owning PID in the filename so
     * a later JVM can reap leftovers from runs that died mid-spill.
     */
    private static final String STORE_FILE_PREFIX = "liquibase-body-store-";
    private static final String STORE_FILE_SUFFIX = ".tmp";
    private static final Pattern STORE_FILE_PATTERN = Pattern.compile(
            "^" + Pattern.quote(STORE_FILE_PREFIX) + "(\\d+)-.*" + Pattern.quote(STORE_FILE_SUFFIX) + "$");

    /**
     * Liquibase config keys that point at an output or changelog file.
     * Scanned in order during the fallback resolution chain.
     */
    private static final String[] OUTPUT_FILE_CONFIGS = new String[] {
        "liquibase.outputFile",
        "liquibase.command.outputFile",
        "liquibase.command.changelogFile",
        "liquibase.command.snapshot.outputFile",
        "liquibase.command.diff.outputFile",
        "liquibase.command.generateChangelog.changelogFile",
    };

    private final Path tempFile;
    private final FileChannel channel;
    private final Object offsetLock = new Object();
    private long nextOffset = 0L;

    private BodyTextFileStore() throws IOException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        Path dir = resolveStoreDir(log);
        cleanupStaleStoreFiles(dir, log);
        long pid = ProcessHandle.current().pid();
        this.tempFile = Files.createTempFile(dir, STORE_FILE_PREFIX + pid + "-", STORE_FILE_SUFFIX);
        this.channel = FileChannel.open(tempFile, StandardOpenOption.READ, StandardOpenOption.WRITE);
        log.fine("Body text store file opened: " + tempFile);
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "BodyTextFileStore-cleanup"));
    }

    /**
     * Sweep {@code dir} for files matching the store naming convention whose
     * owning PID is no longer alive, and delete them. Best-effort: any I/O
     * failure is logged and ignored.
     */
    private static void cleanupStaleStoreFiles(Path dir, Logger log) {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir, STORE_FILE_PREFIX + "*" + STORE_FILE_SUFFIX)) {
            for (Path entry : entries) {
                Matcher m = STORE_FILE_PATTERN.matcher(entry.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                long pid;
                try {
                    pid = Long.parseLong(m.group(1));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (ProcessHandle.of(pid).isPresent()) {
                    // Owning JVM is alive \u2014 leave it alone. This includes our own PID.
                    continue;
                }
                try {
                    Files.deleteIfExists(entry);
                    log.fine("Reaped stale body text store file from dead PID " + pid + ": " + entry);
                } catch (IOException deleteError) {
                    log.fine("Could not delete stale body text store file " + entry + ": " + deleteError);
                }
            }
        } catch (IOException scanError) {
            log.fine("Stale body text store file cleanup skipped: " + scanError);
        }
    }

    /**
     * Four-step resolution chain. The first step that yields a writable
     * directory wins; every step logs the choice. Step 4 (java.io.tmpdir)
     * is reached only if everything else failed.
     */
    private static Path resolveStoreDir(Logger log) {
        Path dir;
        // Step 1: explicit override
        if ((dir = tryExplicitOverride(log)) != null) {
            return dir;
        }
        // Step 2: directory next to a recognized outputFile / changelogFile
        if ((dir = tryOutputFileDir(log)) != null) {
            return dir;
        }
        // Step 3: current working directory
        if ((dir = tryCurrentWorkingDir(log)) != null) {
            return dir;
        }
        // Step 4: java.io.tmpdir \u2014 warns if it is tmpfs (RAM-backed)
        return fallbackTmpDir(log);
    }

    private static Path tryExplicitOverride(Logger log) {
        String explicit = readConfig(STORE_DIR_CONFIG);
        if (explicit == null || explicit.isBlank()) {
            return null;
        }
        Path dir = Paths.get(explicit).toAbsolutePath();
        if (!Files.isDirectory(dir) || !Files.isWritable(dir)) {
            log.warning("Body text store dir override " + dir
                + " is not a writable directory; falling through");
            return null;
        }
        log.info("Body text store dir = " + dir + " (from " + STORE_DIR_CONFIG + ")");
        return dir;
    }

    private static Path tryOutputFileDir(Logger log) {
        for (String key : OUTPUT_FILE_CONFIGS) {
            String val = readConfig(key);
            if (val == null || val.isBlank()) {
                continue;
            }
            Path file = Paths.get(val).toAbsolutePath();
            Path parent = file.getParent();
            if (parent == null || !Files.isDirectory(parent) || !Files.isWritable(parent)) {
                continue;
            }
            log.info("Body text store dir = " + parent + " (next to " + key + "=" + val + ")");
            return parent;
        }
        return null;
    }

    private static Path tryCurrentWorkingDir(Logger log) {
        Path cwd = Paths.get("").toAbsolutePath();
        if (!Files.isDirectory(cwd) || !Files.isWritable(cwd)) {
            return null;
        }
        log.info("Body text store dir = " + cwd + " (current working directory)");
        return cwd;
    }

    private static Path fallbackTmpDir(Logger log) {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir", "/tmp"));
        if (isTmpfs(dir)) {
            log.warning("Body text store falling back to " + dir
                + " which appears to be tmpfs (RAM-backed). Storing bodies there will not reduce memory pressure."
                + " Set " + STORE_DIR_CONFIG + " to a non-tmpfs directory.");
        } else {
            log.info("Body text store dir = " + dir + " (java.io.tmpdir fallback)");
        }
        return dir;
    }

    /**
     * Read a config string from Liquibase's {@link LiquibaseConfiguration},
     * falling back to a JVM system property when no value is configured or
     * the lookup fails. Returns {@code null} if neither source has a value.
     */
    private static String readConfig(String key) {
        try {
            ConfiguredValue<String> configured = Scope.getCurrentScope()
                .getSingleton(LiquibaseConfiguration.class)
                .getCurrentConfiguredValue(null, null, key);
            if (configured != null && configured.getValue() != null) {
                return String.valueOf(configured.getValue());
            }
        } catch (Exception ignored) {
            // Configuration lookup failed \u2014 fall through to system property.
        }
        return System.getProperty(key);
    }

    private static final String FINDMNT_EXE = findFindmnt();

    private static String findFindmnt() {
        for (String candidate : new String[] { "/usr/bin/findmnt", "/bin/findmnt" }) {
            if (Files.isExecutable(Paths.get(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns {@code true} iff {@code p} resolves to a tmpfs (RAM-backed)
     * mount on Linux. On non-Linux platforms, or when {@code findmnt} is
     * unavailable, returns {@code false} \u2014 the helper does not warn
     * unless it has evidence.
     */
    private static boolean isTmpfs(Path p) {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("linux") || FINDMNT_EXE == null) {
            return false;
        }
        try {
            Process proc = new ProcessBuilder(FINDMNT_EXE, "-no", "FSTYPE",
                    "--target", p.toAbsolutePath().toString())
                .redirectErrorStream(true)
                .start();
            String out = new String(proc.getInputStream().readAllBytes()).trim();
            proc.waitFor();
            return "tmpfs".equals(out);
        } catch (Exception e) {
            // Filesystem-type detection is best-effort; a failure here should
            // not block store creation.
            return false;
        }
    }

    /**
     * Return the JVM-wide store, creating it on first use. Any
     * {@link IOException} from file creation surfaces as
     * {@link UncheckedIOException}.
     */
    public static BodyTextFileStore getInstance() {
        BodyTextFileStore inst = INSTANCE;
        if (inst != null) {
            return inst;
        }
        synchronized (INIT_LOCK) {
            if (INSTANCE == null) {
                try {
                    INSTANCE = new BodyTextFileStore();
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to create body text store file", e);
                }
            }
            return INSTANCE;
        }
    }

    /**
     * Append {@code body} (encoded as UTF-8) to the store and return a
     * handle. Reservation of the offset is serialized by a small lock;
     * the actual byte write is positional.
     */
    public BodyTextHandle spill(String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        long offset;
        synchronized (offsetLock) {
            offset = nextOffset;
            nextOffset += bytes.length;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        long pos = offset;
        while (buf.hasRemaining()) {
            int written = channel.write(buf, pos);
            if (written <= 0) {
                throw new IOException("Body text store write made no progress at offset " + pos);
            }
            pos += written;
        }
        return new BodyTextHandle(offset, bytes.length);
    }

    /**
     * Read the bytes referenced by {@code handle} and decode as UTF-8.
     */
    public String resolve(BodyTextHandle handle) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(handle.byteLength);
        long pos = handle.offset;
        int totalRead = 0;
        while (totalRead < handle.byteLength) {
            int read = channel.read(buf, pos + totalRead);
            if (read < 0) {
                throw new IOException("Unexpected EOF reading body at offset " + handle.offset
                                      + " (length " + handle.byteLength + ", got " + totalRead + ")");
            }
            totalRead += read;
        }
        return new String(buf.array(), 0, handle.byteLength, StandardCharsets.UTF_8);
    }

    private void shutdown() {
        try {
            channel.close();
        } catch (IOException ignored) {
            // JVM is going down; nothing to do.
        }
        try {
            Files.deleteIfExists(tempFile);
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }
}
