/*
 * Submits JCL text as a job through JclJobWorker, waits for it to finish, fetches its output, and
 * turns that output into log lines, an optional log file and a pass, warning or failure outcome.
 * executeCommand drives the sequence in a fixed order: split, submit, wait, retrieve, log,
 * optionally write the file, then scan for return codes. The scan depends on the job id returned
 * by submission and on the job name JclJobWorker reads from the first JCL line. The helper parsers
 * build the text of any warning or exception from that same output list.
 */
package com.dradedex.liquibase.ext.tools.jcl;

import com.dradedex.liquibase.ext.config.JclConfiguration;
import com.dradedex.liquibase.ext.tools.NativeExecutorRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.servicelocator.LiquibaseService;
import liquibase.util.StreamUtil;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@LiquibaseService(skip = true)
public class JclRunner extends NativeExecutorRunner {

    @Setter
    @Getter
    private String logFile;
    /**
     * Raw JCL given at construction; when null or zero-length, executeCommand does nothing.
     */
    private String sourceJcl;

    /**
     * Leaves the change set and source unset, so executeCommand returns at once on an instance
     * built this way.
     */
    public JclRunner() {
    }

    @Override
    public String getIntegrationDisplayName() {
        return "jcl";
    }

    public JclRunner(ChangeSet changeSet, String sourceJcl) {
        this.changeSet = changeSet;
        this.sourceJcl = sourceJcl;
    }

    @Override
    public void executeCommand(Database database) throws Exception {
        // isEmpty treats null and zero-length alike, so a non-SQL change or blank SQL submits no
        // job and raises no error.
        if (StringUtils.isEmpty(sourceJcl)) return;

        // Splits on CRLF, LF or a lone CR, so a source written on any platform yields one element
        // per line; "//J1 JOB\r\n//S1 EXEC" gives two lines. The first line must be the job card,
        // because JclJobWorker takes the job name from it and rejects the job otherwise.
        List<String> lines = Arrays.asList(sourceJcl.split("\\r?\\n|\\r"));

        // submit the JCL job
        String submittingMessage = String.format("Submitting job %s", lines.get(0));
        Scope.getCurrentScope().getUI().sendMessage(submittingMessage);

        // The worker wraps this database's JDBC connection and is reused for both submission and
        // output retrieval.
        JclJobWorker jobWorker = new JclJobWorker(database);

        JclJob jclJob = jobWorker.submit(lines,
            getUserName(database.getConnection()),
            getPassword(database.getConnection())
        );

        String jobId = jclJob.getId();

        // wait for job to finish
        String submittedMessage = String.format("Job %s submitted", jobId);
        Scope.getCurrentScope().getUI().sendMessage(submittedMessage);
        String waitingMessage = String.format("Waiting for job %s to complete", jobId);
        Scope.getCurrentScope().getUI().sendMessage(waitingMessage);

        // Blocks until JclJob reports completion, so the output fetched next is the finished job's
        // full output.
        jclJob.waitUntilFinished(1000L,
            getUserName(database.getConnection()),
            getPassword(database.getConnection())
        );
        String completedMessage = String.format("Job %s complete", jobId);
        Scope.getCurrentScope().getUI().sendMessage(completedMessage);

        // retrieve the JCL output
        String readingMessage = String.format("Reading job %s output", jobId);
        Scope.getCurrentScope().getUI().sendMessage(readingMessage);

        // retrieveOutput throws if the fetch procedure reports its error return code, skipping
        // logging and error parsing.
        List<JclJobOutput> jobOutput = jobWorker.retrieveOutput(jobId,
            getUserName(database.getConnection()),
            getPassword(database.getConnection())
        );

        // pipe the JCL output to the logs
        jobOutput.forEach(outputLine -> {
            // Text is trimmed only for the log; the log file keeps each line as fetched.
            Scope.getCurrentScope().getLog(JclRunner.class).info(outputLine.getText().trim());
        });

        // Any value other than TRUE, including an unset one, skips the file.
        if (Boolean.TRUE == JclConfiguration.CREATE_LOG_FILE.getCurrentValue()) {
            writeLogFile(jobOutput);
        }

        // Parsing for errors comes last, so the log and the file are written even for a job that
        // then fails.
        parseOutputForError(jclJob, jobOutput);
    }

    /**
     * Writes output to <dir>/<id>-<author>.log; with dir "/tmp/", id "1" and author "dev" the path
     * is "/tmp/1-dev.log". Earlier content, when kept, is re-emitted first, followed by a row of
     * '#' as long as the longest new output line.
     */
    private void writeLogFile(List<JclJobOutput> jobOutput) throws IOException {
        String logFilePath;
        // With no configured path, the system temp directory from commons-io is used.
        if ((logFilePath = JclConfiguration.LOG_FILE_PATH.getCurrentValue()) == null) {
            logFilePath = FileUtils.getTempDirectoryPath();
        }
        // Remove a trailing separator
        if (logFilePath.endsWith(File.separator)) {
            // Only one trailing separator is removed, which stops the "/" added by the format
            // below from doubling it.
            logFilePath = logFilePath.substring(0, logFilePath.length() - 1);
        }

        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        String fullPath = String.format("%s/%s-%s.log", logFilePath, changeSet.getId(), changeSet.getAuthor());

        // Empty when the file does not exist or overwriting is configured.
        StringBuilder contents = new StringBuilder(getExistingContents(pathHandlerFactory, fullPath));

        OpenOptions openOptions = new OpenOptions();
        try (OutputStream outputStream = pathHandlerFactory.openResourceOutputStream(fullPath, openOptions)) {
            // With no earlier content there is no separator row either, so a fresh file starts
            // directly with the output.
            if (contents.length() > 0) {
                int length = longestLineInOutput(jobOutput);
                for (int i = 0; i < length; i++) {
                    contents.append("#");
                }
                contents.append(System.lineSeparator());

                outputStream.write(contents.toString().getBytes());
            }

            for (JclJobOutput outputLine : jobOutput) {
                // Row 7 with text "IEF142I" becomes 7 left-aligned in eight columns, a space, then
                // the text, each line ending in the platform line separator.
                String output = String.format("%-8d %s%n", outputLine.getRowNum(), outputLine.getText());
                outputStream.write(output.getBytes());
            }
        }
        Scope.getCurrentScope().getUI().sendMessage(String.format("JCL log file written to '%s'", fullPath));
    }

    /**
     * Returns 0 for empty output, in which case the separator row is just a line break.
     */
    private static int longestLineInOutput(List<JclJobOutput> jobOutput) {
        int longest = 0;
        for (JclJobOutput output : jobOutput) {
            JclJobOutput outputLine;
            if ((outputLine = output).getText().length() > longest) {
                longest = outputLine.getText().length();
            }
        }
        return longest;
    }

    private static String getExistingContents(PathHandlerFactory pathHandlerFactory, String fullPath) throws IOException {
        Resource resource = pathHandlerFactory.getResource(fullPath);

        String contents = "";
        // Earlier text is read only when the file exists and overwriting is off.
        boolean append = !JclConfiguration.OVERWRITE_LOG_FILE.getCurrentValue();
        if ((resource.exists()) && (append)) {
            try (InputStream inputStream = resource.openInputStream()) {
                contents = StreamUtil.readStreamAsString(inputStream);
            }
        }
        return contents;
    }

    /**
     * Scans lines in order, and the first line matching either pattern decides the outcome; if
     * none matches, the method returns quietly. "… JOB01234 … ENDED - RC=0004" gives rc 4: with a
     * minimum error code of 8 that warns, RC=12 throws, and RC=0 reports success.
     */
    private void parseOutputForError(JclJob jobJCL, List<JclJobOutput> jobOutput) throws LiquibaseException {
        int minimumErrorCode = JclConfiguration.MINIMUM_ERROR_RETURN_CODE.getCurrentValue();
        String jobId = jobJCL.getId();
        for (JclJobOutput output : jobOutput) {
            String line = output.getText();
            //Parse out return code
            String successPatternString = ".*?" + jobId + ".*?ENDED - RC=([0-9]+)";
            String jobFailedPatternString = ".*?" + jobId + "(.*? - JCL ERROR .*)";

            Pattern pattern = Pattern.compile(successPatternString);
            Pattern errorPattern = Pattern.compile(jobFailedPatternString);

            // matches() needs the whole trimmed line to fit. The lazy prefix allows leading text,
            // and the success pattern needs the digits to end the line.
            Matcher matcher = pattern.matcher(line.trim());
            Matcher errorMatcher = errorPattern.matcher(line.trim());

            if (matcher.matches()) {
                String matchedRC = matcher.group(1);
                int rc;
                try {
                    rc = Integer.parseInt(matchedRC);
                } catch (NumberFormatException e) {
                    Scope.getCurrentScope().getLog(JclRunner.class).warning(String.format("Unable to parse condition code from %s.", matchedRC));
                    // Reached only for a digit run too large for an int; scanning stops without
                    // any failure.
                    break;
                }
                if (rc == 0) {
                    //Success
                    Scope.getCurrentScope().getUI().sendMessage(String.format("Job %s ended successfully", jobId));
                    return;
                } else if (rc > minimumErrorCode) {
                    String conditionCodes = parseOutputForConditionCodes(jobJCL, jobOutput);
                    throw new LiquibaseException(String.format("Job %s ended in error %s%n%s", jobId, matchedRC, conditionCodes));
                } else {
                    // Non-zero return code at or below the error threshold only warns
                    String conditionCodes = parseOutputForConditionCodes(jobJCL, jobOutput);
                    String message = String.format("Job %s ended with return code %d%n%s", jobId, rc, conditionCodes);
                    Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                    Scope.getCurrentScope().getLog(JclRunner.class).warning(message);
                    // Ending the scan here stops a later line from overriding the warning.
                    break;
                }
            } else if (errorMatcher.matches()) {
                // Not Executed
                String notExecuted = parseOutputForNotExecuted(jobJCL, jobOutput);

                // Condition Codes
                String conditionCodes = parseOutputForConditionCodes(jobJCL, jobOutput);

                // Statement Messages
                String statementMessages = parseOutputForStatementMessages(jobOutput);

                String message = createErrorMessageForJclError(notExecuted, conditionCodes, statementMessages, jobId);
                throw new LiquibaseException(message);
            }
        }
    }

    /**
     * Each section is added only when non-empty and ends with a line break; the result opens with
     * "Job <id> ended in a JCL error".
     */
    private static String createErrorMessageForJclError(String notExecuted, String conditionCodes, String statementMessages, String jobId) {
        StringBuilder errorMessage = new StringBuilder();

        if (!notExecuted.isEmpty()) {
            errorMessage.append(String.format("%s%n", notExecuted));
        }

        if (!conditionCodes.isEmpty()) {
            errorMessage.append(conditionCodes);
            errorMessage.append(System.lineSeparator());
        }

        if (!statementMessages.isEmpty()) {
            errorMessage.append(statementMessages);
            errorMessage.append(System.lineSeparator());
        }

        return String.format("Job %s ended in a JCL error%n%s%n", jobId, errorMessage);
    }

    private String parseOutputForConditionCodes(JclJob jclJob, List<JclJobOutput> jobOutput) {
        StringBuilder conditionCodes = new StringBuilder();
        //Parse condition codes
        Pattern p = Pattern.compile(".*?" + jclJob.getJobName().replace("$", "\\$") + " (.*?) - STEP WAS EXECUTED - COND CODE ([0-9]+)");
        for (JclJobOutput output : jobOutput) {
            String line = output.getText();
            //Parse out condition code
            Matcher m;
            if ((m = p.matcher(line.trim())).matches()) {
                String matchedRC = m.group(2);
                try {
                    //Filter 0 return codes
                    int rc = Integer.parseInt(matchedRC);
                    if (rc != 0) {
                        // The matched text, not the parsed int, is reported, so leading zeros stay
                        // as printed.
                        conditionCodes.append(String.format("Step %s had a condition code of %s%n", m.group(1), matchedRC));
                    }
                } catch (NumberFormatException e) {
                    // Only an over-long digit run lands here; that step is logged and left out of
                    // the summary.
                    Scope.getCurrentScope().getLog(JclRunner.class).warning(String.format("Unable to parse condition code from %s", matchedRC));
                }
            }
        }
        return conditionCodes.toString();
    }

    /**
     * Copies the first "STMT NO. MESSAGE" header line and the message lines that follow it,
     * stopping at the first line that does not look like a message. Unlike the other parsers,
     * lines are not trimmed, so leading spaces decide the match.
     */
    private String parseOutputForStatementMessages(List<JclJobOutput> jobOutput) {
        StringBuilder statementMessages = new StringBuilder();
        String patternString = ".*?STMT NO. MESSAGE.*";
        // A message line must start with at least one space followed by a digit.
        String statementString = "^[ ]+?\\d.*";

        Pattern headerPattern = Pattern.compile(patternString);
        Pattern messageLinePattern = Pattern.compile(statementString);
        boolean found = false;

        for(JclJobOutput output : jobOutput) {
            String line = output.getText();
            if(headerPattern.matcher(line).matches()) {
                statementMessages.append(String.format("%s%n", line));
                found = true;
                continue;
            }
            else if(!found){
                // Lines before the first header are skipped rather than ending the loop.
                continue;
            }

            if(!messageLinePattern.matcher(line).matches()) {
                // exit loop process on first line not matching
                break;
            }

            statementMessages.append(String.format("%s%n", line));
        }

        return statementMessages.toString();
    }

    private String parseOutputForNotExecuted(JclJob jclJob, List<JclJobOutput> jobOutput) {
        StringBuilder notExecuted = new StringBuilder();
        //Determine JES Errors
        Pattern p = Pattern.compile(".*?" + jclJob.getJobName().replace("$", "\\$") + " (.*?) - STEP WAS NOT EXECUTED.*");
        for (JclJobOutput output : jobOutput) {
            String line = output.getText();
            //Find steps that were not executed
            Matcher m;
            // "JOBA STEP2 - STEP WAS NOT EXECUTED" yields "Step STEP2 was not executed"; every
            // such line is reported.
            if ((m = p.matcher(line.trim())).matches()) {
                notExecuted.append(String.format("Step %s was not executed%n", m.group(1)));
            }
        }
        return notExecuted.toString();
    }

}
