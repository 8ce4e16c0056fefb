/*
 * Runs a changeset's SQL through the psql command-line client. executeCommand calls
 * createFinalCommandArray, which loads settings (the psql conf file first, then non-null Liquibase
 * configuration values over them), writes the SQL to a script file and may create a per-changeset
 * log file. It then adds the extra arguments, a --dbname URI with encoded credentials,
 * ON_ERROR_STOP and --file. processResult copies psql's output into the log file and fails on a
 * non-zero exit that came with standard output. Fields such as outFile, logOutputFile and
 * keepTempFile carry state from the command building into processResult and the final logging, so
 * the command must be built before results are handled.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.PsqlConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.Logger;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Marked skip so Liquibase service discovery does not register this class as a service.
 */
@LiquibaseService(skip = true)
public class PsqlRunner extends NativeExecutorRunner {
    /**
     * Script written by writeSqlStrings; stays null when there is no SQL, which switches the
     * command to --version and turns off the log copy in processResult.
     */
    private File outFile = null;
    /**
     * Created at most once, by createLogFile; later calls leave an existing file in place.
     */
    private File logOutputFile = null;
    /**
     * Boxed so it can be null; each use either checks for null or falls back to
     * PsqlConfiguration.TEMP_KEEP.
     */
    private Boolean keepTempFile = Boolean.FALSE;
    /**
     * Extra psql arguments split on spaces; a later handleArgs call replaces the whole list rather
     * than appending.
     */
    private List<String> args = new ArrayList<>();

    private String tempName;

    private String tempPath;

    /**
     * Treated as the directory in which the per-changeset log file is created.
     */
    private String logFile;

    /**
     * Stays null unless the conf file or the TIMEOUT setting supplies it; null leaves the timeout
     * set in the constructor untouched.
     */
    private Integer timeout;
    /**
     * Only assigned after handlePsqlExecutable has checked that the file exists and can be
     * executed.
     */
    private File psqlExec;

    private static final String EXECUTABLE_NAME = "psql";

    /**
     * Leaves changeSet and sqlStrings unassigned and sets no timeout.
     */
    public PsqlRunner() {

    }

    @Override
    public String getIntegrationDisplayName() {
        return "psql";
    }

    /**
     * Starts with a timeout of "1800", which handleTimeout overrides when a timeout is configured.
     */
    public PsqlRunner(ChangeSet changeSet, Sql[] sqlStrings) {
        this.changeSet = changeSet;
        this.sqlStrings = sqlStrings;
        setTimeout("1800");
    }

    /**
     * Identity and hashing come entirely from the superclass; the psql-specific fields take no
     * part.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public File getLogOutputFile() {
        return logOutputFile;
    }

    public void setLogOutputFile(File logOutputFile) {
        this.logOutputFile = logOutputFile;
    }

    /**
     * Steps run in a fixed order: settings are loaded before the script is written, because
     * writeSqlStrings reads tempName, tempPath and keepTempFile and createLogFile reads logFile.
     */
    @Override
    protected List<String> createFinalCommandArray(Database database) {
        loadPsqlProperties();

        List<String> commandArray = super.createFinalCommandArray(database);

        // Any failure while writing the script becomes an unchecked exception, since this override
        // declares no checked exceptions.
        try {
            writeSqlStrings(database);
        } catch (Exception ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }

        // Resolved only after the script is written (writeSqlStrings used the default when null),
        // so the finally block in executeCommand sees a definite value.
        if (keepTempFile == null) {
            keepTempFile = PsqlConfiguration.TEMP_KEEP.getCurrentValue();
        }

        // add in any additional arguments first.
        if (!args.isEmpty()) {
            commandArray.addAll(Collections.unmodifiableList(args));
        }

        // add the connection string
        String connectionString = buildConnectionString(database);
        commandArray.add("--dbname");
        commandArray.add(connectionString);

        //Adds "ON_ERROR_STOP=1" so that psql will stop if there are any errors.
        commandArray.add("-v");
        commandArray.add("ON_ERROR_STOP=" + 1);

        // add version / file arguments
        if (outFile != null) {
            // outFile is null only when there was no SQL to write; psql then just prints its
            // version instead of running a script.
            commandArray.add("--file");
            commandArray.add(outFile.getAbsolutePath());
        } else {
            commandArray.add("--version");
        }

        String commandLine = StringUtil.join(commandArray, " ");
        // Builds the same "user:password" text that buildConnectionString embeds, so bob:secret in
        // the logged line becomes *****:*****; with an empty password the URI has no such pair and
        // nothing is masked.
        String hideUserPass = String.format("%s:%s", getUserName(database.getConnection()), getPassword(database.getConnection()));
        Scope.getCurrentScope().getLog(getClass()).info("psql command:\n" + (commandLine.replace(hideUserPass, "*****:*****")));

        return commandArray;
    }

    /**
     * Output is copied into the log file only when both the log file and a script exist, standard
     * output first and then standard error, each appended.
     */
    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        boolean hasInfoOut = infoStreamOut != null && !infoStreamOut.isEmpty();
        boolean hasErrorOut = errorStreamOut != null && !errorStreamOut.isEmpty();
        if (logOutputFile != null && outFile != null) {
            try {
                Path logFilePath = logOutputFile.toPath();
                if (hasInfoOut) {
                    Files.write(logFilePath, infoStreamOut.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                if (hasErrorOut) {
                    Files.write(logFilePath, errorStreamOut.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                if (hasInfoOut || hasErrorOut) {
                    Scope.getCurrentScope().getLog(getClass()).info("psql output for changeset '" + changeSet.getId() + "' written to: " + logOutputFile.getAbsolutePath());
                }
            } catch (IOException writeException) {
                // Write failures become unchecked, and executeCommand then wraps them in a
                // LiquibaseException.
                String writeExceptionMessage = "Exception thrown when writing log file! Check that your liquibase.psql.logFile directory path is valid.";
                throw new UnexpectedLiquibaseException(writeExceptionMessage, writeException);
            }
        }

        // A non-zero code with standard output fails here with that output, e.g. code 3 plus
        // "ERROR: ..." text; a non-zero code with only error output is left to the superclass.
        if (returnCode != 0 && hasInfoOut) {
            String returnString = getCommandString() + " returned a code of " + returnCode + "\n" + infoStreamOut;
            throw new UnexpectedLiquibaseException(returnString);
        }

        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);

    }

    /**
     * finalCommandArray is assigned before the superclass call runs it. Every failure leaves as a
     * LiquibaseException, including ones thrown by processResult, and the finally block logs file
     * locations on success and failure alike.
     */
    @Override
    public void executeCommand(Database database) throws Exception {
        try {

            try {
                finalCommandArray = this.createFinalCommandArray(database);
                super.executeCommand(database);
            } catch (TimeoutException e) {
                try {
                    // Waits 10 seconds before handling the result; an interrupt ends the wait
                    // early and restores the thread's interrupt flag so callers can still see it.
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }

                // With code 0 and null streams, this class's log copy and exit-code check do
                // nothing, so only the superclass handling applies.
                processResult(0, null, null, database);

                String message = e.getMessage() + System.lineSeparator() + "Error: The " +
                        getIntegrationDisplayName() + " executable failed to return a response with the configured timeout. " +
                        "Please check liquibase." + getIntegrationDisplayName() + ".timeout " +
                        "specified in liquibase." + getIntegrationDisplayName() + ".conf file," + " the " +
                        "LIQUIBASE_PSQL_TIMEOUT environment variable, or other config locations. " +
                        "Learn more at https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-postgresql" + System.lineSeparator();
                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                Scope.getCurrentScope().getLog(PsqlRunner.class).warning(message);

                // The timeout is reported to the user and the log, then rethrown as a checked
                // LiquibaseException.
                throw new LiquibaseException(e);
            } catch (Exception e) {
                throw new LiquibaseException(e);
            }
        } finally {
            // The script is only reported when it was kept; keepTempFile is checked for null
            // before unboxing.
            if (outFile != null && outFile.exists() && keepTempFile != null && keepTempFile) {
                Scope.getCurrentScope().getLog(getClass()).info("Psql run script can be located at: " + outFile.getAbsolutePath());
            }
            if (logOutputFile != null && logOutputFile.exists()) {
                Scope.getCurrentScope().getLog(getClass()).info("Psql output log can be located at: " + logOutputFile.getAbsolutePath());
            }
        }
    }

    /**
     * Precedence runs from low to high: the executable found by name, then conf file properties,
     * then non-null configuration values. The final handlePsqlExecutable call re-checks whichever
     * file was chosen (and does nothing when none was), and handleTimeout applies the resolved
     * timeout.
     */
    private void loadPsqlProperties() {

        setExecutable(NativeRunnerUtil.getExecutable(EXECUTABLE_NAME));

        Properties properties = getPropertiesFromConf(ConfigFile.PSQL);

        setupConfProperties(properties);

        assignPropertiesFromConfiguration();

        // Placed after both property sources are applied so the diagnostic context shows the
        // values actually used.
        addPropertiesToMdc();

        handlePsqlExecutable(psqlExec);

        handleTimeout(timeout);

        logProperties();

    }

    private void addPropertiesToMdc() {
        Scope.getCurrentScope().addMdcValue("liquibasePsqlKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibasePsqlKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibasePsqlKeepTempName", tempName);
        Scope.getCurrentScope().addMdcValue("liquibasePsqlLogFile", logFile);
    }

    /**
     * Gives -1 when the key has no value; "600" gives 600, while "abc" or "1.5" fails with a
     * configuration error.
     */
    private int determineTimeout(Properties properties) {
        String timeoutString = properties.getProperty("liquibase.psql.timeout");
        if (timeoutString == null) {
            return -1;
        }

        try {
            return Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException("Invalid value '" + timeoutString + "' for property 'liquibase.psql.timeout'. " +
                    "Must be a valid integer.  Learn more at https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-postgresql");
        }
    }

    private void logProperties() {
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + getIntegrationDisplayName() + "' with a keep temp file value of '" + keepTempFile + "'");
        }

        if (tempPath != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + getIntegrationDisplayName() + "' with a keep temp file path value of '" + tempPath + "'");
        }

        if (tempName != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + getIntegrationDisplayName() + "' with a keep temp file name value of '" + tempName + "'");
        }

        if (logFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + getIntegrationDisplayName() + "' with a log file value of '" + logFile + "'");
        }
    }

    /**
     * Null leaves the current list unchanged; for example "--echo-all --quiet" becomes two
     * arguments, each added to the command on its own.
     */
    private void handleArgs(String argsString) {
        if (argsString != null) {
            argsString = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibasePsqlArgs", argsString);
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + getIntegrationDisplayName() + "' with a extra arguments of '" + argsString + "'");
            this.args = StringUtil.splitAndTrim(argsString, " ");
        }
    }

    /**
     * Null leaves the constructor's default; otherwise the value is validated by NativeRunnerUtil
     * before it replaces the timeout.
     */
    private void handleTimeout(Integer timeout) {
        if (timeout != null) {
            Scope.getCurrentScope().addMdcValue("liquibasePsqlTimeout", String.valueOf(timeout));
            NativeRunnerUtil.validateTimeout(timeout);
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + getIntegrationDisplayName() + "' with a timeout of '" + timeout + "'");
        }

    }

    /**
     * A missing file and a file that cannot be executed each raise a distinct error; a valid file
     * is stored and used by its canonical path.
     */
    private void handlePsqlExecutable(File psqlExec) {
        if (psqlExec != null) {
            Scope.getCurrentScope().addMdcValue("liquibasePsqlPath", psqlExec.toString());
            if (!psqlExec.exists()) {
                throw new UnexpectedLiquibaseException("The executable for the native executor '" + getIntegrationDisplayName() + "' cannot be found at path '" + psqlExec.getAbsolutePath() + "' as specified in the liquibase." + getIntegrationDisplayName() + ".conf file," + " the " +
                        "LIQUIBASE_PSQL_* environment variables, or other config locations. " +
                        "Learn more at https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-postgresql.");
            } else if (!psqlExec.canExecute()) {
                throw new UnexpectedLiquibaseException("The '" + getIntegrationDisplayName() + "' executable in the liquibase." + getIntegrationDisplayName() + ".conf file at " + psqlExec.getAbsolutePath() + " cannot be executed");
            } else {
                try {
                    setExecutable(psqlExec.getCanonicalPath());
                    Scope.getCurrentScope().getLog(getClass()).info("Using the '" + getIntegrationDisplayName() + "' executable located at:  '" + psqlExec.getCanonicalPath() + "'");
                    this.psqlExec = psqlExec;
                } catch (IOException ioe) {
                    throw new UnexpectedLiquibaseException(ioe);
                }
            }
        }
    }

    /**
     * Each setting is taken only when its key is present, so absent keys keep earlier values. The
     * temp and log settings use keys built by PsqlConfiguration, while path, timeout and args use
     * literal names.
     */
    private void setupConfProperties(Properties properties) {
        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            this.keepTempFile = NativeRunnerUtil.getBooleanFromProperties(properties, PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp"));
        }

        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"))) {
            this.tempName = properties.getProperty(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"));
        }

        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            this.tempPath = properties.getProperty(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"));
        }

        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("logFile"))) {
            this.logFile = properties.getProperty(PsqlConfiguration.ConfigurationKeys.getFullKey("logFile"));
        }

        if (properties.containsKey("liquibase.psql.path")) {
            handlePsqlExecutable(new File(properties.getProperty("liquibase.psql.path")));
        }

        if (properties.containsKey("liquibase.psql.timeout")) {
            this.timeout = determineTimeout(properties);
        }
        if (properties.containsKey("liquibase.psql.args")) {
            handleArgs(properties.getProperty("liquibase.psql.args"));
        }
    }

    /**
     * A configuration value wins whenever it is non-null; otherwise the value from the conf file,
     * or the field's initial value, stays. Path and args go through the same checks as in
     * setupConfProperties.
     */
    private void assignPropertiesFromConfiguration() {
        tempName = PsqlConfiguration.TEMP_NAME.getCurrentValue() != null ? PsqlConfiguration.TEMP_NAME.getCurrentValue() : tempName;
        tempPath = PsqlConfiguration.TEMP_PATH.getCurrentValue() != null ? PsqlConfiguration.TEMP_PATH.getCurrentValue() : tempPath;
        logFile = PsqlConfiguration.LOG_FILE.getCurrentValue() != null ? PsqlConfiguration.LOG_FILE.getCurrentValue() : logFile;
        keepTempFile = PsqlConfiguration.TEMP_KEEP.getCurrentValue() != null ? PsqlConfiguration.TEMP_KEEP.getCurrentValue() : keepTempFile;
        timeout = PsqlConfiguration.TIMEOUT.getCurrentValue() != null ? PsqlConfiguration.TIMEOUT.getCurrentValue() : timeout;

        if (PsqlConfiguration.PATH.getCurrentValue() != null) {
            handlePsqlExecutable(new File(PsqlConfiguration.PATH.getCurrentValue()));
        }
        if (PsqlConfiguration.ARGS.getCurrentValue() != null) {
            handleArgs(PsqlConfiguration.ARGS.getCurrentValue());
        }
    }

    /**
     * Returns early without creating any file when there is no SQL, leaving outFile null.
     * Otherwise it creates the script, then the log file, then writes optional search-path line,
     * the statements and a closing ";\n" so the last statement is terminated.
     */
    private void writeSqlStrings(Database database) throws Exception {
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).info("Creating the SQL run script");

        NativeToolFileCreator psqlFileCreator =
                new NativeToolFileCreator(changeSet, tempName, tempPath, true,
                        keepTempFile == null ? PsqlConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile, getIntegrationDisplayName(), null);

        // Creation failures become unchecked so the caller sees a single exception type.
        try {
            outFile = psqlFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        createLogFile();
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outFile.getAbsolutePath()))) {
            // With default schema app this writes "SET SEARCH_PATH TO app;" (escaped as the
            // database escapes schema names) so unqualified names in the statements resolve to
            // that schema.
            if (StringUtil.isNotEmpty(database.getDefaultSchemaName())) {
                writer.write(String.format("SET SEARCH_PATH TO %s;%n",
                        database.escapeObjectName(database.getDefaultSchemaName(), Schema.class)));
            }
            writeSqlStrings(writer);
            writer.write(";\n");
        }
    }

    /**
     * Runs only when a log directory is set and no log file exists yet, so one runner writes all
     * its output to a single file; the file is always created with keep set to true.
     */
    private void createLogFile() {
        if (logFile != null && logOutputFile == null) {
            Logger log = Scope.getCurrentScope().getLog(getClass());
            try {
                NativeToolFileCreator logFileCreator = new NativeToolFileCreator(changeSet, null, logFile, true, true, getIntegrationDisplayName(), null);
                logOutputFile = logFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.log);
                log.info("Per-changeset log file created: " + logOutputFile.getAbsolutePath());
            } catch (Exception e) {
                throw new UnexpectedLiquibaseException("Failed to create per-changeset log file in directory '" + logFile + "'. " +
                        "Check that the liquibase.psql.logFile directory path is valid.", e);
            }
        }
    }

    protected String buildConnectionString(Database database) {
        if (database == null) {
            return null;
        }

        DatabaseConnection connection = database.getConnection();
        String userName = getUserName(connection);
        String password = getPassword(connection);

        String hostname;
        String databaseName;

        // Define the regex pattern: the port is optional (psql then uses its default, as the driver does)
        Pattern pattern = Pattern.compile(".*postgresql://(.*?)(:\\d+)?/([^?]+).*");
        Matcher matcher;

        // Match the input string against the pattern
        if ((matcher = pattern.matcher(connection.getURL())).matches()) {
            hostname = matcher.group(1) + StringUtil.trimToEmpty(matcher.group(2));
            databaseName = matcher.group(3);
        } else {
            throw new UnexpectedLiquibaseException("Could not determine proper postgres connection url.");
        }
        // The password part is included only when the encoded password is non-empty, giving
        // user:password@host; otherwise the form is user@host.
        if (StringUtils.isNotEmpty(password)) {
            return String.format("postgresql://%s:%s@%s/%s", userName, password, hostname, databaseName);
        }
        return String.format("postgresql://%s@%s/%s", userName, hostname, databaseName);
    }


    /**
     * Prefers the username held by a ProJdbcConnection and falls back to the connection's own user
     * name; the trimmed result is percent-encoded by ProStringUtil so it can sit inside the URI.
     */
    @Override
    protected String getUserName(DatabaseConnection connection) {
        String userName = null;
        if (connection instanceof ProJdbcConnection) {
            userName = ((ProJdbcConnection) connection).getUsername();
        }
        if (userName == null) {
            userName = connection.getConnectionUserName();
        }
        return ProStringUtil.percentEncodeString(StringUtil.trimToEmpty(userName), "username");
    }

    /**
     * Only a ProJdbcConnection yields a password; any other connection gives an empty string,
     * which leaves the password out of the URI.
     */
    @Override
    protected String getPassword(DatabaseConnection connection) {
        String password = null;
        if (connection instanceof ProJdbcConnection) {
            password = ((ProJdbcConnection) connection).getPassword();
        }
        return ProStringUtil.percentEncodeString(StringUtil.trimToEmpty(password), "password");
    }


}
