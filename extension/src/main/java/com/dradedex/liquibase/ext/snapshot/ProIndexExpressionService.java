package com.dradedex.liquibase.ext.snapshot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.IndexExpressionService;

/**
 * Pro enrichment service for Oracle index expressions.
 *
 * <p>Handles schema-qualified function names in expression-based indexes of the form
 * {@code "SCHEMA"."function"(args)}. Strips the schema prefix when it matches the
 * default schema, leaving the {@code "function"(args)} form in the snapshot.
 */
public class ProIndexExpressionService implements IndexExpressionService {

    /**
     * Matches an Oracle-style schema-qualified function call expression, for example:
     * {@code "SCHEMA"."function_name"(args)}
     * captures: group(1)=schema, group(2)=function, group(3)=argsTail.
     */
    private static final Pattern SCHEMA_QUALIFIED_FUNCTION =
            Pattern.compile("^\"([^\"]+)\"\\.\"([^\"]+)\"(\\(.*)$", Pattern.DOTALL);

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
        return (database instanceof OracleDatabase)
            && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String processExpression(String expression, Database database) {
        if ((expression == null) || expression.isEmpty()) {
            return expression;
        }
        Matcher m = SCHEMA_QUALIFIED_FUNCTION.matcher(expression);
        if (!m.matches()) {
            return expression;
        }
        String schemaInExpression = m.group(1);
        String functionName = m.group(2);
        String argsPortion = m.group(3);
        String currentSchema = database.getDefaultSchemaName();
        if ((currentSchema != null) && schemaInExpression.equalsIgnoreCase(currentSchema)) {
            return "\"" + functionName + "\"" + argsPortion;
        }
        return expression;
    }
}
