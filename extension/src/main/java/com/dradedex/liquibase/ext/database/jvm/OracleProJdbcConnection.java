package com.dradedex.liquibase.ext.database.jvm;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import liquibase.Scope;
import liquibase.exception.DatabaseException;

/**
 * Custom ProJdbcConnection which sets {@code oracle.jdbc.useFetchSizeWithLongColumn=true}
 * by default to improve performance when selecting Oracle LONG type columns.
 * Users can still override this behavior by providing their own flag in their
 * VM args.
 */
public class OracleProJdbcConnection extends ProJdbcConnection {

    static final String FETCH_SIZE_PROPERTY = "oracle.jdbc.useFetchSizeWithLongColumn";

    public OracleProJdbcConnection() {
        super();
    }

    public OracleProJdbcConnection(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        String existingValue;
        if ((existingValue = System.getProperty(FETCH_SIZE_PROPERTY)) == null) {
            System.setProperty(FETCH_SIZE_PROPERTY, "true");
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Set " + FETCH_SIZE_PROPERTY + "=true for Oracle LONG column fetch performance");
        } else {
            Scope.getCurrentScope().getLog(getClass()).info(
                    FETCH_SIZE_PROPERTY + " already set to '" + existingValue + "' by user");
        }

        super.open(url, driverObject, driverProperties);
    }

    @Override
    public boolean supports(String url) {
        if (url != null && url.contains("oracle")) {
            return true;
        }
        return false;
    }
}
