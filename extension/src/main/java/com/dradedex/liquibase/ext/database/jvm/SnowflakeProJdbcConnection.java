/*
 * Opens Snowflake JDBC connections after adding driver properties chosen by the configured
 * authentication type, then hands off to the parent open, which resolves the user and password
 * from the properties or the URL. A PKI type adds a private key, an OAUTH type adds the oauth
 * authenticator and a configured token, both checks ignore case, and any other value adds neither.
 * Every open also sets the application property. Its priority sits one above the parent's, and it
 * claims any URL containing "snowflake".
 */
package com.dradedex.liquibase.ext.database.jvm;

import com.dradedex.liquibase.ext.config.LiquibaseSnowflakeConfiguration;
import com.dradedex.liquibase.ext.util.SnowflakeProJdbcConnectionUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import liquibase.Scope;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

public class SnowflakeProJdbcConnection extends ProJdbcConnection {

    private static final String PKI_AUTH_TYPE = "PKI";
    private static final String OAUTH_AUTH_TYPE = "OAUTH";

    public SnowflakeProJdbcConnection() {
        super();
    }

    public SnowflakeProJdbcConnection(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        // The parent returns 101, so this yields 102 and is ranked above the parent for URLs that
        // both accept.
        return super.getPriority() + 1;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        String authType = LiquibaseSnowflakeConfiguration.AUTHENTICATION_TYPE.getCurrentValue();
        if (PKI_AUTH_TYPE.equalsIgnoreCase(authType)) {
            // Entries are put into the caller's Properties object, so they stay there after open
            // returns; the log line shows only the sanitized URL.
            driverProperties.put("privateKey", SnowflakeProJdbcConnectionUtil.getPrivateKey());
            Scope.getCurrentScope().getLog(getClass()).info("Attempting PKI connection to Snowflake with URL: " + JdbcConnection.sanitizeUrl(url));
        }

        if (OAUTH_AUTH_TYPE.equalsIgnoreCase(authType)) {
            String token = LiquibaseSnowflakeConfiguration.AUTHENTICATION_TOKEN.getCurrentValue();
            // The token is checked before either OAuth property is put into the driver properties.
            SnowflakeProJdbcConnectionUtil.throwIfNotPresent(token,
                    "OAuth authentication type was specified, but token was not provided. " +
                    "Please provide one in the 'snowflake-auth-token' configuration.");

            driverProperties.put("authenticator", "oauth");
            driverProperties.put("token", token);
        }

        // Identifies Liquibase as the connecting application to Snowflake.
        driverProperties.put("application", "Liquibase");

        super.open(url, driverObject, driverProperties);
    }

    /**
     * Override the JdbcConnection getVisibleUrl which
     * masks any password found in the connection url
     *
     * @return The sanitized connection url.
     */
    @Override
    public String getVisibleUrl() {
        return JdbcConnection.sanitizeUrl(getURL());
    }

    @Override
    public boolean supports(String url) {
        return url.contains("snowflake");
    }

}
