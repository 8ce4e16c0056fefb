/*
 * Runs a Liquibase statement through the sqlplus command-line tool instead of JDBC. The statement
 * is turned into SQL. A first SqlPlusRunner, given no SQL and the -v argument, checks that sqlplus
 * can run, and a second runner then submits the SQL for the current changeSet. The joined SQL text
 * goes to ProJdbcExecutor, which shows Oracle errors and uses the runner's fail options to decide
 * whether the changeset fails. On failure the object the SQL created is dropped, and a
 * DatabaseException carries the report.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.executor.ProJdbcExecutor;

import java.util.List;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

public class OracleSqlPlusExecutor extends AbstractNativeToolExecutor {
    public OracleSqlPlusExecutor() {
        super("sqlplus");
    }

    @Override
    public String getName() {
        return "sqlplus";
    }

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    public void execute(SqlStatement action, List<SqlVisitor> sqlVisitors)
            throws DatabaseException {
        Scope.getCurrentScope().getLog(getClass()).info("Executing with the '" + getName() + "' executor");
        Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(action, database);

        SqlPlusRunner sqlPlusRunner;
        try {
            // This run carries no SQL and, with -v, serves only to confirm that sqlplus can be
            // launched; if it throws, the changeset SQL is never sent.
            sqlPlusRunner = new SqlPlusRunner(changeSet, null, true);
            sqlPlusRunner.addArg("-v");
            sqlPlusRunner.executeCommand(database);
            Scope.getCurrentScope().getLog(getClass()).info("Successfully validated 'sqlplus'");
            // A fresh runner is built for the real run because the validation runner holds null
            // SQL and the extra -v argument.
            sqlPlusRunner = new SqlPlusRunner(changeSet, sqls, false);
            sqlPlusRunner.executeCommand(database);
            // ProJdbcExecutor works from SQL text rather than Sql objects, so all generated
            // statements are joined into one string first.
            String changesetSql = concatenateSqlStrings(sqls);
            ProJdbcExecutor.showOracleSqlErrors(changesetSql, database);

            SqlplusConfiguration.SqlplusFailOptions failOptions = sqlPlusRunner.getFailOptions();
            // An empty list means nothing matched the configured fail options, and the deployment
            // counts as successful.
            List<String> errors = ProJdbcExecutor.checkOracleSqlErrorsForFailure(changesetSql, database, failOptions);
            if (!errors.isEmpty()) {
                StringBuilder errorMessage = new StringBuilder();
                // For example, with WARNINGS the header reads "Changeset 'x' by 'y' failed due to
                // compiler warnings:" followed by one line per error.
                errorMessage.append(String.format(
                        "Changeset '%s' by '%s' failed due to compiler %s:%n",
                        changeSet.getId(),
                        changeSet.getAuthor(),
                        getFailureTypeDescription(failOptions)));
                for (String error : errors) {
                    errorMessage.append(error).append(System.lineSeparator());
                }

                // Extract and drop the object that was just created
                ProJdbcExecutor.ObjectInfo changesetObject = ProJdbcExecutor.extractObjectInfo(changesetSql);
                dropObjectAndReport(errorMessage, changesetObject);

                throw new DatabaseException(errorMessage.toString());
            }

            String message = String.format("%nSuccess!  Changeset '%s' by '%s' deployed by 'sqlplus'", changeSet.getId(),
                    changeSet.getAuthor());
            Scope.getCurrentScope().getLog(getClass()).info(message);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            String message = String.format(
                    """
                            %nChangeset '%s' by '%s' failed to deploy with 'sqlplus'. \
                            Please check sqlplus logs or use the --log-level flag for more information.""",
                    changeSet.getId(), changeSet.getAuthor());
            Scope.getCurrentScope().getLog(getClass()).info(message);
            Scope.getCurrentScope().getLog(getClass()).info(e.getMessage());
            String changesetSql = concatenateSqlStrings(sqls);
            ProJdbcExecutor.showOracleSqlErrors(changesetSql, database);
            throw new DatabaseException(e);
        }
    }

    /**
     * Drops the specified object and reports the result in the error message.
     *
     * @param errorMessage The StringBuilder to append the drop result to
     * @param changesetObject The object to drop
     */
    private void dropObjectAndReport(StringBuilder errorMessage, ProJdbcExecutor.ObjectInfo changesetObject) {
        // Nothing is appended when no object could be extracted from the changeset SQL.
        if (changesetObject == null) {
            return;
        }

        // Use default schema if owner is not specified
        String owner = changesetObject.owner != null ? changesetObject.owner :
                database.getDefaultSchemaName();

        // The drop helper takes an InvalidObjectInfo, so the extracted type and name are
        // repackaged with the resolved owner.
        ProJdbcExecutor.InvalidObjectInfo targetObject = new ProJdbcExecutor.InvalidObjectInfo(
                changesetObject.type,
                owner,
                changesetObject.name
        );

        try {
            ProJdbcExecutor.dropInvalidObject(database, targetObject);
            errorMessage.append(System.lineSeparator());
            errorMessage.append("The following objects were automatically dropped:");
            errorMessage.append(System.lineSeparator());
            errorMessage.append("  - ").append(targetObject.toFormattedString()).append(System.lineSeparator());
        } catch (DatabaseException e) {
            // If drop fails, log it and report the object as needing manual cleanup
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Failed to drop object " + targetObject.toFormattedString() + ": " + e.getMessage()
            );

            // The drop failure is not rethrown; the caller still throws its own exception, now
            // with this warning in the message.
            errorMessage.append(System.lineSeparator());
            errorMessage.append("WARNING: The following objects could not be dropped and may need manual cleanup:");
            errorMessage.append(System.lineSeparator());
            errorMessage.append("  - ").append(targetObject.toFormattedString()).append(System.lineSeparator());
        }
    }

    /**
     * Joins each statement's SQL with a trailing newline after removing every carriage return, so
     * "A;\r\nB;" and "C;" become "A;\nB;\nC;\n". An empty array yields an empty string.
     */
    private String concatenateSqlStrings(Sql[] sqlStrings) {
        StringBuilder concatenatedSql = new StringBuilder();
        for (Sql sql : sqlStrings) {
            // Remove carriage return characters
            String sqlWithoutCR = sql.toSql().replace("\r", "");
            concatenatedSql.append(sqlWithoutCR);
            concatenatedSql.append("\n"); // Newline after each statement
        }
        return concatenatedSql.toString();
    }

    /**
     * Gets a descriptive string for the type of failures that should cause deployment to fail
     */
    private String getFailureTypeDescription(SqlplusConfiguration.SqlplusFailOptions failOptions) {
        // A null option gets the same generic wording as NONE and as any unlisted value.
        if (failOptions == null) {
            return "issues";
        }

        switch (failOptions) {
            case ALL:
                return "warnings and/or errors";
            case WARNINGS:
                return "warnings";
            case ERRORS:
                return "errors";
            case NONE:
                return "issues";
            default:
                return "issues";
        }
    }
}
