/*
 * Runs a changeset's SQL statements through the sqlcmd executable against a SQL Server database.
 * loadSqlcmdProperties fills the instance fields from the sqlcmd conf file and then from the
 * Liquibase configuration, where any non-null configuration value replaces the conf value.
 * writeSql turns the statements into a temporary run script, and createFinalCommandArray adds
 * host, credentials, catalog, authentication flags and the script path to the base command.
 * executeCommand builds that command and hands it to the base class, turning failures into
 * Liquibase exceptions and, when a log file exists, using its contents as the error message.
 * Because these steps share mutable fields, the command must be built immediately before the base
 * class runs it.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.SqlcmdConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.util.FileUtil;
import liquibase.util.FilenameUtil;
import liquibase.util.StringUtil;

/**
 * {@link NativeExecutorRunner} implementation for the SQLCMD utility.
 *
 * @see NativeToolFileCreator
 * @see NativeExecutorRunner
 * @see MSSQLDatabase
 */
@LiquibaseService(skip = true)
public class SqlcmdRunner extends NativeExecutorRunner {

    /**
     * Generated run script. It stays null when there are no SQL statements, and then no -i
     * argument is added.
     */
    private File outFile = null;
    /**
     * Boxed so that null can mean unset. writeSql then uses the configured default, and
     * createFinalCommandArray uses the current TEMP_KEEP value.
     */
    private Boolean keepTempFile = false;
    /**
     * Boxed for the same reason as keepTempFile. writeSql uses the configured default when this is
     * null.
     */
    private Boolean tempOverwrite = true;
    /**
     * Extra sqlcmd arguments, split on spaces by handleArgs and appended after every built-in
     * flag.
     */
    private List<String> args = new ArrayList<>();
    private String tempName;
    private String tempPath;
    /**
     * Name or path of sqlcmd's output file. writeSql rewrites this field in place to include the
     * changeset author and id, and executeCommand reads the file back on failure.
     */
    private String logFile;
    private String catalogName;
    /**
     * Seconds, from the conf file or the configuration. It is applied through handleTimeout only
     * when non-null.
     */
    private Integer timeout;
    /**
     * Configured sqlcmd location. When null, the executable resolved by NativeRunnerUtil is used.
     */
    private File sqlcmdExec;
    private static final String EXECUTABLE_NAME = "sqlcmd";

    /**
     * Starts with a 1800-second (30-minute) timeout. loadSqlcmdProperties replaces it only when a
     * timeout is configured.
     */
    public SqlcmdRunner(ChangeSet changeSet, Sql[] sqlStrings) {
        super(sqlStrings);
        this.changeSet = changeSet;
        setTimeout("1800");

    }

    /**
     * Delegates to the base class, so none of the sqlcmd-specific fields take part in hashing or
     * equality.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public String getCatalogName() {
        return catalogName;
    }

    /**
     * A catalog set here is used before the database default, unless loadSqlcmdProperties later
     * overwrites it with a configured catalogName.
     */
    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        // Must run first. It sets the executable that the base class puts into the command, and it
        // fills the temp, log and catalog fields that writeSql reads.
        loadSqlcmdProperties();
        List<String> commandArray = super.createFinalCommandArray(database);

        // use the catalog name if it's been set, otherwise use the database default catalog name
        String useCatalogName = getCatalogName() != null ? getCatalogName() : database.getDefaultCatalogName();
        try {
            // catalog names are not needed for AzureSQL or when no database name is provided
            if (useCatalogName != null && !(((MSSQLDatabase) database).isAzureDb())) {
                // The catalog goes into the script as a USE statement rather than onto the command
                // line.
                writeSql(useCatalogName);
            } else {
                // Writes the script without a USE statement. For an Azure database the catalog is
                // passed with -d further down instead.
                writeSql(null);
            }
        } catch (Exception ioe) {
            // Any failure while writing the script, checked or not, is rethrown unchecked, so no
            // command is returned.
            throw new UnexpectedLiquibaseException(ioe);
        }
        if (keepTempFile == null) {
            // The script has already been written at this point, so this fallback only affects the
            // script-location message in executeCommand.
            keepTempFile = SqlcmdConfiguration.TEMP_KEEP.getCurrentValue();
        }

        commandArray.add("-S");
        commandArray.add(getDatabaseHostname(database));

        // Empty defaults mean that any connection other than a ProJdbcConnection falls through to
        // integrated security (-E).
        String userName = "";
        String password = "";
        final DatabaseConnection connection = database.getConnection();
        if (connection instanceof ProJdbcConnection) {
            final ProJdbcConnection proJdbcConnection = ((ProJdbcConnection)connection);
            userName = proJdbcConnection.getUsername();
            if (userName == null) {
                // Falls back to the user name reported by the plain connection when the
                // ProJdbcConnection has none.
                userName = connection.getConnectionUserName();
            }
            userName = StringUtil.trimToEmpty(userName);

            password = StringUtil.trimToEmpty(proJdbcConnection.getPassword());
            // Without a password the user name is also cleared, so addCredentials picks -E instead
            // of passing -U with no -P.
            if (password.equals("")) {
                userName = "";
            }
        }
        addCredentials(commandArray, userName, password);

        if (((MSSQLDatabase) database).isAzureDb()) {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine("database is AzureDB");
            // Uses the same resolved catalog that was chosen for the script above.
            commandArray.add("-d");
            commandArray.add(useCatalogName);
        }

        if (isActiveDirectoryAuthentication(database)) {
            // Set when the JDBC URL names one of the Active Directory authentication modes
            // recognized by isActiveDirectoryAuthentication.
            commandArray.add("-G");
        }

        if (outFile != null) {
            commandArray.add("-i");
            commandArray.add(outFile.getAbsolutePath());
        }
        commandArray.add("-b"); // fail fast on errors
        commandArray.add("-e"); // echo all input


        if (!args.isEmpty()) {
            // Appended last, so user arguments follow every flag built above.
            commandArray.addAll(Collections.unmodifiableList(args));
        }

        // mask the username and password before logging the command line
        String commandLine = StringUtil.join(commandArray, " ")
          .replaceAll("^(.*?) (.*?) -U (.*?) -P (.*?) (.*)", "$1 $2 -U ****** -P ****** $5");
        // Only the logged text is masked; the returned list keeps the real values. For example,
        // "sqlcmd -S tcp:h,1433 -U sa -P pw -i f" is logged as "sqlcmd -S tcp:h,1433 -U ****** -P
        // ****** -i f".
        Scope.getCurrentScope().getLog(getClass()).info("SQLCMD command:\n" + commandLine);
        return commandArray;
    }

    /**
     * StringUtil.isEmpty treats null and "" alike. Both values must be non-empty to get -U/-P;
     * otherwise -E is added.
     */
    private void addCredentials(List<String> commandArray, String userName, String password) {
        if (! StringUtil.isEmpty(userName) && ! StringUtil.isEmpty(password)) {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine("database connection has both username and password. Adding -U and -P to commandArray.");
            commandArray.add("-U");
            commandArray.add(userName);
            commandArray.add("-P");
            commandArray.add(password);
        } else {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine("database connection is missing username and/or password. Assuming integratedSecurity.");
            commandArray.add("-E"); // use trusted connection instead of user/pass authentication

        }
    }

    /**
     * Rebuilds finalCommandArray on every call, which reloads properties and rewrites the script,
     * before delegating to the base class. A timeout becomes a LiquibaseException after a warning,
     * and an IllegalArgumentException passes through unchanged. Any other failure becomes a
     * DatabaseException, and the finally block only reports the script location.
     */
    @Override
    public void executeCommand(Database database) throws Exception {

        try {
            finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        } catch (TimeoutException e) {
            try {
                // Waits ten seconds before handling the result. An interrupt restores the thread's
                // interrupt flag and execution continues.
                Thread.sleep(10 * 1000L);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            // A return code of 0 skips this class's own check in processResult and goes straight
            // to the base handling.
            processResult(0, null, null, database);
            String message = e.getMessage() + System.lineSeparator() + System.lineSeparator() + "The sqlcmd " +
              "executable failed to return a response within the configured timeout.\nPlease check " +
              "liquibase.sqlcmd.timeout specified in liquibase.sqlcmd.conf file, the " +
              "LIQUIBASE_SQLCMD_TIMEOUT Environment variable, or other config locations.\nLearn more at https://" +
              "docs.liquibase.com/pro/integration-guide/use-the-sqlcmd-integration-with-multiple-databases." +
              System.lineSeparator();
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning(message);
            throw new LiquibaseException(e);
        } catch (IllegalArgumentException e) {
            // Rethrown as-is so that the generic handler below does not wrap it in a
            // DatabaseException.
            throw e;
        } catch (Exception e) {
            // A local copy, so the java.io.tmpdir fallback never changes the tempPath field.
            String tempDirectoryPath = tempPath;
            String message = e.getMessage();
            try {
                if (logFile != null) {
                    if (tempDirectoryPath == null) {
                        tempDirectoryPath = System.getProperty("java.io.tmpdir");
                    }
                    // logFile holds the name as rewritten by writeSql. A relative name is looked
                    // up under tempPath, or under java.io.tmpdir when tempPath is null.
                    final File file = ResourceUtil.isAbsolute(logFile) ? new File(logFile) : new File(tempDirectoryPath, logFile);
                    if (file.exists()) {
                        // The whole log file replaces the exception message, so the
                        // DatabaseException carries sqlcmd's own output.
                        message = FileUtil.getContents(file);
                    }
                }
            } catch (Exception e1) {
                // A read failure is only logged, and the original exception message is kept.
                Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning("Error reading logfile '" + new File(tempDirectoryPath, logFile) + "' " + e1.getMessage());
            }
            throw new DatabaseException(message, e);
        } finally {

            // Only logs the script path when keeping is on; no file is deleted here.
            if (outFile != null && outFile.exists()) {
                if (keepTempFile!=null && keepTempFile) {
                    Scope.getCurrentScope().getLog(getClass()).info("SQLCMD run script can be located at: " + outFile.getAbsolutePath());
                }
            }
        }

    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // A nonzero code with standard output throws, with the command and that output in the
        // message. A nonzero code with empty output, and every zero code, go to the base class.
        if (returnCode != 0) {
            if (!StringUtil.isEmpty(infoStreamOut)) {
                // include infoStreamOut in the exception
                String returnString = getCommandString() + " returned a code of " + returnCode + "\n" + infoStreamOut;
                throw new UnexpectedLiquibaseException(returnString);
            }
        }
        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

    @Override
    protected ExecuteShellCommandChange.StreamGobbler createErrorGobbler(InputStream processStream, OutputStream errorStream) {
        // Passes the calling thread to the gobbler together with the process and error streams.
        return new ExecuteShellCommandChange.StreamGobbler(processStream, (errorStream), Thread.currentThread());
    }

    /**
     * Looks for specific authentication strings that would indicate AD
     *
     * @param database the database whose connection URL is checked
     * @return true if AD is detected
     */
    private boolean isActiveDirectoryAuthentication(Database database) {
        String url = database.getConnection().getURL();

        // Lower-cases the URL, so ";Authentication=ActiveDirectoryMSI" matches. The third check
        // only looks for "activedirectoryintegrated", without the "authentication=" prefix.
        if (url.toLowerCase().contains("authentication=activedirectorypassword") ||
                url.toLowerCase().contains("authentication=activedirectorymsi")||
                url.toLowerCase().contains("activedirectoryintegrated")) {
            return true;
        }
        return false;
    }

    /**
     * Extracts the hostname from the database connection in the Liquibase formatted URL that is required for the
     * sqlcmd executable.
     *
     * @param database the database whose connection URL is parsed
     * @return host name
     */
    private String getDatabaseHostname(Database database) {
        // jdbc:sqlserver://localhost;databaseName=lbcat
        // jdbc:sqlserver://localhost;databaseName=lbcat;instanceName=MSSQL
        // jdbc:sqlserver://localhost:1433;databaseName=lbcat

        String url = database.getConnection().getURL();
        String hostname;
        String port;
        Pattern pattern = Pattern.compile(".*?//([^;]*?):(\\d+)(;.*)?");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            hostname = matcher.group(1);
            port = matcher.group(2);
        } else {
            hostname = url.replaceFirst(".*?//", "");
            hostname = hostname.replaceFirst(":.*", "");
            hostname = hostname.replaceFirst(";.*", "");
            Matcher instanceMatcher = Pattern.compile("(?i).*;instanceName=([^;]*).*").matcher(url);
            // Appends a named instance unless the host already contains one, so
            // ";instanceName=MSSQL" gives "localhost\MSSQL".
            if (instanceMatcher.matches() && !hostname.contains("\\")) {
                hostname = hostname + "\\" + instanceMatcher.group(1);
            }
            if (hostname.contains("\\")) {
                // A named instance is returned with no port, as "tcp:localhost\MSSQL".
                return "tcp:" + hostname;
            }
            // Default port when none is given, so the lbcat example becomes "tcp:localhost,1433".
            port = "1433";
        }
        return "tcp:" + hostname + "," + port;
    }
    /**
     * Loads the run script configuration from the liquibase.sqlcmd.conf file and the sqlcmd configuration values.
     * Also sets the MDC values for some of the properties in this class and makes some of the properties accessible to other class methods.
     */
    private void loadSqlcmdProperties() {
        // This default is replaced later by handleSqlcmdExecutable when a sqlcmd path is
        // configured.
        final String customExecutable = NativeRunnerUtil.getExecutable(EXECUTABLE_NAME);
        this.setExecutable(customExecutable);
        Properties properties = getPropertiesFromConf(NativeExecutorRunner.ConfigFile.SQLCMD);
        // Conf-file values are applied first; assignPropertiesFromConfiguration then replaces each
        // one for which the configuration has a non-null value.
        setupConfProperties(properties);
        assignPropertiesFromConfiguration();
        // Runs after both sources are merged, so the MDC shows the final values.
        addPropertiesToMdc();
        // Uses the sqlcmdExec field set by the two steps above. It throws if the file is missing
        // or not executable.
        handleSqlcmdExecutable(sqlcmdExec);
        // A null timeout leaves the earlier timeout in place, such as the constructor's 1800.
        handleTimeout(timeout);
        logProperties();
    }

    /*
     * parses and sets the sqlcmd command arguments that will be included when executing a run script
     */
    private void handleArgs(final String argsString) {
        // A null value leaves args unchanged. When both sources set args, the configuration call
        // comes later and wins. For example, "-l 60 -V 16" becomes [-l, 60, -V, 16].
        if (argsString != null) {
            final String trimmedArgs = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdArgs", trimmedArgs);
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a extra arguments of '" + trimmedArgs + "'");
            this.args = StringUtil.splitAndTrim(trimmedArgs, " ");
        }
    }

    /*
     * sets the timeout in seconds for sqlcmd to execute a script
     */
    private void handleTimeout(Integer timeout) {
        if (timeout != null) {
            // The MDC value is recorded before validation, so it is present even when
            // validateTimeout rejects the value.
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdTimeout", String.valueOf(timeout));
            NativeRunnerUtil.validateTimeout(timeout);
            // Applied only after validation, so a rejected value never replaces the current
            // timeout.
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a timeout of '" + timeout + "'");
        }
    }

    /*
     * sets the path to the sqlcmd executable and checks if it exists and can execute
     */
    private void handleSqlcmdExecutable(final File sqlcmdExec) {
        if (sqlcmdExec == null) {
            // No configured path means the executable chosen by NativeRunnerUtil stays in place.
            return;
        }
        checkSqlcmdExecutable(sqlcmdExec);
        try {
            // The canonical path is absolute, with "." and ".." and symbolic links resolved, so a
            // relative setting such as "bin/sqlcmd" becomes a full path.
            setExecutable(sqlcmdExec.getCanonicalPath());
            Scope.getCurrentScope().getLog(this.getClass()).info("Using the '" + EXECUTABLE_NAME + "' executable located at:  '" + sqlcmdExec.getCanonicalPath() + "'");
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdPath", sqlcmdExec.toString());
            this.sqlcmdExec = sqlcmdExec;
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    /*
     * extracts the sqlcmd configuration properties from a configuration object assuming the priority
     * of property source order has already been applied to the configuration
     */
    private void assignPropertiesFromConfiguration() {
        // Each field takes the configuration value when it is non-null and otherwise keeps what
        // setupConfProperties read from the conf file. This is how the configuration takes
        // precedence.
        keepTempFile =
                SqlcmdConfiguration.TEMP_KEEP.getCurrentValue() != null ?
                        SqlcmdConfiguration.TEMP_KEEP.getCurrentValue() :
                        this.keepTempFile;
        tempName =
                SqlcmdConfiguration.TEMP_NAME.getCurrentValue() != null ?
                        SqlcmdConfiguration.TEMP_NAME.getCurrentValue() :
                        this.tempName;
        tempPath =
                SqlcmdConfiguration.TEMP_PATH.getCurrentValue() != null ?
                        SqlcmdConfiguration.TEMP_PATH.getCurrentValue() :
                        this.tempPath;
        tempOverwrite =
                SqlcmdConfiguration.TEMP_OVERWRITE.getCurrentValue() != null ?
                        SqlcmdConfiguration.TEMP_OVERWRITE.getCurrentValue() :
                        this.tempOverwrite;
        logFile =
                SqlcmdConfiguration.LOG_FILE.getCurrentValue() != null ?
                        SqlcmdConfiguration.LOG_FILE.getCurrentValue() :
                        this.logFile;
        catalogName =
                SqlcmdConfiguration.CATALOG_NAME.getCurrentValue() != null ?
                        SqlcmdConfiguration.CATALOG_NAME.getCurrentValue() :
                        this.catalogName;
        timeout =
                SqlcmdConfiguration.TIMEOUT.getCurrentValue() != null ?
                        SqlcmdConfiguration.TIMEOUT.getCurrentValue() :
                        this.timeout;
        // Path and args are only touched when configured, so conf-file values survive when these
        // are null.
        if (SqlcmdConfiguration.PATH.getCurrentValue() != null) {
            sqlcmdExec = new File(SqlcmdConfiguration.PATH.getCurrentValue());
        }
        if (SqlcmdConfiguration.ARGS.getCurrentValue() != null) {
            handleArgs(SqlcmdConfiguration.ARGS.getCurrentValue());
        }
    }


    /*
     * logs the sqlcmd properties that will be used when executing a run script
     */
    private void logProperties() {
        // Null settings are skipped. Catalog and timeout are not logged here.
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a keep temp file value of '" + keepTempFile + "'");
        }
        if (tempPath != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a keep temp file path value of '" + tempPath + "'");
        }
        if (tempOverwrite != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a keep temp file overwrite value of '" + tempOverwrite + "'");
        }
        if (tempName != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a keep temp file name value of '" + tempName + "'");
        }
        if (logFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a log file value of '" + logFile + "'");
        }
    }


    /**
     * Checks that the specified sqlcmd executable exists and can execute.
     *
     * @param sqlcmdExec the path to the sqlcmd executable
     */
    private void checkSqlcmdExecutable(final File sqlcmdExec) {
        // Existence is checked before executability, so a missing file gives the more specific
        // message.
        if (!sqlcmdExec.exists()) {
            throw new UnexpectedLiquibaseException("The '" + EXECUTABLE_NAME + "' executable was not found at '" + sqlcmdExec.getAbsolutePath() + "'.\nPlease check the liquibase.sqlcmd.path property in liquibase.sqlcmd.conf, the " +
                    "LIQUIBASE_SQLCMD_PATH Environment variable, \nor other config locations. Learn more at https://docs.liquibase.com/pro/integration-guide/use-the-sqlcmd-integration-with-multiple-databases.\n");
        }
        if (!sqlcmdExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The '" + EXECUTABLE_NAME + "' executable located at '" + sqlcmdExec.getAbsolutePath() + "' cannot be executed");
        }
    }


    /**
     * Sets the MDC (Mapped Diagnostic Context) values for some of the properties in this class.
     */
    private void addPropertiesToMdc() {
        // String.valueOf turns a null flag into the text "null". Null strings are passed to
        // addMdcValue unchanged.
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTempName", tempName);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdLogFile", logFile);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdTempOverwrite", String.valueOf(tempOverwrite));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdCatalogName", catalogName);
    }

    /**
     * Returns -1 when the key is absent. Text that Integer.parseInt rejects, such as "30s" or "
     * 30", throws, and the range check happens later in validateTimeout.
     */
    private int determineTimeout(Properties properties) {
        String timeoutString = null;
        int timeout;
        if ((timeoutString = properties.getProperty("liquibase.sqlcmd.timeout")) == null) {
            return -1;
        }
        try {
            timeout = Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(
                    "Invalid value '" + timeoutString + "' for timeoutString 'liquibase.sqlcmd.timeout'. " +
                            "Must be a valid integer.  Learn more at https://docs.liquibase.com/pro/integration-guide/use-the-sqlcmd-integration-with-multiple-databases");
        }
        return timeout;
    }

    /**
     * Sets the sqlcmd properties found in the conf file properties.
     *
     * @param properties the properties read from the conf file
     */
    private void setupConfProperties(Properties properties) {
        // Each setting is read only when its key is present in the conf file, so absent keys keep
        // the field's current value.
        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            keepTempFile = NativeRunnerUtil.getBooleanFromProperties(properties, "liquibase.sqlcmd.keep.temp");
        }
        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"))) {
            tempName = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"));
        }

        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"))) {
            tempOverwrite = NativeRunnerUtil.getBooleanFromProperties(properties, SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));
        }
        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            tempPath = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"));
        }
        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("logFile"))) {
            logFile = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("logFile"));
        }
        // get sqlcmd executable setting.
        if (properties.containsKey("liquibase.sqlcmd.path")) {
            sqlcmdExec = new File(properties.getProperty("liquibase.sqlcmd.path"));
        }
        if (properties.containsKey("liquibase.sqlcmd.timeout")) {
            // Parsed immediately, so a non-integer value fails while the properties are still
            // loading.
            timeout = determineTimeout(properties);
        }
        if (properties.containsKey("liquibase.sqlcmd.args")) {
            handleArgs(properties.getProperty("liquibase.sqlcmd.args"));
        }
        if (properties.containsKey("liquibase.sqlcmd.catalogName")) {
            catalogName = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("catalogName"));
        }
    }

    /**
     * Creates the SQL run script: an optional ':OUT' directive for the log file, the optional catalog
     * USE statement, the SQL statements and a closing GO.
     *
     * @param useCatalogName the catalog name to use in the run script
     * @throws Exception any errors encountered during the run script creation
     */
    private void writeSql(final String useCatalogName) throws Exception {
        // With no statements, no script is created, outFile is not set, and the command gets no -i
        // argument.
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }
        Scope.getCurrentScope().getLog(this.getClass()).info("Creating the SQL run script");
        // Null flags fall back to the configured defaults, so the creator always receives non-null
        // booleans.
        NativeToolFileCreator sqlcmdFileCreator =
                new NativeToolFileCreator(
                        changeSet,
                        tempName,
                        tempPath,
                        tempOverwrite == null ? SqlcmdConfiguration.TEMP_OVERWRITE.getDefaultValue() : tempOverwrite,
                        keepTempFile == null ? SqlcmdConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile,
                        getIntegrationDisplayName(),
                        SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));


        try {
            // outFile is later used by createFinalCommandArray for -i and by executeCommand's
            // finally block.
            outFile = sqlcmdFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        for (Sql sql : sqlStrings) {
            // Stops at the first statement that contains an OUT line, so at most one warning is
            // logged per script.
            if (warnOnOutStatements(sql)) {
                break; // don't need to warn on every OUT if one is found
            }
        }

        final String lineSeparator = System.lineSeparator();

        // try-with-resources closes the writer even when a write throws, so the file is complete
        // or the error propagates.
        try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(outFile.getAbsolutePath()))) {


            if (logFile != null) {
                String logFilePath;
                try {
                    // Puts "-author-id" before the extension, which starts at the first dot. With
                    // author dev and id 1, "out.log" becomes "out-dev-1.log", "out.v2.log" becomes
                    // "out-dev-1.v2.log", and "out" becomes "out-dev-1.log".
                    Matcher logFileMatcher = Pattern.compile("(.*?)(\\..*)$").matcher(logFile);
                    final String changeSetString = FilenameUtil.sanitizeFileName("-" + this.changeSet.getAuthor() + "-" + this.changeSet.getId());
                    if (logFileMatcher.matches()) {
                        logFile = logFileMatcher.group(1) + changeSetString + logFileMatcher.group(2);
                    } else {
                        logFile = logFile + changeSetString + ".log";
                    }

                    Scope.getCurrentScope().getLog(SqlcmdRunner.class).info("Using log file name '" + logFile + "'");
                    if (ResourceUtil.isAbsolute(logFile)) {
                        // Absolute paths are used as given, with no directory lookup.
                        logFilePath = logFile;
                    } else {
                        // A throwaway log file is created only to learn the temp directory that
                        // NativeToolFileCreator uses. It is deleted right after its parent
                        // directory is read.
                        File logFileObject = new NativeToolFileCreator(changeSet,
                                tempName,
                                tempPath,
                                tempOverwrite == null ? SqlcmdConfiguration.TEMP_OVERWRITE.getDefaultValue() : tempOverwrite,
                                keepTempFile == null ? SqlcmdConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile,
                                getIntegrationDisplayName(),
                                SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"))
                                .generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.log, false);

                        // Collapses a doubled slash. For example, parent "/" and name
                        // "out-dev-1.log" give "//out-dev-1.log", which becomes "/out-dev-1.log".
                        logFilePath = (logFileObject.getParent() + "/" + logFile).replace("//", "/");
                        if (!Files.deleteIfExists(logFileObject.toPath())) {
                            // A failed cleanup is only logged, and writing the script continues.
                            Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning("Unable to clean up temporary file '" + logFileObject.getAbsolutePath() + "'");
                        }
                    }
                    Scope.getCurrentScope().getLog(SqlcmdRunner.class).info("Full log file path is '" + logFilePath + "'");
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
                final File logFileTarget = new File(logFilePath);
                // Only the file name has its spaces replaced, not the directory: "/tmp/my
                // out-dev-1.log" becomes "/tmp/my_out-dev-1.log".
                logFilePath = new File(logFileTarget.getParent(), logFileTarget.getName().replace(" ", "_")).getPath();
                // Written before any statement, with the path in quotes, so that sqlcmd output
                // goes to the log file that executeCommand reads on failure.
                bw.write("\n:OUT \"" + logFilePath + "\"" + lineSeparator);
            }

            if (useCatalogName != null) {
                // The catalog is bracketed, so a name like "my db" is written as USE [my db];, and
                // it is followed by GO as a separate batch.
                bw.write("USE [" + useCatalogName + "];" + lineSeparator);
                bw.write("GO" + lineSeparator);
            }
            bw.write(";" + lineSeparator);
            // The statements follow the leading lone ";" line, in the order of sqlStrings.
            writeSqlStrings(bw);
            String endDelimiter = getEndDelimiter();
            // Only when the end delimiter is exactly "\n/$" is a "/" line written before the
            // closing GO.
            if (endDelimiter != null && endDelimiter.equals("\n/$")) {
                bw.write("/\n");
            }
            // Every script ends with GO, so the last batch of statements is sent.
            bw.write("GO\n");
        }
    }


    private boolean warnOnOutStatements(final Sql sql) {
        // Checks each line case-insensitively and needs a space after ":out". "  :Out file.txt"
        // matches, but a bare ":OUT" does not.
        for (String thisLine : sql.toSql().split("\n")) {
            if (thisLine.matches("(?im)^\\s*:out .*")) {
                Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning("OUT statements were detected in your script for changeset " + this.changeSet.getId() + "::" + this.changeSet.getAuthor() + ".\nThis may prevent SQLCMD output from being included in the Liquibase logs");
                return true;
            }
        }
        return false;

    }

    @Override
    public String getIntegrationDisplayName() {
        // This display name is passed to each NativeToolFileCreator that writeSql builds.
        return "SQLCMD";
    }

}
