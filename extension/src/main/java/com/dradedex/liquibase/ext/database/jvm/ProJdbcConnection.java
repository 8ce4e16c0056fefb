package com.dradedex.liquibase.ext.database.jvm;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * This connection overrides the getConnectionUserName method
 * to search for a user name between "[]" in a URL. It also
 * handles connection strings where the username and password
 * are included in URL string, not just provided as part of
 * the driverProperty.
 */
public class ProJdbcConnection extends JdbcConnection {

    private String username;
    private String password;

    /**
     * A regular expression that matches Oracle JDBC URLs in the thin
     * driver format and has capture groups for the username and password.
     * Matches: "jdbc:oracle:thin:[user]/[password]@[host][:port]/service"
     * Groups: 1: username, 2: forward slash, 3: password, 4: empty lookahead before '@'
     */
    public static final String MATCH_ORACLE_CREDS = "(?i)jdbc:oracle:thin:(.*?)([/])(.*?)((?=@)).*";
        
    public ProJdbcConnection() {
        super();
    }

    public ProJdbcConnection(Connection connection) {
        super(connection);

    }

    @Override
    public int getPriority() {
        // We want to give the ProJdbcConnection a higher priority than the OSS Jdbc Connection
        // so that the overridden methods are actually used.
        return 101;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        super.open(url, driverObject, driverProperties);
        String passwordValue;
        if ((passwordValue = driverProperties.getProperty("password")) == null) {
            passwordValue = getPasswordFromUrl(url);
        }

        String user = driverProperties.getProperty("user");

        String[] tokens = null;
        if ((user == null) || (passwordValue == null)) {
            tokens = getOracleCredentialsFromUrl(url);
        }

        // Give priority to the given user value. If not given, then get it from the JDBC URL.
        if (user == null) {
            user = tokens[0];
        }

        // Give priority to the given password. If not given, then get it from the JDBC URL.
        if (passwordValue == null) {
            passwordValue = tokens[1];
        }

        this.setPassword(passwordValue);
        this.setUsername(user);
    }

    /**
     * If the stored user name contains a name between "[]", return it,
     * because that might be different than the signed in 'user'.
     * Otherwise, use the user name that was originally signed into
     * the database.
     * @return the connection's username.
     */
    @Override
    public String getConnectionUserName() {
        if (username == null) {
            return super.getConnectionUserName();
        }

        if (username.contains("[") && username.contains("]")) {
            return username;
        }
        
        return super.getConnectionUserName();
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordFromUrl(String connectionUrl) {
        String[] splitUrl;
        String password = null;
        int nextDelimiter;

        // Given a connection string containing "password=<value>",
        // retrieve whatever is between the = sign and the next & (or the end of the string)
        splitUrl = connectionUrl.split("password=");

        if (splitUrl.length > 1) {
            nextDelimiter = splitUrl[1].indexOf('&');
            if (nextDelimiter > 0) {
                password = splitUrl[1].substring(0, nextDelimiter);
            } else {
                password = splitUrl[1].substring(0, splitUrl[1].length());
            }
        }
            
        return password;
    }

    private String[] getOracleCredentialsFromUrl(String connectionUrl) {
        String[] tokens = new String[2];
        Matcher matcher;
        
        matcher = Pattern.compile(MATCH_ORACLE_CREDS).matcher(connectionUrl);
        
        if (matcher.matches()) {
            tokens[0] = matcher.group(1);
            tokens[1] = matcher.group(3);
        }

        return tokens;
    }

}
