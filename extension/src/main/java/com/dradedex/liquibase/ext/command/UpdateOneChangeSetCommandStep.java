/*
 * Deploys a single pending changeset chosen by id, author and path. validate calls checkArgs,
 * which checks the license, copies the three identifiers and force into instance fields, and
 * rejects missing values, unsafe-looking paths and a missing force flag. Both iterator methods
 * then build the same filter list from those fields: a SinglePendingChangeSetFilter, the context
 * and label filters, and an ignore filter unless the hidden override flag is set. Because the
 * fields are filled only by checkArgs, validate must run on the same instance before any iterator
 * is built. preRun walks the changelog with a StatusVisitor before the update and tells the user
 * when the target was skipped for its ignore attribute.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.filter.SinglePendingChangeSetFilter;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.UpdateSummaryEnum;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.ChangeSetStatus;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.StatusChangeLogIterator;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ContextChangeSetFilter;
import liquibase.changelog.filter.IgnoreChangeSetFilter;
import liquibase.changelog.filter.LabelChangeSetFilter;
import liquibase.changelog.visitor.StatusVisitor;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandScope;
import liquibase.command.core.AbstractUpdateCommandStep;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseServiceUtils;

public class UpdateOneChangeSetCommandStep extends AbstractUpdateCommandStep implements CleanUpCommandStep {
    public static final String[] COMMAND_NAME = {"updateOneChangeset"};

    public static final CommandArgumentDefinition<String> CHANGESET_ID_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_AUTHOR_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_PATH_ARG;
    public static final CommandArgumentDefinition<Boolean> FORCE_ARG;

    public static final CommandArgumentDefinition<Boolean> OVERRIDE_CHANGESET_IGNORE_FLAG_ARG;

    /**
     * These four fields hold the values read in checkArgs and stay null until validate runs; the
     * filter list depends on them.
     */
    private String changeSetId;
    private String changeSetAuthor;
    private String changeSetPath;
    private Boolean force;

    /**
     * Supplies the localized message for the missing id, author or path error.
     */
    private static final ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");

    static {
        CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);

        CHANGESET_ID_ARG = commandBuilder.argument("changesetId", String.class).description("Id of the changeset to execute").required().build();
        CHANGESET_AUTHOR_ARG = commandBuilder.argument("changesetAuthor", String.class).description("Author of the changeset to execute").required().build();
        CHANGESET_PATH_ARG = commandBuilder.argument("changesetPath", String.class).description("Path to the changeset to execute").required().build();
        // Defaulting to false means that, with no flag given, validate fails at the force check.
        FORCE_ARG = commandBuilder.argument("force", Boolean.class)
                .description("A required safety flag to indicate you intend to use this feature")
                .defaultValue(Boolean.FALSE)
                .build();

        // Hidden, and false by default, so changesets marked ignore stay filtered out unless this
        // is passed explicitly.
        OVERRIDE_CHANGESET_IGNORE_FLAG_ARG = commandBuilder.argument("overrideChangesetIgnoreFlag", Boolean.class)
                .description("If true, the ignore flag on the changeset will be ignored, and the changeset will be run regardless of the ignore flag.")
                .defaultValue(Boolean.FALSE)
                .hidden()
                .build();

    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Runs single changeset"));
    }

    @Override
    public String getChangelogFileArg(CommandScope commandScope) {
        return commandScope.getArgumentValue(DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG);
    }

    /**
     * Get the contexts from the command arguments
     */
    @Override
    public String getContextsArg(CommandScope commandScope) {
        return commandScope.getArgumentValue(DatabaseChangelogCommandStep.CONTEXTS_ARG);
    }

    /**
     * Get the label-filter from the command arguments
     */
    @Override
    public String getLabelFilterArg(CommandScope commandScope) {
        return commandScope.getArgumentValue(DatabaseChangelogCommandStep.LABEL_FILTER_ARG);
    }

    @Override
    public String[] getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public UpdateSummaryEnum getShowSummary(CommandScope commandScope) {
        // The summary is always off for this command, whatever the arguments say.
        return UpdateSummaryEnum.OFF;
    }

    @Override
    public ChangeLogIterator getStatusChangelogIterator(CommandScope commandScope, Database database, Contexts contexts, LabelExpression labelExpression, DatabaseChangeLog databaseChangeLog) throws LiquibaseException {
        List<ChangeSetFilter> changeSetFilters = getChangeSetFilters(commandScope, contexts, labelExpression, databaseChangeLog);
        // The status iterator takes the filters as an array, while the standard iterator below
        // takes the list; both get the same filter set.
        return new StatusChangeLogIterator(databaseChangeLog, changeSetFilters.toArray(new ChangeSetFilter[0]));
    }

    private List<ChangeSetFilter> getChangeSetFilters(CommandScope commandScope, Contexts contexts, LabelExpression labelExpression, DatabaseChangeLog databaseChangeLog) throws LiquibaseException {
        // Built from the fields set in checkArgs, so it matches only the changeset named by the
        // id, author and path arguments.
        SinglePendingChangeSetFilter updateChangeSetFilter = new SinglePendingChangeSetFilter(changeSetId, changeSetAuthor, changeSetPath, databaseChangeLog);

        List<ChangeSetFilter> changeSetFilters = new ArrayList<>();
        changeSetFilters.add(updateChangeSetFilter);
        changeSetFilters.add(new ContextChangeSetFilter(contexts));
        changeSetFilters.add(new LabelChangeSetFilter(labelExpression));

        // With the default false the IgnoreChangeSetFilter is added; with true it is left out, so
        // an ignore attribute no longer stops the changeset.
        if (!commandScope.getArgumentValue(OVERRIDE_CHANGESET_IGNORE_FLAG_ARG)) {
            changeSetFilters.add(new IgnoreChangeSetFilter());
        }


        return changeSetFilters;
    }

    @Override
    public ChangeLogIterator getStandardChangelogIterator(CommandScope commandScope, Database database, Contexts contexts, LabelExpression labelExpression, DatabaseChangeLog databaseChangeLog) throws LiquibaseException {
        List<ChangeSetFilter> changeSetFilters = getChangeSetFilters(commandScope, contexts, labelExpression, databaseChangeLog);
        return new ChangeLogIterator(databaseChangeLog, changeSetFilters);
    }

    @Override
    protected void preRun(CommandScope commandScope, ChangeLogIterator runChangeLogIterator, ChangeLogParameters changeLogParameters) throws LiquibaseException {
        Database database = (Database) commandScope.getDependency(Database.class);

        StatusVisitor statusVisitor = new StatusVisitor(database);
        // The StatusVisitor only records each changeset's status and filter results during this
        // walk, and those records are read in the loop below.
        runChangeLogIterator.run(statusVisitor, new RuntimeEnvironment(database, changeLogParameters.getContexts(), changeLogParameters.getLabels()));

        for (ChangeSetStatus status : statusVisitor.getChangeSetsToSkip()) {
            ChangeSetStatus changeSetStatus = status;
            ChangeSet changeSet = changeSetStatus.getChangeSet();

            // Check the FilterResults list for the IgnoreChangeSetFilter & SinglePendingChangeSetFilter
            boolean wasIgnored = changeSetStatus.getFilterResults()
                    .stream()
                    .anyMatch(csfr -> csfr.getFilter()
                            .isAssignableFrom(IgnoreChangeSetFilter.class)
                    );

            // True when no recorded filter result comes from SinglePendingChangeSetFilter or one
            // of its supertypes, that is, when the id, author and path filter did not cause the
            // entry.
            boolean wasMatchedToArgs = changeSetStatus.getFilterResults()
                    .stream()
                    .noneMatch(csfr -> csfr.getFilter()
                            .isAssignableFrom(SinglePendingChangeSetFilter.class)
                    );

            // A skipped changeset gets the message only when the ignore filter is among its
            // results and the single-changeset filter is not; a changeset skipped only because it
            // is not the target stays silent.
            if (wasIgnored && wasMatchedToArgs) {
                Scope.getCurrentScope().getUI().sendMessage("INFO: The changeset (id: " + changeSet.getId() + ", author: " + changeSet.getAuthor() + ", filepath: " + changeSet.getFilePath() + " was skipped because the \"ignore=true\" attribute was set.");
            }
        }
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // The direct update requires the force flag, unlike the SQL variant, which passes false
        // here.
        checkArgs(commandScope, true);
    }

    protected void checkArgs(CommandScope commandScope, boolean shouldCheckForceParam) throws CommandValidationException {
        // The license is checked before any argument is read, so without a license nothing is
        // stored in the fields.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        this.changeSetId = commandScope.getArgumentValue(CHANGESET_ID_ARG);
        this.changeSetAuthor = commandScope.getArgumentValue(CHANGESET_AUTHOR_ARG);
        this.changeSetPath = commandScope.getArgumentValue(CHANGESET_PATH_ARG);
        this.force = commandScope.getArgumentValue(FORCE_ARG);
        // Records force as text in the logging context, so "true", "false" or "null" is possible.
        Scope.getCurrentScope().addMdcValue("updateOneChangesetForce", String.valueOf(force));

        if (changeSetId == null || changeSetAuthor == null || changeSetPath == null) {
            throw new CommandValidationException(coreBundle.getString("id.author.path.required"));
        }

        // Rejects ".", any path containing a parent step, paths ending in a dot, and paths
        // starting with a current or parent step. With "/" as the separator, "db/../a.xml",
        // "./a.xml", "../a.xml" and "a." fail, while "db/a.xml" passes. The checks use the
        // platform separator, so forward-slash forms are not caught this way on a platform with a
        // different separator.
        if (changeSetPath.equals(".")
                || changeSetPath.contains(String.format("%s..%s", File.separator, File.separator))
                || changeSetPath.endsWith(".")
                || changeSetPath.startsWith(String.format(".%s", File.separator))
                || changeSetPath.startsWith(String.format("..%s", File.separator))) {
            throw new CommandValidationException("ERROR: The '--changeset-path' value must be a valid relative path and filename to the changelog-file containing the single changeset to deploy.");
        }

        // When the check is requested, a null or false force fails validation with the warning
        // text; only an explicit true passes.
        if (shouldCheckForceParam && (force == null || !force)) {
            String messageString = "\nWARNING: Targeted update of this changeset may result in unexpected outcomes.  If this is a SQL database, you may review the update\n" +
                    "SQL before executing it by running 'update-one-changeset-sql'. This message can be suppressed by adding the --force flag.";
            throw new CommandValidationException(messageString);
        }
    }
}
