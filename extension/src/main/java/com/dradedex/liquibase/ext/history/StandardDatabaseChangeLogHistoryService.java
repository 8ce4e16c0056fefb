/*
 * Records and reads rows of the changelog history table. insertHistoryEntry hands an insert
 * statement to the scope's "jdbc" executor. buildEntry assembles an entry from the change set,
 * command scope, logging MDC and scope attributes, and falls back to scope values where no change
 * set is given. getHistoryEntries runs select statements and maps the returned rows into entries.
 * historyTableExists looks for the table through a snapshot. The library list used for the
 * extensions column is computed through a static cache shared by every instance.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.reports.ReportUtils;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.integration.IntegrationDetails;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sqlgenerator.core.MarkChangeSetRanGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.Cache;
import liquibase.util.NetUtil;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;
import liquibase.util.VersionUtils;

import org.apache.commons.lang3.SystemProperties;

public class StandardDatabaseChangeLogHistoryService implements DatabaseChangeLogHistoryService {

    /**
     * Builds a comma-separated list of the libraries found relative to the Liquibase home and the
     * current working directory; any exception it throws reaches getExtensions, which handles it.
     */
    private static final Cache<String> extensionsCache = new Cache<>(() -> {
        Path workingDirectory = Paths.get(".").toAbsolutePath();
        Path liquibaseHome = VersionUtils.getLiquibaseHomePath(workingDirectory);
        Map<String, VersionUtils.LibraryInfo> jarVersions = VersionUtils.getLibraryInfoMap();

        return StringUtil.join(
            VersionUtils.listLibraries(jarVersions, liquibaseHome, workingDirectory, null),
            ", "
        );
    });

    @Override
    public int getPriority(Database database) {
        // A fixed priority of 1, whatever the database.
        return 1;
    }

    @Override
    public void insertHistoryEntry(final ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean createdTable) throws DatabaseException {
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // The last argument tells the statement whether the executor is a LoggingExecutor, so it
        // can tell when its SQL is written out rather than run against the database.
        final InsertDatabaseChangeLogHistoryStatement insertStatement = new InsertDatabaseChangeLogHistoryStatement(changeSet, outcome, commandScope, createdTable, (executor instanceof LoggingExecutor));
        executor.execute(insertStatement);
    }

    @Override
    public boolean historyTableExists(Database database) throws DatabaseException {
        boolean tableExists;
        // The lookup runs under LEGACY quoting, and the finally block restores the caller's
        // strategy even when the snapshot throws.
        ObjectQuotingStrategy currentStrategy = database.getObjectQuotingStrategy();
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
        try {
            Table liquibaseTable = (Table) new Table().setName(DatabaseChangelogHistoryConfiguration.getTableName(database)).setSchema(new Schema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName()));
            // The snapshot is limited to Table and Column types in the Liquibase catalog and
            // schema; a non-null result means the table was found.
            tableExists = SnapshotGeneratorFactory.getInstance().createSnapshot(liquibaseTable, database, new SnapshotControl(database, false, Table.class, Column.class)) != null;
        } catch (InvalidExampleException e) {
            // The checked InvalidExampleException is rethrown unchecked, so callers only see
            // DatabaseException or runtime failures.
            throw new UnexpectedLiquibaseException(e);
        } finally {
            database.setObjectQuotingStrategy(currentStrategy);
        }
        return tableExists;
    }

    @Override
    public DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database) {
        String iinterface = getInterfaceName();
        String command = getFromMdc("liquibaseCommandName");
        String internalCommand = getFromMdc("liquibaseInternalCommand");
        // The tag comes from the change set first; the scope's "tag" attribute is used only when
        // that gives null.
        String tag = MarkChangeSetRanGenerator.getTagFromChangeset(changeSet);
        if (tag == null) { // fall back to the tag in scope
            tag = Scope.getCurrentScope().get("tag", String.class);
        }
        String args = getArgs();
        String extensions = getExtensions();
        // Without a change set, or when it has no deployment id, the id of the current scope's
        // deployment is used.
        String deploymentId = ObjectUtil.defaultIfNull(changeSet, null, (cs)->cs.getDeploymentId());
        if (deploymentId == null) {
            deploymentId = Scope.getCurrentScope().getDeploymentId();
        }

        Object sql = null;
        // SQL is captured only when CAPTURE_SQL is on; with a change set it is the change set's
        // generated SQL joined by ", ", and with no "completeSql" reference in scope it stays
        // null.
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_SQL.getCurrentValue()) {
            // without a change set, use the complete SQL stored in the scope
            sql = ObjectUtil.defaultIfNull(changeSet,
                    ObjectUtil.defaultIfNull(
                            Scope.getCurrentScope().get("completeSql", AtomicReference.class),
                            null, (v)->v.get()),
                    cs -> StringUtil.join(cs.getGeneratedSql(), ", "));
        }

        DatabaseChangeLogHistoryEntry entry = getNewHistoryObject();

        // Every column taken from the change set is null when the change set is null, as with a
        // command-level entry.
        entry.setId(ObjectUtil.defaultIfNull(changeSet, null, (cs)->cs.getId()));
        entry.setAuthor(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getAuthor));
        entry.setFilename(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getFilePath));
        entry.setCommand(command);
        entry.setInternalCommand(internalCommand);
        // Arguments, description and comments are each cut to at most 255 characters by limitSize.
        entry.setArguments(StringUtil.limitSize(args,255));
        entry.setOutcome(outcome);

        // Start time comes from the change set; without one, from the command scope; null when
        // both are absent.
        entry.setStart(ObjectUtil.defaultIfNull(changeSet, ObjectUtil.defaultIfNull(commandScope, null,
                CommandScope::getOperationStartTime),ChangeSet::getOperationStartTime));
        // End time falls back to the current time when there is no change set.
        entry.setEnd(ObjectUtil.defaultIfNull(changeSet, new Date(), ChangeSet::getOperationStopTime));

        entry.setTag(tag);
        entry.setContexts(getContextsColumn(changeSet));
        entry.setLabels(getLabelsColumn(changeSet));
        // The checksum is computed with the latest checksum version, not the one the change set
        // may have been stored with.
        entry.setMd5Sum(ObjectUtil.defaultIfNull(changeSet, null, cs -> cs.generateCheckSum(ChecksumVersion.latest()).toString()));
        entry.setDescription(ObjectUtil.defaultIfNull(changeSet, null, (cs)-> StringUtil.limitSize(cs.getDescription(),255)));
        entry.setComments(ObjectUtil.defaultIfNull(changeSet, null, cs -> StringUtil.limitSize(cs.getComments(),255)));
        entry.setDeploymentId(deploymentId);
        // Whatever object was captured is stored as its String.valueOf text.
        entry.setExecutedSql(sql == null ? null : String.valueOf(sql));

        entry.setLiquibaseVersion(MarkChangeSetRanGenerator.getLiquibaseBuildVersion());
        entry.setHostname(NetUtil.getLocalHostName());
        entry.setSystemUser(SystemProperties.getUserName());
        entry.setIinterface(iinterface);

        entry.setExtensions(extensions);

        return entry;
    }

    @Override
    public DatabaseChangeLogHistoryEntry getNewHistoryObject() {
        return new DatabaseChangeLogHistoryEntry();
    }

    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, final boolean verbose) throws DatabaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        SelectFromDatabaseChangeLogHistoryStatement selectStatement = new SelectFromDatabaseChangeLogHistoryStatement(verbose);
        List<Map<String, ?>> rows = executor.queryForList(selectStatement);
        return DatabaseChangeLogHistoryColumns.fromResultSet(rows, verbose);
    }

    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, final boolean verbose, HistoryFilter filter) throws DatabaseException {
        if (filter == null || !filter.hasAnyCriteria()) {
            // With no criteria this is the same unfiltered query as the two-argument overload.
            return getHistoryEntries(database, verbose);
        }

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        // Unlike the interface default, which filters in memory, the filters go into the SQL and
        // the count becomes a row limit; either part is null when the filter lacks it.
        Map<String, List<String>> sqlFilters = filter.hasFilters() ? filter.getFilters() : null;
        Integer limit = filter.hasCount() ? filter.getCount() : null;

        SelectFromDatabaseChangeLogHistoryStatement selectStatement =
            new SelectFromDatabaseChangeLogHistoryStatement(verbose, sqlFilters, limit);

        List<Map<String, ?>> rows = executor.queryForList(selectStatement);
        return DatabaseChangeLogHistoryColumns.fromResultSet(rows, verbose);
    }

    private static String getArgs() {
        String[] cliArgs = Scope.getCurrentScope().get("commandArguments", String[].class);

        // An empty map is the default, so a run outside Maven keeps the command-line arguments.
        Map<String, String> mavenConfigurationProperties = Scope.getCurrentScope().get(Scope.Attr.mavenConfigurationProperties.name(), new HashMap<>());

        /*
          When running liquibase using the maven plugin, command line arguments are mapped as configuration properties
          therefore, we need to convert the key=value back to the value that was typed on the command line.
        */
        if (!mavenConfigurationProperties.isEmpty()) {
            // Each Maven property becomes "key=value", for example url=jdbc:h2:mem:db, and the set
            // fully replaces any command-line arguments.
            cliArgs = mavenConfigurationProperties.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.toList()).toArray(new String[0]);
        }

        return ReportUtils.getDisplayArgs(cliArgs);
    }

    private static String getInterfaceName() {
        IntegrationDetails integrationDetails = Scope.getCurrentScope().get(Scope.Attr.integrationDetails, IntegrationDetails.class);
        String interfaceName = null;
        // Returns null when the scope holds no integration details.
        if (integrationDetails != null) {
            interfaceName = integrationDetails.getName();
        }
        return interfaceName;
    }

    private static String getFromMdc(String key) {
        Map<String, Object> mdc = Scope.getCurrentScope().getMdcManager().getAll();
        String commandName = null;
        if (mdc != null) {
            // String.valueOf turns a key missing from the MDC into the text "null"; only a null
            // MDC map gives a real null.
            commandName = String.valueOf(mdc.get(key));
        }
        return commandName;
    }

    private String getExtensions() {
        String extensions = null;

        // Extensions are captured only when CAPTURE_EXTENSIONS is on; otherwise the column is
        // null.
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_EXTENSIONS.getCurrentValue()) {
            try {
                extensions = extensionsCache.get();
            } catch (Exception e) {
                // A failure stores this placeholder text and logs a warning instead of stopping
                // the history insert.
                extensions = "Failed to determine list of extensions.";

                Scope.getCurrentScope().getLog(getClass()).warning("Failed to determine list of extensions for insertion into history table. Continuing.", e);

            }
        }
        return extensions;
    }

    private String getContextsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            // Contexts come from the change set's full context; with no change set the column is
            // null.
            return changeSet.buildFullContext();
        } else {
            return null;
        }
    }

    private String getLabelsColumn(ChangeSet changeSet) {
        // Labels come from the change set's full labels; with no change set the column is null.
        if (changeSet != null) {
            return changeSet.buildFullLabels();
        } else {
            return null;
        }
    }
}
