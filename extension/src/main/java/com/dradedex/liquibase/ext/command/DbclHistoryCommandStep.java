/*
 * Defines a command, known as dbclHistory and as a hidden alias, that prints the rows of the
 * changelog history table as JSON. A static block registers verbose, format and count arguments
 * plus one string filter argument per history column. run checks the licence, then whether the
 * history feature is enabled, then whether the table exists, and otherwise warns and returns
 * without output. When all three pass, it builds a HistoryFilter, loads entries through the
 * per-database history service and dumps them with a SnakeYAML instance set up to emit JSON-like
 * flow text. That text is then cleaned up, minified when the format is JSON, and written to the
 * results output stream.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;
import com.dradedex.liquibase.ext.util.ProSnakeYamlUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcObject;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.serializer.core.yaml.YamlSerializer;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

public class DbclHistoryCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = { "dbclHistory" };
    public static final String[] ALIAS_COMMAND_NAME = { "databaseChangelogHistory" };

    public static final CommandArgumentDefinition<Boolean> VERBOSE_ARG;
    public static final CommandArgumentDefinition<Format> FORMAT_ARG;
    public static final CommandArgumentDefinition<Integer> COUNT_ARG;

    /**
     * One string argument per history column, in the enum's declaration order; the LinkedHashMap
     * keeps that order, so buildFilter adds filters in the same order.
     */
    static final Map<DatabaseChangeLogHistoryColumns, CommandArgumentDefinition<String>> FILTER_ARGS;

    static {
        // A single builder registers every argument under both the primary name and the alias.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME, ALIAS_COMMAND_NAME);

        VERBOSE_ARG = builder.argument("verbose", Boolean.class)
            .description("Set to 'true' to output all data from '"
                + DatabaseChangeLogHistoryColumns.EXECUTEDSQL.getColumnName() + "' and '"
                + DatabaseChangeLogHistoryColumns.EXTENSIONS.getColumnName() + "' columns")
            .defaultValue(false).build();
        // The default is JSON, which run minifies; JSON_PRETTY leaves the dumped text as it is.
        FORMAT_ARG = builder.argument("format", Format.class)
            .description("Sets the output method to '" + Format.JSON + "' or '" + Format.JSON_PRETTY + "'")
            .defaultValue(Format.JSON).build();
        // Has no default, so the value can be null; buildFilter passes it to HistoryFilter
        // unchanged.
        COUNT_ARG = builder.argument("count", Integer.class)
            .description(ProStringUtil.markWithPro("Limit the number of rows returned")).build();

        FILTER_ARGS = new LinkedHashMap<>();
        for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
            CommandArgumentDefinition<String> arg =
                    builder.argument(column.getFilterArgName(), String.class)
                    .description(ProStringUtil.markWithPro("Filter by " + column.getColumnName() + " column (comma-separated values)"))
                    .build();
            FILTER_ARGS.put(column, arg);
        }
    }

    private enum Format {
        JSON, JSON_PRETTY
    }

    private static final JsonMinifyUtil minify = new JsonMinifyUtil();

    /**
     * Flow style with double-quoted scalars makes SnakeYAML emit JSON-like text; split lines off
     * and unlimited width keep long values such as executed SQL from being wrapped across lines.
     */
    private Yaml setupSnakeYaml(Class<? extends DatabaseChangeLogHistoryEntry> entryClass) {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setPrettyFlow(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
        dumperOptions.setWidth(Integer.MAX_VALUE);

        YamlSerializer.LiquibaseRepresenter liquibaseRepresenter = new YamlSerializer.LiquibaseRepresenter(dumperOptions);

        SafeConstructor constructor = new SafeConstructor(YamlParser.createLoaderOptions());
        //
        // Add class tag to the class we are outputting
        //
        liquibaseRepresenter.addClassTag(entryClass, Tag.MAP);
        // SafeConstructor is used together with Liquibase's representer and resolver; only dump is
        // called on the result.
        return new Yaml(constructor, liquibaseRepresenter,
                dumperOptions, new YamlSerializer.LiquibaseResolver());
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME, ALIAS_COMMAND_NAME };
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // The description is set on both the primary and the alias definitions.
        commandDefinition.setShortDescription(
            ProStringUtil.markWithPro(
        		"List all rows from the Liquibase Secure 'DATABASECHANGELOGHISTORY' tracking table."));
        /*
         * This is to get the alias command description to not show up in help.
         */
        if (commandDefinition.is(ALIAS_COMMAND_NAME)) {
            commandDefinition.setHidden(true);
        }
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // The Database must be supplied by an earlier step in the pipeline.
        return Collections.singletonList(Database.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {

        CommandScope commandScope = resultsBuilder.getCommandScope();
        // The licence check runs first and throws before any configuration or database access
        // happens.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        if (!DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: The DATABASECHANGELOGHISTORY feature is not currently "
                + "enabled. Please set your Secure License key, and set '--dbclhistory-enabled=true'"
                + " on CLI or via Environment variable, etc. Then"
                + " try 'liquibase dbcl-history' command again.");
            // Returns without writing anything to the output stream, so the caller gets empty
            // output rather than an error.
            return;
        }
        Database database = (Database) commandScope.getDependency(Database.class);
        Boolean verbose = commandScope.getArgumentValue(DbclHistoryCommandStep.VERBOSE_ARG);
        Format format = commandScope.getArgumentValue(DbclHistoryCommandStep.FORMAT_ARG);

        // The service is chosen per database through the factory singleton held by the current
        // scope.
        DatabaseChangeLogHistoryService dbchs = Scope.getCurrentScope()
                .getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database);
        if (!dbchs.historyTableExists(database)) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: The " +
                DatabaseChangelogHistoryConfiguration.getTableName(database) + " table does"
                + " not currently exist. Please set your Secure License key, and set '--dbclhistory-enabled=true'"
                + " on CLI or via Environment variable, etc and then run an update or rollback command. Then"
                + " try 'liquibase dbcl-history' command again.");
            return;
        }
        //
        // Build optional filter from command arguments
        //
        HistoryFilter filter = buildFilter(commandScope);
        // Filtering and the count limit are handed to the service; verbose decides whether the
        // executed SQL and extension columns are loaded in full, as the argument's description
        // says.
        List<DatabaseChangeLogHistoryEntry> list = dbchs.getHistoryEntries(database, verbose, filter);
        // The MDC entry holds the loaded list only while the info line is logged, and
        // try-with-resources removes it afterwards.
        try (MdcObject mdcDbclHistory =
                 Scope.getCurrentScope().getMdcManager().put("dbclHistory", list)) {
            Scope.getCurrentScope().getLog(this.getClass())
                .info("Loaded " + list.size() + " database changelog history entries.");
        }

        // The class of a fresh history object is used, so the map tag is registered for the
        // concrete entry type the service returns.
        Yaml snakeYaml = setupSnakeYaml(dbchs.getNewHistoryObject().getClass());

        String dump = snakeYaml.dump(list);
        // The tags that SnakeYAML writes for typed objects are stripped here, leaving plain JSON
        // objects.
        dump = ProSnakeYamlUtil.removeClassTypeMarksFromSerializedJson(dump);

        // restore the "interface" key name
        dump = dump.replaceAll("\"iinterface\":", "\"interface\":");
        // minify if needed
        if (Format.JSON.equals(format)) {
            // Minification is applied only for JSON, so JSON_PRETTY keeps the multi-line flow
            // layout.
            dump = minify.minify(dump);
        }
        dump += System.lineSeparator();
        // getBytes uses the platform default charset.
        resultsBuilder.getOutputStream().write(dump.getBytes());
    }

    /**
     * Builds a map from column name to the parsed values, skipping arguments that are null or only
     * whitespace and any that parse to an empty list; with no filter arguments the map is empty
     * and only the count, possibly null, applies.
     */
    private HistoryFilter buildFilter(CommandScope commandScope) {
        Map<String, List<String>> filters = new LinkedHashMap<>();
        for (Map.Entry<DatabaseChangeLogHistoryColumns, CommandArgumentDefinition<String>> entry : FILTER_ARGS.entrySet()) {
            String rawValue = commandScope.getArgumentValue(entry.getValue());
            if (rawValue != null && !rawValue.trim().isEmpty()) {
                List<String> values = HistoryFilterUtil.parseFilterValues(rawValue);
                if (!values.isEmpty()) {
                    filters.put(entry.getKey().getColumnName(), values);
                }
            }
        }
        Integer count = commandScope.getArgumentValue(DbclHistoryCommandStep.COUNT_ARG);
        return new HistoryFilter(filters, count);
    }

}
