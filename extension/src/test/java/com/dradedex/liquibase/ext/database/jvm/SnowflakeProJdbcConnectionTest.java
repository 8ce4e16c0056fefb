package com.dradedex.liquibase.ext.database.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.util.Map;
import java.util.Properties;

import liquibase.Scope;
import liquibase.database.ConnectionServiceFactory;
import liquibase.exception.DatabaseException;

import org.junit.jupiter.api.Test;

/**
 * No Snowflake server or driver is here: a driver that records what it is handed stands in for it, and the
 * connection goes as far as that driver.
 */
class SnowflakeProJdbcConnectionTest {

    private static final String URL = "jdbc:snowflake://localhost:1/?db=x";

    @Test
    void snowflakeUrlsOpenThroughTheSnowflakeConnectionWhoseKeyPairLoginNeedsALicence() throws Exception {
        Properties handed = new Properties();
        Driver driver = (Driver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Driver.class},
                (proxy, method, args) -> {
                    handed.putAll((Properties) args[1]);
                    return null;
                });
        assertThrows(DatabaseException.class, () -> ConnectionServiceFactory.getInstance().create(URL, driver, new Properties()));
        assertEquals("Liquibase", handed.getProperty("application"));

        Scope.child(Map.of("liquibase.snowflake.auth.type", "PKI"), () -> {
            Exception refused = assertThrows(Exception.class,
                    () -> ConnectionServiceFactory.getInstance().create(URL, driver, new Properties()));
            assertTrue(String.valueOf(refused.getMessage()).contains("The option 'auth-type' requires a valid license key"),
                    refused.toString());
        });
    }
}
