/*
 * Produces the SQL for one targeted changeset by reusing the parent's filter and update flow under
 * its own command name. It registers separate definitions for the three required identifiers and
 * adds Writer and Database to the required dependencies. validate runs the parent's checks but
 * skips the force requirement. run re-checks the license and writes a header naming the changeset
 * before calling super.run.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.LoggingExecutorTextUtil;

public class UpdateOneChangeSetSqlCommandStep extends UpdateOneChangeSetCommandStep {
    public static final String[] COMMAND_NAME = {"updateOneChangesetSql"};
    public static final CommandArgumentDefinition<String> CHANGESET_ID;
    public static final CommandArgumentDefinition<String> CHANGESET_AUTHOR;
    public static final CommandArgumentDefinition<String> CHANGESET_PATH;

    static {
        CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);

        // These give this command its own required id, author and path arguments, with the same
        // names and descriptions as the parent's.
        CHANGESET_ID = commandBuilder.argument("changesetId", String.class).description("Id of the changeset to execute").required().build();
        CHANGESET_AUTHOR = commandBuilder.argument("changesetAuthor", String.class).description("Author of the changeset to execute").required().build();
        CHANGESET_PATH = commandBuilder.argument("changesetPath", String.class).description("Path to the changeset to execute").required().build();

    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Generates sql to run single changeset"));
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Writer and Database come ahead of the parent's dependencies in the returned list.
        ArrayList<Class<?>> dependencies = new ArrayList<>();

        dependencies.add(Writer.class);
        dependencies.add(Database.class);

        dependencies.addAll(super.requiredDependencies());

        return dependencies;
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // Passing false skips the force check, but the license and path checks still run, and the
        // fields that the filters use are still set.
        checkArgs(commandScope, false);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The license is checked again at run time, in addition to the check inside checkArgs.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        final CommandScope commandScope = resultsBuilder.getCommandScope();

        Database database = (Database) commandScope.getDependency(Database.class);
        String changelogFile = commandScope.getArgumentValue(DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG);

        String changeSetId = commandScope.getArgumentValue(CHANGESET_ID_ARG);
        String changeSetAuthor = commandScope.getArgumentValue(CHANGESET_AUTHOR_ARG);
        String changeSetPath = commandScope.getArgumentValue(CHANGESET_PATH_ARG);

        // For example, id 1, author dev and path db/a.xml give the header "Update 1::dev::db/a.xml
        // Changeset Database Script".
        LoggingExecutorTextUtil.outputHeader("Update " + changeSetId + "::" + changeSetAuthor + "::" + changeSetPath + " Changeset Database Script", database, changelogFile);

        // The parent's update flow runs after the header is written, so the header comes before
        // the generated statements.
        super.run(resultsBuilder);
    }
}
