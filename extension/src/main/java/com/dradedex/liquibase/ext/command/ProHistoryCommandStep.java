/*
 * Overrides the history command so that, when any filter criterion is given, it prints only the
 * deployed changesets that match, and otherwise defers to the parent. A static block registers a
 * count argument and one comma-separated filter argument per history column, keeping the filter
 * ones in an ordered map. run builds a HistoryFilter from those values. If it has no criteria, the
 * parent runs unchanged; if it has any, the Pro license is checked first. The filtered path reads
 * the ran changesets, filters them, and passes each survivor to the parent's private
 * report-printer helper through reflection. It then prints the report and publishes the deployment
 * history as a command result and as an MDC entry.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.RanChangeSet;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.HistoryCommandStep;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.customobjects.History;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@CommandOverride(override = HistoryCommandStep.class)
public class ProHistoryCommandStep extends HistoryCommandStep {

    /**
     * Read by buildFilter and passed into HistoryFilter; when the filter reports a count,
     * runFiltered reverses the list before and after filtering.
     */
    public static final CommandArgumentDefinition<Integer> COUNT_ARG;

    // Filter argument definitions
    public static final CommandArgumentDefinition<String> FILTER_ID_ARG;
    public static final CommandArgumentDefinition<String> FILTER_AUTHOR_ARG;
    public static final CommandArgumentDefinition<String> FILTER_FILENAME_ARG;
    public static final CommandArgumentDefinition<String> FILTER_DATE_EXECUTED_ARG;
    public static final CommandArgumentDefinition<String> FILTER_ORDER_EXECUTED_ARG;
    public static final CommandArgumentDefinition<String> FILTER_EXEC_TYPE_ARG;
    public static final CommandArgumentDefinition<String> FILTER_MD5SUM_ARG;
    public static final CommandArgumentDefinition<String> FILTER_DESCRIPTION_ARG;
    public static final CommandArgumentDefinition<String> FILTER_COMMENTS_ARG;
    public static final CommandArgumentDefinition<String> FILTER_TAG_ARG;
    public static final CommandArgumentDefinition<String> FILTER_LIQUIBASE_ARG;
    public static final CommandArgumentDefinition<String> FILTER_CONTEXTS_ARG;
    public static final CommandArgumentDefinition<String> FILTER_LABELS_ARG;
    public static final CommandArgumentDefinition<String> FILTER_DEPLOYMENT_ID_ARG;

    // Ordered map for registering all filter arguments (used by buildFilter)
    static final Map<String, CommandArgumentDefinition<String>> FILTER_ARGS = new LinkedHashMap<>();

    static {
        // Built on the parent's COMMAND_NAME, so every argument below attaches to the history
        // command itself rather than to a new command.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        COUNT_ARG = builder.argument("count", Integer.class).description(ProStringUtil.markWithPro("Limit the number of rows returned")).build();

        // Register filter arguments; each one is also added to the FILTER_ARGS map
        FILTER_ID_ARG = registerFilter(builder, "id", "ID");
        // The order of these calls sets the iteration order of FILTER_ARGS, which buildFilter
        // copies into the map handed to HistoryFilter.
        FILTER_AUTHOR_ARG = registerFilter(builder, "author", "AUTHOR");
        FILTER_FILENAME_ARG = registerFilter(builder, "filename", "FILENAME");
        FILTER_DATE_EXECUTED_ARG = registerFilter(builder, "dateExecuted", "DATEEXECUTED");
        FILTER_ORDER_EXECUTED_ARG = registerFilter(builder, "orderExecuted", "ORDEREXECUTED");
        FILTER_EXEC_TYPE_ARG = registerFilter(builder, "execType", "EXECTYPE");
        FILTER_MD5SUM_ARG = registerFilter(builder, "md5sum", "MD5SUM");
        FILTER_DESCRIPTION_ARG = registerFilter(builder, "description", "DESCRIPTION");
        FILTER_COMMENTS_ARG = registerFilter(builder, "comments", "COMMENTS");
        FILTER_TAG_ARG = registerFilter(builder, "tag", "TAG");
        FILTER_LIQUIBASE_ARG = registerFilter(builder, "liquibase", "LIQUIBASE");
        FILTER_CONTEXTS_ARG = registerFilter(builder, "contexts", "CONTEXTS");
        FILTER_LABELS_ARG = registerFilter(builder, "labels", "LABELS");
        // The column name only shapes the description text; the argument name is the map key, so a
        // value given for deploymentId is stored under "deploymentId".
        FILTER_DEPLOYMENT_ID_ARG = registerFilter(builder, "deploymentId", "DEPLOYMENT_ID");
    }

    /**
     * FILTER_ARGS is declared textually above the static block, so its initializer has already run
     * when this is first called; moving that declaration below the block would leave the map null
     * here.
     */
    private static CommandArgumentDefinition<String> registerFilter(CommandBuilder builder, String argName, String columnName) {
        CommandArgumentDefinition<String> arg = builder.argument(argName, String.class)
                .description(ProStringUtil.markWithPro("Filter by " + columnName + " column (comma-separated values)"))
                .build();
        // Registering the same argName twice would replace the earlier map entry, so only the
        // later definition would be consulted by buildFilter.
        FILTER_ARGS.put(argName, arg);
        return arg;
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("List all deployed changesets and their deployment ID");
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        HistoryFilter filter = buildFilter(commandScope);

        // With no criteria, the parent's unfiltered listing runs, and no license check is made.
        if (!filter.hasAnyCriteria()) {
            super.run(resultsBuilder);
            return;
        }

        // Throws when no valid Pro license is present, so filtering never starts without one.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        runFiltered(resultsBuilder, filter);
    }

    private void runFiltered(CommandResultsBuilder resultsBuilder, HistoryFilter filter) throws Exception {
        // Closing this writer at the end of the block also closes the results builder's output
        // stream it wraps.
        try (PrintWriter output = new PrintWriter(resultsBuilder.getOutputStream())) {
            CommandScope commandScope = resultsBuilder.getCommandScope();

            Database database = (Database) commandScope.getDependency(Database.class);
            ChangeLogHistoryService historyService = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);

            // The history service has already been obtained, but nothing is printed before this
            // check, so a missing connection fails with no partial output.
            if (database.getConnection() == null) {
                throw new LiquibaseException("Database connection is not available");
            }
            String headerMsg = "Liquibase History for " + database.getConnection().getVisibleUrl();
            output.println(headerMsg);
            output.println("");

            List<RanChangeSet> ranChangeSets = historyService.getRanChangeSets();
            List<RanChangeSet> inputList = ranChangeSets;
            // The service's list is copied before reversing so that the list it returned is not
            // reordered in place.
            if (filter.hasCount()) {
                inputList = new ArrayList<>(ranChangeSets);
                Collections.reverse(inputList);
            }

            List<RanChangeSet> filtered = HistoryFilterUtil.applyFilters(
                    inputList, filter, HistoryFilterUtil::dbclFieldExtractor);

            // Restores the original order of the survivors for printing and for the MDC list.
            if (filter.hasCount()) {
                Collections.reverse(filtered);
            }

            DeploymentHistory deploymentHistory = new DeploymentHistory();
            List<History.Changeset> mdcChangesets = new ArrayList<>(filtered.size());

            // These are the parent's show-tags and tag-filter arguments; they are applied after
            // HistoryFilter, so both narrow the same rows.
            boolean onlyTags = BooleanUtils.isTrue(commandScope.getArgumentValue(SHOW_TAGS_ARG));
            // For example, " v1, v2 " becomes ["v1", "v2"]. Any changeset whose tag is null is
            // then skipped, because the split list never contains null.
            List<String> filterTag = commandScope.getArgumentValue(TAG_FILTER_ARG) != null
                    ? Arrays.stream(commandScope.getArgumentValue(TAG_FILTER_ARG).trim().split(",")).map(String::trim).collect(Collectors.toList())
                    : null;

            // Holds the parent's report printer as an untyped Object. It stays null when no
            // changeset passes every check, and that null selects the message below.
            Object deployment = null;
            for (RanChangeSet ranChangeSet : filtered) {
                if (onlyTags && StringUtils.isBlank(ranChangeSet.getTag())) {
                    continue;
                }
                if (filterTag != null && !filterTag.contains(ranChangeSet.getTag())) {
                    continue;
                }
                // Each call gets back the printer to use next, and it is fed in again on the
                // following iteration; the calls also fill deploymentHistory.
                deployment = getOrUpdateReportPrinter(ranChangeSet, deployment, output, commandScope, deploymentHistory);
                mdcChangesets.add(new History.Changeset(ranChangeSet));
            }

            // Precedence when nothing was printed: the show-tags message first, then the
            // tag-filter message, then the generic one.
            if (deployment == null) {
                if (onlyTags) {
                    output.println("No tagged changesets deployed");
                } else if (filterTag != null) {
                    output.println("No changesets with tag(s) " + filterTag + " deployed");
                } else {
                    output.println("No matching changesets found");
                }
            } else {
                // The printer's type is only known reflectively, so printReport is looked up by
                // name with a PrintWriter parameter.
                deployment.getClass().getMethod("printReport", PrintWriter.class).invoke(deployment, output);
            }

            String databaseUrl = (database.getConnection() != null) ? database.getConnection().getURL() : "unknown";

            // The history MDC value is attached only for this log call and is released when the
            // try block closes.
            try (MdcObject history = Scope.getCurrentScope().addMdcValue("history", new History(databaseUrl, mdcChangesets.size(), mdcChangesets))) {
                Scope.getCurrentScope().getLog(getClass()).fine(headerMsg);
            }

            // deploymentHistory was filled by the helper calls in the loop, so an empty result
            // means no row was printed.
            resultsBuilder.addResult(DEPLOYMENTS_RESULT, deploymentHistory);
            output.flush();
        }
    }

    // 4.33.0 keeps the report printer and this method private to HistoryCommandStep
    private static Object getOrUpdateReportPrinter(RanChangeSet ranChangeSet, Object printer, PrintWriter output,
            CommandScope commandScope, DeploymentHistory deploymentHistory) throws Exception {
        // The private static helper is found by exact parameter types, and the nested
        // ReportPrinter class is loaded by its binary name. Because the method is static, it is
        // invoked with a null receiver. The lookup is repeated for every changeset.
        Method method = HistoryCommandStep.class.getDeclaredMethod("getOrUpdateReportPrinter", RanChangeSet.class,
                Class.forName(HistoryCommandStep.class.getName() + "$ReportPrinter"), PrintWriter.class, CommandScope.class, DeploymentHistory.class);
        method.setAccessible(true);
        return method.invoke(null, ranChangeSet, printer, output, commandScope, deploymentHistory);
    }

    /**
     * Null or blank argument values are skipped, and so is any value that parses to an empty list.
     * For example, a value of "a, b" given for author yields the entry author -> parsed list.
     * Count may be null.
     */
    private HistoryFilter buildFilter(CommandScope commandScope) {
        Map<String, List<String>> filters = new LinkedHashMap<>();

        for (Map.Entry<String, CommandArgumentDefinition<String>> entry : FILTER_ARGS.entrySet()) {
            String rawValue = commandScope.getArgumentValue(entry.getValue());
            if (rawValue != null && !rawValue.trim().isEmpty()) {
                List<String> values = HistoryFilterUtil.parseFilterValues(rawValue);
                if (!values.isEmpty()) {
                    filters.put(entry.getKey(), values);
                }
            }
        }

        Integer count = commandScope.getArgumentValue(COUNT_ARG);
        return new HistoryFilter(filters, count);
    }
}
