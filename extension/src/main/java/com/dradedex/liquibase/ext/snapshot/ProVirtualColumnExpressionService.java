package com.dradedex.liquibase.ext.snapshot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.VirtualColumnExpressionService;

/**
 * Removes the default schema from schema-qualified identifiers in Oracle virtual
 * column expressions. An expression such as {@code "APP_OWNER"."LOOKUP_CODES"}
 * becomes {@code "LOOKUP_CODES"} when {@code APP_OWNER} is the default schema,
 * so that virtual column definitions compare correctly.
 */
public class ProVirtualColumnExpressionService implements VirtualColumnExpressionService {

    /**
     * Matches Oracle schema-qualified, double-quoted identifiers:
     * {@code "SCHEMA"."OBJECT"}
     */
    private static final Pattern SCHEMA_QUALIFIED_IDENTIFIER =
            Pattern.compile("\"([^\"]+)\"\\.\"([^\"]+)\"");

    /**
     * The license is checked first. Oracle gets 51; every other case gets -1.
     */
    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof OracleDatabase) {
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String processExpression(String expression, Database database) {
        if (expression == null || expression.isEmpty()) {
            return expression;
        }

        String defaultSchema = database.getDefaultSchemaName();
        // Without a default schema there is nothing to strip, so the expression is returned
        // unchanged.
        if (defaultSchema == null) {
            return expression;
        }

        // Only quoted two-part names match, so unquoted APP_OWNER.T and three-part names stay
        // untouched.
        Matcher matcher = SCHEMA_QUALIFIED_IDENTIFIER.matcher(expression);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String schemaInExpression = matcher.group(1);
            String objectName = matcher.group(2);

            // The comparison ignores case, so "app_owner"."T" becomes "T" when the default schema
            // is APP_OWNER.
            if (schemaInExpression.equalsIgnoreCase(defaultSchema)) {
                // Preserve the original quoting for the object reference
                matcher.appendReplacement(result, Matcher.quoteReplacement("\"" + objectName + "\""));
            } else {
                // Different schema - leave as-is
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
            }
        }
        // This copies the text after the last match. With no match at all, the result equals the
        // input.
        matcher.appendTail(result);

        return result.toString();
    }
}
