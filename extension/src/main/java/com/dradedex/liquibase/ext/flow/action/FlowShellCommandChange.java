package com.dradedex.liquibase.ext.flow.action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * Extended version of {@link ExecuteShellCommandChange} that integrates
 * Liquibase Flow Files by capturing standard output (stdout) and
 * standard error (stderr) streams separately.
 * <p>
 * This class allows Flow Files to:
 * <ul>
 *   <li>Capture shell command output for inspection and reporting.</li>
 *   <li>Handle process exit codes and timeouts.</li>
 *   <li>Log and surface output both to the Liquibase scope and UI.</li>
 * </ul>
 *
 * <h3>Implementation Notes</h3>
 * <ul>
 *   <li>Output streams are read asynchronously to avoid blocking the parent process.</li>
 *   <li>A separate thread is used to capture stdout while the process is running.</li>
 *   <li>Errors reading the process streams are logged as warnings but do not fail execution.</li>
 *   <li>If the command exits with a non-zero status code, a
 *       {@link UnexpectedLiquibaseException} is thrown.</li>
 * </ul>
 */
public class FlowShellCommandChange extends ExecuteShellCommandChange {

    /** Buffer for collected stdout output. */
    private final StringBuilder stdout = new StringBuilder();

    /** Buffer for collected stderr output. */
    private final StringBuilder stderr = new StringBuilder();

    /** Exit code returned by the process. Defaults to 0. */
    @Getter
    @Setter
    private int returnCode = 0;

    /**
     * Returns the captured standard output (stdout).
     *
     * @return aggregated stdout output as a string
     */
    public String getStdout() {
        return stdout.toString();
    }

    /**
     * Returns the captured standard error (stderr).
     *
     * @return aggregated stderr output as a string
     */
    public String getStderr() {
        return stderr.toString();
    }

    /**
     * Creates the final command array to execute, applying standard substitutions
     * and configuration from the superclass.
     */
    public void createShellCommandArray() {
        finalCommandArray = super.createFinalCommandArray(null);
    }

    /**
     * Convenience wrapper for executing with a {@code null}
     * {@link Database} instance (delegates to {@link #executeCommand(Database)}).
     *
     * @throws Exception if execution fails
     */
    public void executeShellCommand() throws Exception {
        executeCommand(null);
    }

    /**
     * Executes the configured shell command.
     * <p>
     * Starts a separate process, captures stdout on a reader thread,
     * waits for the process to complete, and stores the exit code.
     * Non-zero exit codes result in an {@link UnexpectedLiquibaseException}.
     * </p>
     *
     * @param database optional {@link Database} context (may be null)
     * @throws Exception if execution fails
     */
    @Override
    protected void executeCommand(Database database) throws Exception {
        Process process = createProcessBuilder(database).start();
        Charset charset = Charset.forName(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        AtomicReference<IOException> outputReaderError = new AtomicReference<>();
        Thread outputReader = createStreamReaderThread(
                "flow-shell-stdout",
                process.getInputStream(),
                charset,
                stdout,
                true,
                outputReaderError
        );
        outputReader.start();

        int exitCode;
        try {
            long timeoutInMillis = getTimeoutInMillis();
            if (timeoutInMillis > 0L
                    && !process.waitFor(timeoutInMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new UnexpectedLiquibaseException(
                        getCommandString() + " timed out after " + timeoutInMillis + "ms"
                );
            }
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw e;
        }
        outputReader.join(5_000L);
        logReaderError(outputReaderError.get(), "stdout");
        setReturnCode(exitCode);

        if (exitCode != 0) {
            throwForNonZeroExitCode(exitCode);
        }
    }

    private void throwForNonZeroExitCode(int exitCode) {
        String output = stdout.toString().trim();
        String errorOutput = stderr.toString().trim();
        StringBuilder message = new StringBuilder();
        message.append(getCommandString()).append(" returned a code of ").append(exitCode);
        if (!output.isEmpty()) {
            message.append("\n").append(output);
        }
        if (!errorOutput.isEmpty()) {
            message.append("\n").append(errorOutput);
        }
        throw new UnexpectedLiquibaseException(message.toString());
    }

    private Thread createStreamReaderThread(
            String threadName,
            java.io.InputStream inputStream,
            Charset charset,
            StringBuilder accumulator,
            boolean sendToUI,
            AtomicReference<IOException> errorHolder)
    {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (sendToUI) {
                        Scope.getCurrentScope().getUI().sendMessage(line);
                    }
                    Scope.getCurrentScope().getLog(getClass()).info(line);
                    synchronized (accumulator) {
                        if (accumulator.length() > 0) {
                            accumulator.append(System.lineSeparator());
                        }
                        accumulator.append(line);
                    }
                }
            } catch (IOException e) {
                errorHolder.set(e);
            }
        }, threadName);
        thread.setDaemon(true);
        return thread;
    }

    private void logReaderError(IOException error, String streamName) {
        if (error != null) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error reading " + streamName + " from shell command: " + error.getMessage(),
                    error
            );
        }
    }

    /**
     * Overrides the base {@link ExecuteShellCommandChange#processResult}
     * to separately capture and log stdout and stderr.
     *
     * @param returnCode the process exit code
     * @param errorStreamOut the captured stderr content
     * @param infoStreamOut the captured stdout content
     * @param database optional database context
     */
    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        setReturnCode(returnCode);
        if (!infoStreamOut.isEmpty()) {
            String message = infoStreamOut.trim();
            Scope.getCurrentScope().getUI().sendMessage(message);
            stdout.append(message);
        }
        if (!errorStreamOut.isEmpty()) {
            String message = errorStreamOut.trim();
            Scope.getCurrentScope().getUI().sendMessage(message);
            stderr.append(message);
        }
        if (returnCode != 0 && !StringUtil.isEmpty(infoStreamOut)) {
            String returnString = getCommandString() + " returned a code of " + returnCode + "\n"
                + infoStreamOut;

            throw new UnexpectedLiquibaseException(returnString);
        }

        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

}
