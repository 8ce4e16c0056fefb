/*
 * Builds the SQL that records one history entry for a change set, optionally preceded by creating
 * the history table. generateSql first decides through shouldCheckTable whether to look for the
 * table, using a flag kept on the statement, and adds a create statement when the table is absent.
 * It then asks the history service for a filled entry, maps its values onto an insert using the
 * shared column names, and hands both statements to the generator factory. Generation runs under
 * the legacy quoting strategy, and the create statement, when present, is placed before the
 * insert.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.statement.CreateDatabaseChangeLogHistoryTableStatement;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.DatabaseUtils;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;

import org.apache.commons.lang3.StringUtils;

public class InsertDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<InsertDatabaseChangeLogHistoryStatement> {

    /**
     * Always reports no errors, so every statement of this type passes validation.
     */
    @Override
    public ValidationErrors validate(InsertDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(InsertDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        List<SqlStatement> statements = new ArrayList<>();

        // The table check and the flag update happen before the entry is built, so the create
        // statement is always the first one in the list.
        if (shouldCheckTable(statement, database)) {
            List<SqlStatement> createHistoryTableStatement = createHistoryTableIfNotExists(database, statement.isLoggingExecutor());
            if (createHistoryTableStatement != null && !createHistoryTableStatement.isEmpty()) {
                statements.addAll(createHistoryTableStatement);
            }
            // Set whether or not a table was created, marking that the check has run for this
            // statement.
            statement.getDidCreateTable().set(true);
        }

        // The entry comes from the service matching this database, built from the change set,
        // outcome and command scope held on the statement.
        final DatabaseChangeLogHistoryEntry entry = Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class)
                .getService(database).buildEntry(statement.getChangeSet(), statement.getOutcome(), statement.getCommandScope(), database);

        InsertStatement insertStatement = new InsertStatement(database.getLiquibaseCatalogName(),
                database.getLiquibaseSchemaName(), DatabaseChangelogHistoryConfiguration.getTableName(database))
                .addColumnValue(DatabaseChangeLogHistoryColumns.ID.getColumnName(), entry.getId())
                .addColumnValue(DatabaseChangeLogHistoryColumns.AUTHOR.getColumnName(), entry.getAuthor())
                .addColumnValue(DatabaseChangeLogHistoryColumns.FILENAME.getColumnName(), entry.getFilename())
                .addColumnValue(DatabaseChangeLogHistoryColumns.COMMAND.getColumnName(), entry.getCommand())
                .addColumnValue(DatabaseChangeLogHistoryColumns.INTERNAL_COMMAND.getColumnName(), entry.getInternalCommand())
                .addColumnValue(DatabaseChangeLogHistoryColumns.ARGUMENTS.getColumnName(), entry.getArguments())
                .addColumnValue(DatabaseChangeLogHistoryColumns.OUTCOME.getColumnName(), entry.getOutcome())
                .addColumnValue(DatabaseChangeLogHistoryColumns.START.getColumnName(), entry.getStart())
                .addColumnValue(DatabaseChangeLogHistoryColumns.END.getColumnName(), entry.getEnd())
                .addColumnValue(DatabaseChangeLogHistoryColumns.CONTEXTS.getColumnName(), entry.getContexts())
                .addColumnValue(DatabaseChangeLogHistoryColumns.LABELS.getColumnName(), entry.getLabels())
                .addColumnValue(DatabaseChangeLogHistoryColumns.MD5SUM.getColumnName(), entry.getMd5Sum())
                .addColumnValue(DatabaseChangeLogHistoryColumns.DESCRIPTION.getColumnName(), entry.getDescription())
                .addColumnValue(DatabaseChangeLogHistoryColumns.COMMENTS.getColumnName(), entry.getComments())
                .addColumnValue(DatabaseChangeLogHistoryColumns.DEPLOYMENT_ID.getColumnName(), entry.getDeploymentId())
                .addColumnValue(DatabaseChangeLogHistoryColumns.EXECUTEDSQL.getColumnName(), getExecutedSql(entry))
                .addColumnValue(DatabaseChangeLogHistoryColumns.LIQUIBASEVERSION.getColumnName(), entry.getLiquibaseVersion())
                .addColumnValue(DatabaseChangeLogHistoryColumns.HOSTNAME.getColumnName(), entry.getHostname())
                .addColumnValue(DatabaseChangeLogHistoryColumns.SYSTEMUSER.getColumnName(), entry.getSystemUser())
                .addColumnValue(DatabaseChangeLogHistoryColumns.INTERFACE.getColumnName(), entry.getIinterface())
                .addColumnValue(DatabaseChangeLogHistoryColumns.EXTENSIONS.getColumnName(), entry.getExtensions());
        // TAG is the one column added only when it has a value, so a null tag is left out of the
        // insert rather than written as an explicit null.
        if (entry.getTag() != null) {
            insertStatement.addColumnValue(DatabaseChangeLogHistoryColumns.TAG.getColumnName(), entry.getTag());
        }

        statements.add(insertStatement);

        // Generate the SQL with the legacy object quoting strategy
        try (TempObjectQuotingStrategy tempObjectQuotingStrategy = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
            return SqlGeneratorFactory.getInstance().generateSql(statements.toArray(SqlStatement.EMPTY_SQL_STATEMENT), database);
        }
    }

    /**
     * Protected hook for the EXECUTEDSQL value; subclasses can override it to change what is
     * stored without rewriting generateSql.
     */
    protected Object getExecutedSql(final DatabaseChangeLogHistoryEntry entry) {
        return entry.getExecutedSql();
    }

    /**
     * Returns false only when the check has already run and the executor is a logging one. A real
     * executor queries the table's existence every time, while a logging one emits the create
     * statement at most once.
     */
    private boolean shouldCheckTable(InsertDatabaseChangeLogHistoryStatement statement, Database database) {
        if (!statement.getDidCreateTable().get()) {
            return true;
        }

        if (!statement.isLoggingExecutor()) {
            return true;
        }

        return false;
    }

    /**
     * Returns a one-element list with the create statement when the history table is absent,
     * otherwise an empty list; a failure while checking is rethrown unchecked.
     */
    private List<SqlStatement> createHistoryTableIfNotExists(Database database, boolean loggingExecutor) {
        try {
            if (!Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database).historyTableExists(database)) {

                CreateDatabaseChangeLogHistoryTableStatement createTableStatement = new CreateDatabaseChangeLogHistoryTableStatement();

                String tableName = DatabaseChangelogHistoryConfiguration.getTableName(database);
                String catalog = database.getLiquibaseCatalogName();
                String schema = database.getLiquibaseSchemaName();

                // Messages are written only for a real executor, so a logging run that just prints
                // SQL shows no claim that a table was created.
                if (!loggingExecutor) {
                    Scope.getCurrentScope().getLog(this.getClass()).info(
                            "Creating database history table with name: " +
                            database.escapeTableName(
                                    catalog,
                                    schema,
                                    tableName
                            ));

                    String catalogAndSchema = DatabaseUtils.buildCatalogAndSchemaString(catalog, schema);
                    String inMessage = "";
                    // When neither catalog nor schema yields text, the location suffix is dropped
                    // from the message.
                    if (!StringUtils.isEmpty(catalogAndSchema)) {
                        inMessage = " in '" + catalogAndSchema + "'";
                    }

                    Scope.getCurrentScope().getUI().sendMessage("INFO: A new table '" + tableName + "' was created" + inMessage + " to track database changing Liquibase operations. The Pro property 'liquibase.dbclhistory.enabled=true' was configured on the CLI, or as Environment Variable or defaults file property, etc. To pause collecting history, set to 'false'. Learn more at https://docs.liquibase.com/DATABASECHANGELOGHISTORY");
                }

                return Collections.singletonList(createTableStatement);
            }
        } catch (LiquibaseException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        return Collections.emptyList();
    }
}
