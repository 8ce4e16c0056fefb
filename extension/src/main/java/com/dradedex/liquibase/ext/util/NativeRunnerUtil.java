/*
 * Checks a timeout, reads a strict boolean property, picks a platform-specific executable name and
 * pulls a value out of text containing the LDAP_URL prefix.
 */
package com.dradedex.liquibase.ext.util;

import java.util.Properties;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StringUtil;

public class NativeRunnerUtil {

    public static final String LDAP_URL = "ldap://";

    /**
     * Null and -1 pass, as do positive values. Zero and any other negative value throw, with a
     * separate message for zero.
     */
    public static void validateTimeout(Integer timeout) {
        if (timeout == null) {
            return;
        }

        if (timeout.equals(-1)) {
            return;
        }

        if (timeout.equals(0)) {
            throw new UnexpectedLiquibaseException("Invalid timeout value of 0");
        }

        if (timeout <= 0) {
            throw new UnexpectedLiquibaseException("Invalid timeout value of '" + timeout + "'");
        }
    }

    public static Boolean getBooleanFromProperties(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value != null && !value.isEmpty()) {
            value = value.toLowerCase();
            if (!(value.equals("true") || value.equals("false"))) {
                throw new UnexpectedLiquibaseException("Invalid value '" + value + "' for property '"+key+"'. Must be 'true' or 'false'.  Learn more at https://docs.liquibase.com");
            }
        }

        // A missing or empty property reaches this line unchecked and yields false, because
        // Boolean.valueOf returns false for null and for anything but "true".
        return Boolean.valueOf(value);
    }

    public static String getExecutable(String executableName) {
        String osName = StringUtil.trimToEmpty(System.getProperties().getProperty("os.name")).toLowerCase();
        if (osName.startsWith("windows")) {
            return String.format("%s.exe", executableName);
        } else {
            return executableName;
        }
    }

    public static String handleLdapUrl(String rest) {
        if (!rest.contains(LDAP_URL)) {
            return rest;
        }
        String decodedRest = rest.replace(LDAP_URL, "");
        // Every occurrence of the prefix is removed first. Then the text between the first and
        // second slash is taken, up to its first comma, so at least one slash must remain or the
        // indexing throws.
        return decodedRest.split("/")[1].split(",")[0];
    }
}
