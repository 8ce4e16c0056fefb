/*
 * Forecasts how many rows DML statements would affect: it runs them in one transaction and always
 * rolls that transaction back. run gets statements from resolveStatements, keeps those starting
 * with dmlPrefix through filterMatching, chooses a logging interval by count, and hands them to
 * executeForecastLoop. The loop turns auto-commit off, runs each statement through forecastOne,
 * totals the counts, then rolls back and restores the original auto-commit setting. Per-statement
 * counts go into the results, and a text report is logged and returned under "output".
 */
package com.dradedex.liquibase.ext.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.ExecuteSqlCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandValidationException;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class ForecastDMLCommandStep extends ExecuteSqlCommandStep {
    public final static String[] COMMAND_NAME = { "forecastDML" };
    public static final CommandArgumentDefinition<String> SQL_ARG;
    public static final CommandArgumentDefinition<String> SQLFILE_ARG;
    public static final CommandArgumentDefinition<String> DELIMITER_ARG;
    public static final CommandArgumentDefinition<String> DML_PREFIX_ARG;
    /**
     * Hidden. A non-empty value replaces sql, sqlFile and delimiter entirely, and the statements
     * are used without splitting.
     */
    public static final CommandArgumentDefinition<String[]> SQL_STATEMENTS_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
		SQL_ARG = builder.argument("sql", String.class)
				.description("SQL string to execute")
                .build();

        SQLFILE_ARG = builder.argument("sqlFile", String.class)
                .description("SQL script to execute")
                .build();
        DELIMITER_ARG = builder.argument("delimiter", String.class)
                .description("Delimiter to use when executing SQL script")
                .build();
        DML_PREFIX_ARG = builder.argument("dmlPrefix", String.class)
                .required()
                .description("Starting string in DML Statement (update, insert, delete)")
                .build();
        SQL_STATEMENTS_ARG = builder.argument("sqlStatements", String[].class)
                .description("Pre-parsed SQL statements; when present, sql/sqlFile/delimiter are ignored")
                .hidden()
                .build();
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // Overrides the parent's validation with only the license check.
        LicenseServiceUtils.checkProLicenseAndThrowException(commandScope.getCommand().getName());
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("Forecast DML Update SQL for number of rows affected");
        // Hidden, so the command is left out of the command listings.
        commandDefinition.setHidden(true);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);

        String dmlPrefix = commandScope.getArgumentValue(DML_PREFIX_ARG);

        // The "jdbc" executor sends statements straight to the database connection, which is what
        // makes the rollback below discard their effects.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        String[] sqlStrings = resolveStatements(commandScope);
        List<String> matching = filterMatching(sqlStrings, dmlPrefix);
        // The interval depends on the number of matching statements, not on the number of parsed
        // statements.
        int logInterval = chooseProgressInterval(matching.size());

        StringBuilder out = new StringBuilder();
        long totalRowsAffected = executeForecastLoop(database, executor, matching, dmlPrefix, logInterval, out, resultsBuilder);

        Scope.getCurrentScope().getLog(ForecastDMLCommandStep.class).info(String.format(
                "Forecast complete for '%s': tested %d statement(s); %d total row(s) affected",
                dmlPrefix, matching.size(), totalRowsAffected));
        // The full per-statement report goes to the fine level; only the summary is logged at
        // info.
        Scope.getCurrentScope().getLog(ForecastDMLCommandStep.class).fine(out.toString());

        resultsBuilder.addResult("output", out.toString());
    }

    /**
     * Returns the pre-parsed SQL statements when SQL_STATEMENTS_ARG is set. Otherwise falls back
     * to the standard {@code sql}/{@code sqlFile}/{@code delimiter} resolution and parses the SQL text.
     */
    private String[] resolveStatements(CommandScope commandScope) throws IOException, LiquibaseException {
        String[] preParsed = commandScope.getArgumentValue(SQL_STATEMENTS_ARG);
        // An empty array counts as absent and falls back to parsing the SQL text.
        if (preParsed != null && preParsed.length > 0) {
            return preParsed;
        }
        String sqlText = getSqlScript(
                commandScope.getArgumentValue(SQL_ARG),
                commandScope.getArgumentValue(SQLFILE_ARG));
        // Missing or empty SQL fails here, before any database work.
        if (StringUtils.isEmpty(sqlText)) {
            throw new LiquibaseException("There is no SQL to use for forecasting DML");
        }
        return StringUtil.processMultiLineSQL(sqlText, true, true,
                determineEndDelimiter(commandScope));
    }

    private List<String> filterMatching(String[] sqlStrings, String dmlPrefix) {
        List<String> matching = new ArrayList<>();
        for (String sqlString : sqlStrings) {
            // Both sides are lowercased and the statement is trimmed, so "  UPDATE t SET a=1"
            // matches the prefix "Update". This is a plain text prefix test, and statements that
            // do not match are never executed.
            if (sqlString.toLowerCase().trim().startsWith(dmlPrefix.toLowerCase())) {
                matching.add(sqlString);
            }
        }
        return matching;
    }

    /**
     * Thresholds are strict: 10,001 statements give 1,000, 5,000 give 500, and exactly 1,000 give
     * 100.
     */
    private static int chooseProgressInterval(int totalStatements) {
        if (totalStatements > 10_000) {
            return 1_000;
        }
        if (totalStatements > 1_000) {
            return 500;
        }
        return 100;
    }

    private long executeForecastLoop(Database database, Executor executor, List<String> matchingStatements,
                                     String dmlPrefix, int logInterval, StringBuilder out,
                                     CommandResultsBuilder resultsBuilder)
            throws DatabaseException {
        int totalStatements = matchingStatements.size();
        // Read before changing the setting so the finally block can put back the caller's value.
        boolean originalAutoCommit = database.getConnection().getAutoCommit();
        // A long keeps the running total from overflowing when many int counts are added.
        long totalRowsAffected = 0;
        int processed = 0;
        try {
            database.getConnection().setAutoCommit(false);
            for (String sqlString : matchingStatements) {
                int count = forecastOne(executor, sqlString, out, resultsBuilder);
                processed++;
                totalRowsAffected += count;
                maybeLogProgress(processed, totalStatements, dmlPrefix, totalRowsAffected, logInterval);
            }
        } finally {
            // Runs even when a statement throws, so a forecast never leaves changes behind.
            // Auto-commit is restored only after the rollback.
            database.rollback();
            database.getConnection().setAutoCommit(originalAutoCommit);
        }
        return totalRowsAffected;
    }

    private int forecastOne(Executor executor, String sqlString, StringBuilder out,
                            CommandResultsBuilder resultsBuilder) throws DatabaseException {
        int count = executor.update(new RawParameterizedSqlStatement(sqlString));
        out.append("Successfully Executed: ").append(sqlString).append("\n");
        out.append("Rows Affected: ").append(count).append("\n");
        // The key holds the whole statement text, so identical statements produce the same key.
        resultsBuilder.addResult("rowsAffected_" + sqlString, count);
        return count;
    }

    private void maybeLogProgress(int processed, int totalStatements, String dmlPrefix,
                                  long totalRowsAffected, int logInterval) {
        // Logs only when the processed count is an exact multiple of the interval. With 5,000
        // statements and an interval of 500, it logs at 500, 1,000 and so on up to 5,000; with 50
        // statements and an interval of 100 it never logs.
        if (processed % logInterval == 0) {
            Scope.getCurrentScope().getLog(ForecastDMLCommandStep.class).info(String.format(
                    "Forecasted %d of %d '%s' statements; rows affected so far: %d",
                    processed, totalStatements, dmlPrefix, totalRowsAffected));
        }
    }
}
