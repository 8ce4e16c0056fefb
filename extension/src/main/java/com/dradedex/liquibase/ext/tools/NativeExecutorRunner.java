/*
 * Abstract base for shell-command changes that feed SQL to a native database tool. It holds the
 * generated SQL and the changeset, and writes each statement to a writer with Unix line endings.
 * Helpers derive the end delimiter from the changeset and user and password from the connection,
 * and load a per-tool properties file through the current resource accessor. Subclasses set the
 * SQL and the changeset and supply a display name.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.exception.ProStrictFileNotFound;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.DatabaseConnection;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.sql.Sql;

public abstract class NativeExecutorRunner extends ExecuteShellCommandChange {

    protected Sql[] sqlStrings;
    protected ChangeSet changeSet;

    protected NativeExecutorRunner(){}

    protected NativeExecutorRunner(Sql[] sqlStrings) {
        this.sqlStrings = sqlStrings;
    }

    protected void writeSqlStrings(BufferedWriter psqlWriter) throws IOException {
        for (Sql sqlStatement : sqlStrings) {

            // Carriage returns are stripped and one newline is added per statement, e.g. "a;\r\nb"
            // is written as "a;\nb\n".
            String sql = sqlStatement.toSql().replace("\r", "");

            psqlWriter.write(sql + "\n");
        }
    }

    /**
     * Scans only the main changes in order and returns the first non-null end delimiter of an SQL
     * change, or null when none has one; changeSet must already be set.
     */
    protected String getEndDelimiter() {
        // Get endDelimiter from the first SQL change that has one
        String endDelimiter = null;
        for (Change change : changeSet.getChanges()) {
            if (change instanceof AbstractSQLChange) {
                endDelimiter = ((AbstractSQLChange) change).getEndDelimiter();
                if (endDelimiter != null) {
                    break;
                }
            }
        }
        return endDelimiter;
    }

	/**
	 * A ProJdbcConnection username wins, with the connection user name as fallback; null becomes
	 * "" and the result is trimmed.
	 */
	protected String getUserName(DatabaseConnection db) {
		String userName = null;
        if (db instanceof ProJdbcConnection) {
            userName = ((ProJdbcConnection) db).getUsername();
        }
        if (userName == null) {
        	userName = db.getConnectionUserName();
        }
        return Objects.toString(userName, "").trim();
	}

	/**
	 * A password is read only from a ProJdbcConnection; any other connection yields "".
	 */
	protected String getPassword(DatabaseConnection db) {
		String password = null;
		if (db instanceof ProJdbcConnection) {
			password = ((ProJdbcConnection) db).getPassword();
		}
		return Objects.toString(password, "").trim();
	}

    /**
     * Maps each tool to the configuration file name looked up through the resource accessor.
     */
    public enum ConfigFile {
        PSQL("liquibase.psql.conf"),
        SQLCMD("liquibase.sqlcmd.conf"),
        SQLPLUS("liquibase.sqlplus.conf");

        private final String filename;

        ConfigFile(String filename) {
            this.filename = filename;
        }
    }

    /**
     * A missing file throws ProStrictFileNotFound when PRO_STRICT is true, and is otherwise only
     * logged, giving empty Properties. IOException is wrapped, and the stream is closed in
     * finally, ignoring any error on close.
     */
    public Properties getPropertiesFromConf(ConfigFile configFile) {
        Properties prop = new Properties();
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        InputStream in = null;
        try {
            // See if file exists
            Resource res = resourceAccessor.get(configFile.filename);
            if (!res.exists()) {
                if (ExtendedLiquibaseCommandLineConfiguration.PRO_STRICT.getCurrentValue().booleanValue()) {
                    throw new ProStrictFileNotFound(configFile.filename);
                }

                Scope.getCurrentScope().getLog(getClass()).info(String.format("No configuration file named '%s' found.", configFile.filename));
            } else {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("%s configuration file located at '%s'.", configFile.filename, res.getUri()));
                in = res.openInputStream();
                prop.load(in);
            }
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return prop;
    }
    
    public abstract String getIntegrationDisplayName();
}
