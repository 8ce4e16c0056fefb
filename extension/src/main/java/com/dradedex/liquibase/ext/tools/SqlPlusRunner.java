package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SlashTerminatorValidationMode;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SqlplusFailOptions;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.util.StringUtil;

/**
 * {@link NativeExecutorRunner} implementation for the Oracle SQL*Plus utility: writes the change set's SQL to a
 * run script (WHENEVER SQLERROR, optional SPOOL, the SQL checked by {@link SqlPlusContentAnalyzer}, EXIT) and runs
 * <code>sqlplus -S -L user/password@connect @script</code>.
 */
@LiquibaseService(skip = true)
public class SqlPlusRunner extends NativeExecutorRunner {

    private static final String EXECUTABLE_NAME = "sqlplus";

    private final boolean versionCheck;
    private File outFile;
    private File spoolFile;
    private Boolean keepTempFile = false;
    private Boolean tempOverwrite = true;
    private String tempName;
    private String tempPath;
    private List<String> args = new ArrayList<>();
    private Integer timeout;
    private File sqlplusExec;
    private String sqlerror;
    private Boolean createSpool = false;
    private String username;
    private String password;
    private SqlplusFailOptions failOptions = SqlplusFailOptions.NONE;
    private SlashTerminatorValidationMode slashTerminatorValidation = SlashTerminatorValidationMode.FIX;

    public SqlPlusRunner(ChangeSet changeSet, Sql[] sqlStrings, boolean versionCheck) {
        super(sqlStrings);
        this.changeSet = changeSet;
        this.versionCheck = versionCheck;
        setTimeout("1800");
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String getIntegrationDisplayName() {
        return "SQLPLUS";
    }

    public SqlplusFailOptions getFailOptions() {
        return failOptions;
    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        loadSqlplusProperties();
        List<String> commandArray = super.createFinalCommandArray(database);
        if (versionCheck) {
            return commandArray;
        }
        try {
            writeSql(database);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        commandArray.add("-S");
        commandArray.add("-L");
        commandArray.addAll(Collections.unmodifiableList(args));
        String user = username != null ? username : getUserName(database.getConnection());
        String pass = password != null ? password : getPassword(database.getConnection());
        commandArray.add(user + "/\"" + pass + "\"@" + getConnectIdentifier(database.getConnection().getURL()));
        if (outFile != null) {
            commandArray.add("@" + outFile.getAbsolutePath());
        }
        String commandLine = StringUtil.join(commandArray, " ").replace("/\"" + pass + "\"@", "/\"*****\"@");
        Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS command:\n" + commandLine);
        return commandArray;
    }

    /**
     * The connect identifier of a jdbc:oracle:thin URL: the part after '@', with host:port:SID turned into
     * host:port/SID and an LDAP URL reduced to its service name.
     */
    private static String getConnectIdentifier(String url) {
        String rest = url.contains("@") ? url.substring(url.indexOf('@') + 1) : url;
        rest = NativeRunnerUtil.handleLdapUrl(rest);
        return rest.matches("[^/:()]+:\\d+:[^/:]+") ? rest.replaceFirst(":([^:]+)$", "/$1") : rest;
    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        if (returnCode != 0 && !StringUtil.isEmpty(infoStreamOut)) {
            throw new UnexpectedLiquibaseException(getCommandString() + " returned a code of " + returnCode + "\n" + infoStreamOut);
        }
        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

    @Override
    public void executeCommand(Database database) throws Exception {
        try {
            finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        } catch (TimeoutException e) {
            String message = e.getMessage() + System.lineSeparator() + "The sqlplus executable failed to return a response " +
                    "within the configured timeout. Please check liquibase.sqlplus.timeout in the liquibase.sqlplus.conf file, " +
                    "the LIQUIBASE_SQLPLUS_TIMEOUT environment variable, or other config locations." + System.lineSeparator();
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(message);
            throw new LiquibaseException(e);
        } finally {
            if (outFile != null && outFile.exists() && Boolean.TRUE.equals(keepTempFile)) {
                Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS run script can be located at: " + outFile.getAbsolutePath());
            }
            if (spoolFile != null && spoolFile.exists()) {
                Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS spool file can be located at: " + spoolFile.getAbsolutePath());
            }
        }
    }

    /**
     * Reads liquibase.sqlplus.conf, then the sqlplus configuration values, which take precedence.
     */
    private void loadSqlplusProperties() {
        setExecutable(NativeRunnerUtil.getExecutable(EXECUTABLE_NAME));
        Properties properties = getPropertiesFromConf(ConfigFile.SQLPLUS);
        for (String key : properties.stringPropertyNames()) {
            applySetting(key.substring(SqlplusConfiguration.ConfigurationKeys.BASE.length() + 1), properties.getProperty(key));
        }
        ConfigurationDefinition<?>[] settings = {SqlplusConfiguration.PATH, SqlplusConfiguration.TIMEOUT, SqlplusConfiguration.TEMP_KEEP,
                SqlplusConfiguration.TEMP_NAME, SqlplusConfiguration.TEMP_PATH, SqlplusConfiguration.TEMP_OVERWRITE, SqlplusConfiguration.ARGS,
                SqlplusConfiguration.SQLERROR, SqlplusConfiguration.CREATE_SPOOL, SqlplusConfiguration.USERNAME, SqlplusConfiguration.PASSWORD,
                SqlplusConfiguration.FAIL_OPTIONS, SqlplusConfiguration.SLASH_TERMINATOR_VALIDATION};
        for (ConfigurationDefinition<?> setting : settings) {
            ConfiguredValue<?> value = setting.getCurrentConfiguredValue();
            if (value.getValue() != null && !value.wasDefaultValueUsed()) {
                applySetting(setting.getKey().substring(SqlplusConfiguration.ConfigurationKeys.BASE.length() + 1), value.getValue().toString());
            }
        }
        if (sqlplusExec != null) {
            if (!sqlplusExec.exists()) {
                throw new UnexpectedLiquibaseException("The '" + EXECUTABLE_NAME + "' executable was not found at '" + sqlplusExec.getAbsolutePath()
                        + "'. Please check the liquibase.sqlplus.path property in liquibase.sqlplus.conf, the LIQUIBASE_SQLPLUS_PATH "
                        + "environment variable, or other config locations.");
            }
            if (!sqlplusExec.canExecute()) {
                throw new UnexpectedLiquibaseException("The '" + EXECUTABLE_NAME + "' executable located at '" + sqlplusExec.getAbsolutePath() + "' cannot be executed");
            }
            setExecutable(sqlplusExec.getAbsolutePath());
            Scope.getCurrentScope().addMdcValue("liquibaseSqlplusPath", sqlplusExec.toString());
        }
        if (timeout != null) {
            NativeRunnerUtil.validateTimeout(timeout);
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().addMdcValue("liquibaseSqlplusTimeout", String.valueOf(timeout));
        }
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTempName", tempName);
        Scope.getCurrentScope().getLog(getClass()).info("Executing '" + EXECUTABLE_NAME + "' with a keep temp file value of '" + keepTempFile
                + "', fail options '" + failOptions + "' and slash terminator validation '" + slashTerminatorValidation + "'");
    }

    private void applySetting(String key, String value) {
        String fullKey = SqlplusConfiguration.ConfigurationKeys.getFullKey(key);
        Properties single = new Properties();
        single.setProperty(fullKey, value);
        switch (key) {
            case "path": sqlplusExec = new File(value); break;
            case "timeout":
                try {
                    timeout = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    throw new UnexpectedLiquibaseException("Invalid value '" + value + "' for property '" + fullKey + "'. Must be a valid integer.");
                }
                break;
            case "keep.temp": keepTempFile = NativeRunnerUtil.getBooleanFromProperties(single, fullKey); break;
            case "keep.temp.name": tempName = value; break;
            case "keep.temp.path": tempPath = value; break;
            case "keep.temp.overwrite": tempOverwrite = NativeRunnerUtil.getBooleanFromProperties(single, fullKey); break;
            case "args":
                Scope.getCurrentScope().addMdcValue("liquibaseSqlplusArgs", value.trim());
                args = StringUtil.splitAndTrim(value.trim(), " ");
                break;
            case "sqlerror": sqlerror = value; break;
            case "createSpool": createSpool = NativeRunnerUtil.getBooleanFromProperties(single, fullKey); break;
            case "username": username = value; break;
            case "password": password = value; break;
            case "failOptions": failOptions = SqlplusConfiguration.FAIL_OPTIONS.getValueConverter().convert(value); break;
            case "slashTerminatorValidation": slashTerminatorValidation = SlashTerminatorValidationMode.valueOf(value.trim().toUpperCase()); break;
            default: break;
        }
    }

    /**
     * Writes the run script: WHENEVER SQLERROR, the optional SPOOL, the SQL after the slash terminator check, EXIT.
     */
    private void writeSql(Database database) throws IOException {
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }
        NativeToolFileCreator fileCreator = new NativeToolFileCreator(changeSet, tempName, tempPath, tempOverwrite, keepTempFile,
                getIntegrationDisplayName(), SqlplusConfiguration.ConfigurationKeys.getFullKey(SqlplusConfiguration.ConfigurationKeys.KEEP_TEMP_OVERWRITE));
        StringBuilder sql = new StringBuilder();
        for (Sql sqlStatement : sqlStrings) {
            sql.append(sqlStatement.toSql().replace("\r", "")).append("\n");
        }
        StringBuilder script = new StringBuilder();
        try {
            outFile = fileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
            script.append("WHENEVER SQLERROR ").append(sqlerror != null ? sqlerror : "EXIT FAILURE").append("\n");
            if (Boolean.TRUE.equals(createSpool)) {
                spoolFile = changeSet.getRunWithSpoolFile() != null ? new File(changeSet.getRunWithSpoolFile())
                        : new NativeToolFileCreator(changeSet, null, tempPath, true, true, getIntegrationDisplayName(), null)
                        .generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.spool);
                script.append("SPOOL ").append(spoolFile.getAbsolutePath()).append("\n");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(e);
        }
        script.append(checkSlashTerminators(sql.toString().trim())).append("\n");
        if (Boolean.TRUE.equals(createSpool)) {
            script.append("SPOOL OFF\n");
        }
        script.append("EXIT\n");
        Files.write(outFile.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Applies {@link SqlPlusContentAnalyzer} as liquibase.sqlplus.slashTerminatorValidation says: HALT fails,
     * LOG warns, FIX corrects the SQL.
     */
    private String checkSlashTerminators(String sql) {
        SqlPlusContentAnalyzer.SlashAnalysisResult result = SqlPlusContentAnalyzer.analyzeSqlContent(sql);
        if (!result.hasSlashIssues() && !result.isAutoCorrectable()) {
            return sql;
        }
        String message = String.format("Slash terminator issue in changeset '%s::%s': %s", changeSet.getId(), changeSet.getAuthor(),
                result.hasSlashIssues() ? SqlPlusContentAnalyzer.generateSlashAdvice(result) : "the SQL ends with ';/'");
        if (slashTerminatorValidation == SlashTerminatorValidationMode.HALT) {
            throw new UnexpectedLiquibaseException(message);
        }
        Scope.getCurrentScope().getLog(getClass()).warning(message);
        if (slashTerminatorValidation == SlashTerminatorValidationMode.LOG) {
            return sql;
        }
        if (result.isAutoCorrectable()) {
            return sql.substring(0, sql.length() - 1) + "\n/";
        }
        if (result.getFixType() == SqlPlusContentAnalyzer.FixType.REMOVE_SEMICOLON) {
            return sql.replaceFirst(";(\\s*\\n\\s*/\\s*)$", "$1");
        }
        return result.getFixType() == SqlPlusContentAnalyzer.FixType.APPEND_SLASH ? sql + "\n/" : sql;
    }
}
