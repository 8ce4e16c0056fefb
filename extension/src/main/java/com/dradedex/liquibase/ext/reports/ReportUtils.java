/*
 * Builds report-ready versions of command-line arguments and JDBC URLs with credentials hidden.
 * getDisplayArgs walks the argument array: URL values go through JdbcConnection.sanitizeUrl, and
 * password, license key and access token values become asterisks. isOnlyInArgValue tells it to
 * ignore arguments where "url" appears only in the value. sanitizeJdbcUrl and
 * fixVisibleDatabaseUrl share one pipeline: sanitizeUrl first, then the SQL Server parameter
 * handler with DatabaseInfo.DB_URL_VISIBLE_KEYS.
 */
package com.dradedex.liquibase.ext.reports;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.jvm.JdbcConnection;
import liquibase.report.DatabaseInfo;
import liquibase.util.StringUtil;
import liquibase.util.UrlUtil;

public class ReportUtils {

    private ReportUtils() {}

    /**
     * Null gives an empty string. A value comes either after '=' in the same element or in the
     * next element, and in that second case the loop index skips the value so it is never echoed.
     * Example: ["--url", "jdbc:h2:mem:x", "update"] gives "--url", the sanitized URL, then
     * "update".
     */
    public static String getDisplayArgs(String[] args) {
		if (args == null) return "";
        List<String> cleanedDisplayArgs = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
            String part = args[i];
            if (part.toLowerCase().contains("url") && !isOnlyInArgValue(part, "url")) {
                // Turning the first '=' into a space and splitting on spaces gives [key, value]
                // for "--url=jdbc:..." and just [key] when there is no '='.
                String[] subParts = part.replaceFirst("(.*?)=(.*)", "$1 $2").split(" ");
                cleanedDisplayArgs.add(subParts[0]);
                String urlValue = subParts.length > 1 ? subParts[1] : null;
                if (urlValue == null) {
                    // i is advanced even when --url is the last argument, and a single space then
                    // stands in for the missing value.
                    urlValue = i + 1 < args.length ? args[i + 1] : null;
                    i++;
                }
                if (urlValue != null) {
                    urlValue = JdbcConnection.sanitizeUrl(urlValue);
                    cleanedDisplayArgs.add(urlValue);
                } else {
                    cleanedDisplayArgs.add(" ");
                }
            } else if (part.toLowerCase().contains("password") || part.toLowerCase().contains("licensekey") ||
                        part.toLowerCase().contains("license-key") || part.toLowerCase().contains("accesstoken") ||
                        part.toLowerCase().contains("access-token") || part.toLowerCase().contains("premieraccesstoken") ||
                        part.toLowerCase().contains("premier-access-token")
            ) {
                String[] subParts = part.replaceFirst("(.*?)=(.*)", "$1 $2").split(" ");
                cleanedDisplayArgs.add(subParts[0]);
                cleanedDisplayArgs.add("*****");
                // With no '=' the value is the next argument and is skipped, so ["--password",
                // "secret"] shows as "--password *****".
                if (subParts.length == 1) i++;
            } else {
                cleanedDisplayArgs.add(part);
            }
        }
        return StringUtil.join(cleanedDisplayArgs, " ").trim();
	}

    /**
     * Sanitizes a jdbcUrl for an arg/parameter value against known database URL patterns.
     */
    public static String sanitizeJdbcUrl(String rawJdbcUrl) {
        if (rawJdbcUrl == null) {
            return null;
        }

        String sanitizedJdbcUrl = JdbcConnection.sanitizeUrl(rawJdbcUrl);
        String shortenedJdbcUrl = UrlUtil.handleSqlServerDbUrlParameters(
            DatabaseInfo.DB_URL_VISIBLE_KEYS,
            sanitizedJdbcUrl
        );

        if (!shortenedJdbcUrl.equals(sanitizedJdbcUrl)) {
            return shortenedJdbcUrl;
        }

        return sanitizedJdbcUrl;
    }

    /**
     * Changes the report's URL in place, and only when the SQL Server handler altered the
     * sanitized text. A null info or URL does nothing.
     */
    public static void fixVisibleDatabaseUrl(DatabaseInfo databaseInfo) {
        if (databaseInfo == null || databaseInfo.getDatabaseUrl() == null) return;
        String sanitizedJdbcUrl = JdbcConnection.sanitizeUrl(databaseInfo.getDatabaseUrl());
        String shortenedJdbcUrl = UrlUtil.handleSqlServerDbUrlParameters(
            DatabaseInfo.DB_URL_VISIBLE_KEYS,
            sanitizedJdbcUrl
        );

        if (!shortenedJdbcUrl.equals(sanitizedJdbcUrl)) {
            databaseInfo.setDatabaseUrl(shortenedJdbcUrl);
        }
    }

    /**
     * True when argKey is in the value but not the key, e.g. "--changelog-file=myurl.xml".
     * subParts[1] is read only when the key part lacks argKey, which without '=' or a space cannot
     * happen because callers pass parts that contain it.
     */
    private static boolean isOnlyInArgValue(String part, String argKey) {
        String[] subParts = part.replaceFirst("(.*?)=(.*)", "$1 $2").split(" ");
        if (!subParts[0].toLowerCase().contains(argKey) && subParts[1].toLowerCase().contains(argKey)) {
            return true;
        }
        return false;
    }

}
