package com.dradedex.liquibase.ext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import org.junit.jupiter.api.Test;

class SnowflakeProJdbcConnectionUtilTest {

    @Test
    void keyPairSettingsAreRefusedWithoutLicence() {
        DatabaseException missing = assertThrows(DatabaseException.class, SnowflakeProJdbcConnectionUtil::getPrivateKey);
        assertEquals("For the PKI authentication type the 'snowflake-auth-private-key-path' configuration is required."
                + " Please specify the path to a valid Private Key file.", missing.getMessage());

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () ->
                Scope.child(Map.of("liquibase.snowflake.auth.privateKeyPath", "key.p8"), SnowflakeProJdbcConnectionUtil::getPrivateKey));
        assertEquals("The option 'auth-private-key-path' requires a valid license key.", refused.getCause().getMessage());
    }
}
