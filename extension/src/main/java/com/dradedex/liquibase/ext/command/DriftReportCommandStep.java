/*
 * Hidden command step that runs after diff or diffChangelog and turns their DiffResult into a
 * drift report. run does nothing when the report arguments say to ignore the report; otherwise
 * writeReport names the report and reads the target and reference databases, the diff result and
 * the drift exit code from earlier steps. It counts missing, unexpected and changed objects and,
 * when the total exceeds a configured threshold, skips the detailed per-category JSON and unified
 * SQL diff. The gathered values are packed into ReportInfo, DriftReportDatabaseInfo and DiffInfo,
 * wrapped in DriftReportParameters and rendered by DriftReport. After the report is written, a
 * non-zero drift exit code turns into a failed command; otherwise a status code of 0 is recorded.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportUtils;
import com.dradedex.liquibase.ext.reports.drift.DriftReport;
import com.dradedex.liquibase.ext.reports.drift.DriftReportParameters;
import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;
import com.dradedex.liquibase.ext.reports.drift.TextDriftReport;
import com.dradedex.liquibase.ext.reports.drift.UnifiedDiffUtil;
import com.dradedex.liquibase.ext.reports.drift.parameters.DiffInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.DriftReportDatabaseInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.ReportInfo;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.DiffOutputControlCommandStep;
import liquibase.command.core.helpers.PreCompareCommandStep;
import liquibase.command.core.helpers.ReferenceDbUrlConnectionCommandStep;
import liquibase.command.providers.ReferenceDatabase;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.snapshot.SnapshotControl;
import liquibase.util.LiquibaseUtil;
import liquibase.util.NetUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.SystemProperties;

public class DriftReportCommandStep extends AbstractCommandStep {
    public static String[] COMMAND_NAME = {"driftReport"};

    /**
     * Holds the literal strings with the pattern text substituted in, for example
     * "Diff-report-dd-MMM-yyyy-HHmmss". A report name equal to one of them is treated as the diff
     * default and replaced with a Drift-report name.
     */
    private static final List<String> DEFAULT_REPORT_NAMES = Arrays.asList(
            String.format("Diff-report-%s", "dd-MMM-yyyy-HHmmss"),
            String.format("Diff-changelog-report-%s", "dd-MMM-yyyy-HHmmss"));

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // All six dependencies must be provided by other steps before run is called.
        return Arrays.asList(DiffResult.class, FormattedDiffModel.class, Database.class, ReferenceDatabase.class, ReportCommandArguments.class, DriftDetectionArguments.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // The step is hidden only as its own command; when it is attached to diff or
        // diffChangelog, those definitions are left as they are.
        if (Arrays.equals(commandDefinition.getName(), COMMAND_NAME)) {
            commandDefinition.setHidden(true);
        }
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope scope = resultsBuilder.getCommandScope();
        // The ReportCommandArguments dependency is cast to ReportArguments to reach the ignore
        // flag, the path, the name and the other settings.
        ReportArguments reportArguments = (ReportArguments) scope.getDependency(ReportCommandArguments.class);
        if (reportArguments.ignoreReport()) {
            return;
        }
        writeReport(resultsBuilder, reportArguments);
    }

    /** The report, written once the report arguments let it (behind their licence check). */
    void writeReport(CommandResultsBuilder resultsBuilder, ReportArguments reportArguments) throws Exception {
        CommandScope scope = resultsBuilder.getCommandScope();
        String reportPath = reportArguments.getPath();
        reportArguments.getFormat();
        String reportName = reportArguments.getName();
        // The timestamp is taken once, so the generated name uses a single moment.
        LocalDateTime reportTimeStamp = LocalDateTime.now();
        if(DEFAULT_REPORT_NAMES.contains(reportName)){
            // For example, the default "Diff-report-dd-MMM-yyyy-HHmmss" becomes "Drift-report-"
            // followed by the current time, formatted by the report arguments.
            reportName = String.format("Drift-report-%s", reportArguments.buildReportDateFormat(reportTimeStamp));
        }
        Scope.getCurrentScope().getUI().sendMessage("Generating drift report...");

        final Database targetDatabase = (Database) scope.getDependency(Database.class);
        final Database referenceDatabase = (Database) scope.getDependency(ReferenceDatabase.class);
        // The diff result is read from the results of the diff step by name, not resolved as a
        // dependency, so that step must already have run; hence the high order returned by
        // getOrder.
        final DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());

        //Info gathering for report parameters
        final String host = NetUtil.getLocalHostName();
        final String user = SystemProperties.getUserName();
        final Integer errorExitCode = (Integer) resultsBuilder.getResult("driftExitCode");
        final DriftDetectionArguments driftDetectionArguments = (DriftDetectionArguments) scope.getDependency(DriftDetectionArguments.class);
        // A missing or zero drift exit code means no error is raised after the report is written.
        final boolean reportDriftError = !(errorExitCode == null || errorExitCode == 0);

        // The text report provides the object listings and the has-missing, has-unexpected and
        // has-changed flags passed to DiffInfo.
        final TextDriftReport textReport = new TextDriftReport(diffResult);
        final List<ReportObjectContainer> missingObjects = textReport.getMissing();
        final List<ReportObjectContainer> unexpectedObjects = textReport.getUnexpected();
        final List<ReportObjectContainer> changedObjects = textReport.getChanged();

        // Count diff objects from metadata
        final SnapshotControl refSnapshotControl = diffResult.getReferenceSnapshot().getSnapshotControl();
        // Missing and unexpected objects are counted only when the reference snapshot control
        // includes them, while changed objects are counted without filtering. For example, 3
        // missing objects with 1 excluded, 2 unexpected and 1 changed give a total of 5.
        final int missingCount = (int) diffResult.getMissingObjects().stream()
                .filter(refSnapshotControl::shouldInclude).count();
        final int unexpectedCount = (int) diffResult.getUnexpectedObjects().stream()
                .filter(refSnapshotControl::shouldInclude).count();
        final int changedCount = diffResult.getChangedObjects().size();
        final int totalDiffCount = missingCount + unexpectedCount + changedCount;

        // Check threshold — skip detailed diff generation above it
        final int threshold = ReportConfiguration.DRIFT_MAX_DETAILED_OBJECTS.getCurrentValue();
        // The comparison is strict: with a threshold of 100, a total of 100 still gets detailed
        // output and 101 switches to large-schema mode.
        final boolean largeSchemaMode = totalDiffCount > threshold;

        String missingObjectsJson;
        String unexpectedObjectsJson;
        String changedObjectsJson;
        String unifiedDiff;

        if (largeSchemaMode) {
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                    "Drift report: skipping detailed SQL diff for %d objects (threshold: %d). "
                            + "Summary and object listings are included. Adjust threshold with %s.",
                    totalDiffCount, threshold, ReportConfiguration.DRIFT_MAX_DETAILED_OBJECTS.getKey()));
            // Empty strings stand for "no detail" in the report, the same value
            // serializeDiffCategory returns for an empty category.
            missingObjectsJson = "";
            unexpectedObjectsJson = "";
            changedObjectsJson = "";
            unifiedDiff = "";
        } else {
            // The formatted model is built only below the threshold, so large diffs never pay for
            // it.
            final FormattedDiffModel formattedDiffModel = InternalFormattedDiffCommandStep.buildFormattedDiffModel(diffResult);
            missingObjectsJson = serializeDiffCategory(formattedDiffModel, missingCount,
                    DiffCategory.MISSING);
            unexpectedObjectsJson = serializeDiffCategory(formattedDiffModel, unexpectedCount,
                    DiffCategory.UNEXPECTED);
            changedObjectsJson = serializeDiffCategory(formattedDiffModel, changedCount,
                    DiffCategory.CHANGED);
            // The unified diff is built from the same text report that supplies the listings.
            unifiedDiff = UnifiedDiffUtil.generateUnifiedSqlDiff(textReport);
        }
        //Handle properties
        final String reportNameProperty = reportArguments.isNameSetGlobally()
                ? ReportConfiguration.NAME.getKey() : "liquibase.command.diff.reportName";
        final String reportPathProperty = reportArguments.isPathSetGlobally()
                ? ReportConfiguration.PATH.getKey() : "liquibase.command.diff.reportPath";
        final String reportFormatProperty = reportArguments.isFormatSetGlobally()
                ? ReportConfiguration.FORMAT.getKey() : "liquibase.command.diff.reportFormat";
        final String targetUrl = scope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG);
        final String referenceUrl = scope.getArgumentValue(ReferenceDbUrlConnectionCommandStep.REFERENCE_URL_ARG);
        final String commandArgs = ReportUtils.getDisplayArgs(Scope.getCurrentScope().get("commandArguments", String[].class));
        // driftDetected follows the filtered counts, while the three has-flags passed to DiffInfo
        // follow the text report lists, so the two can differ.
        final boolean driftDetected = totalDiffCount > 0;
        final String liquibaseVersion = LiquibaseUtil.getBuildVersionInfo();
        final String targetPlatformVersion = String.format("%s %s", targetDatabase.getDatabaseProductName(), targetDatabase.getDatabaseProductVersion());
        final String referencePlatformVersion = String.format("%s %s", referenceDatabase.getDatabaseProductName(), referenceDatabase.getDatabaseProductVersion());
        final String schemas = getSchemas(diffResult.getCompareControl());
        // Compared types become simple names; names that map to null are dropped, and the rest are
        // sorted and joined with commas.
        final String types = diffResult.getComparedTypes().stream()
                .map(textReport::getSimpleTypeName)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.joining(", "));
        // Arguments that were not given default to an empty string or to FALSE, so DiffInfo never
        // receives null for these fields.
        final String excludeObjects = Optional.ofNullable(scope.getArgumentValue(PreCompareCommandStep.EXCLUDE_OBJECTS_ARG)).orElse("");
        final String includeObjects = Optional.ofNullable(scope.getArgumentValue(PreCompareCommandStep.INCLUDE_OBJECTS_ARG)).orElse("");
        final Boolean includeSchema = Optional.ofNullable(scope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_SCHEMA_ARG)).orElse(Boolean.FALSE);
        final Boolean includeCatalog = Optional.ofNullable(scope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_CATALOG_ARG)).orElse(Boolean.FALSE);
        final Boolean includeTablespace = Optional.ofNullable(scope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_TABLESPACE_ARG)).orElse(Boolean.FALSE);
        String commandName = getCommandName(scope.getCommand());
        // The last constructor argument is true only when the running command is diffChangelog.
        ReportInfo reportInfo = new ReportInfo(reportName, commandName, user, host, reportPath, commandArgs, reportNameProperty, reportPathProperty,
                reportFormatProperty, liquibaseVersion, Arrays.equals(scope.getCommand().getName(), DiffChangelogCommandStep.COMMAND_NAME));

        DriftReportDatabaseInfo driftReportDatabaseInfo = new DriftReportDatabaseInfo(targetUrl, referenceUrl, targetPlatformVersion, referencePlatformVersion);


        // The arguments are positional and must stay in the order DiffInfo's constructor expects;
        // the counts are passed as strings.
        final DiffInfo diffInfo = new DiffInfo(driftDetected,
                missingObjects.size() != 0,
                unexpectedObjects.size() != 0,
                changedObjects.size() != 0,
                missingObjects,
                unexpectedObjects,
                changedObjects,
                missingObjectsJson,
                unexpectedObjectsJson,
                changedObjectsJson,
                unifiedDiff,
                reportArguments.isSuppressSql(),
                String.valueOf(missingCount),
                String.valueOf(unexpectedCount),
                String.valueOf(changedCount),
                schemas,
                types,
                excludeObjects,
                includeObjects,
                includeSchema,
                includeCatalog,
                includeTablespace,
                largeSchemaMode);

        final DriftReportParameters driftReportParameters = new DriftReportParameters(reportInfo, driftReportDatabaseInfo, diffInfo);

        DriftReport report = new DriftReport(reportName, reportPath, driftReportParameters);
        // The report is generated before the exit code is checked, so it is written even when the
        // command then fails.
        report.generateReport();

        if (reportDriftError) {
            // The message uses unfiltered sizes straight from the diff result, in the order
            // missing, changed, unexpected, so its numbers can differ from the filtered counts in
            // the report.
            String errorMessage = String.format("ERROR: Liquibase detected drift of %d missing, %d changed, and %d unexpected objects between target '%s' and reference '%s'.%n" +
                    "For additional details, inspect the output, set --format=JSON, or learn more at https://docs.liquibase.com/drift-reports.%n" +
                    "Diff command exited with error code %d",
                    diffResult.getMissingObjects().size(),
                    diffResult.getChangedObjects().size(),
                    diffResult.getUnexpectedObjects().size(),
                    targetDatabase.getConnection().getURL(),
                    referenceDatabase.getConnection().getURL(),
                    errorExitCode);
            // The drift exit code becomes the command's exit code.
            throw resultsBuilder.commandFailed(errorMessage, errorExitCode, true);
        }
        resultsBuilder.addResult("statusCode", 0);
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        // Returns 1100 when the inherited order is non-negative or the command is diff or
        // diffChangelog; any other negative inherited order is returned unchanged, for example -1
        // stays -1.
        int order = super.getOrder(commandDefinition);
        boolean runOnDiff = commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0]);
        boolean runOnDiffChangelog = commandDefinition.getName()[0].equals(DiffChangelogCommandStep.COMMAND_NAME[0]);
        if (order >= 0 || runOnDiff || runOnDiffChangelog) {
            return 1100;
        }
        return order;
    }

    /**
     * Collects the comparison and reference schema name of each comparison, drops nulls and
     * duplicates while keeping the first occurrence, and joins them with commas; for example,
     * app/app and app/audit give "app, audit".
     */
    private String getSchemas(CompareControl compareControl) {
        List<String> allSchemasList = new ArrayList<>();
        for (CompareControl.SchemaComparison schemaComparison : compareControl.getSchemaComparisons()) {
            allSchemasList.add(schemaComparison.getComparisonSchema().getSchemaName());
            allSchemasList.add(schemaComparison.getReferenceSchema().getSchemaName());
        }

        return allSchemasList.stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.joining(", "));

    }

    private String getCommandName(CommandDefinition commandDefinition) {
        // Falls back to "drift" when the definition's name array is empty; the camel-case name is
        // then split into words joined with spaces, and the first letter is upper-cased.
        String commandName = Arrays.stream(commandDefinition.getName()).findFirst().orElse("drift");
        String camelCaseSplitName = StringUtil.join(StringUtil.splitCamelCase(commandName), " ");
        return StringUtil.upperCaseFirst(camelCaseSplitName);
    }

    private enum DiffCategory {MISSING, UNEXPECTED, CHANGED}

    /**
     * Returns "" without serializing when the count is 0. Otherwise it builds a model that keeps
     * the format and creation data and drops the databases and the other two categories, so the
     * output holds only one category; the kept list is shared with the base model, not copied.
     */
    private static String serializeDiffCategory(FormattedDiffModel base, int count, DiffCategory category) {
        if (count == 0) {
            return "";
        }
        FormattedDiffModel subset = new FormattedDiffModel();
        subset.diffFormat = base.diffFormat;
        subset.created = base.created;
        subset.databases = null;
        switch (category) {
            case MISSING:
                subset.missingObjects = base.missingObjects;
                subset.unexpectedObjects = null;
                subset.changedObjects = null;
                break;
            case UNEXPECTED:
                subset.missingObjects = null;
                subset.unexpectedObjects = base.unexpectedObjects;
                subset.changedObjects = null;
                break;
            case CHANGED:
                subset.missingObjects = null;
                subset.unexpectedObjects = null;
                subset.changedObjects = base.changedObjects;
                break;
        }
        return InternalFormattedDiffCommandStep.serialize(subset);
    }
}
