/*
 * Overrides the built-in diff-changelog step to run the parent step inside a child scope holding
 * the target database's short name and the chosen objects-changelog option. Changelog output comes
 * from ProDiffToChangeLog. run fills a map with both values, then delegates to the parent run
 * within Scope.child, so the values are visible only while that run executes.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;
import com.dradedex.liquibase.ext.changelog.ProDiffToChangeLog;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;

@CommandOverride(override = DiffChangelogCommandStep.class)
public class ProDiffChangelogCommandStep extends DiffChangelogCommandStep {
    /**
     * Argument objectChangelogs, with alias objectsChangelogs, defaults to the lowercase name of
     * ObjectsChangelogEnum.NONE. Its raw text passes through
     * ObjectsChangelogUtil.handleObjectsChangelogString before it is read, and its help text lists
     * the options built by ObjectsChangelogUtil.
     */
    public static CommandArgumentDefinition<String> OBJECTS_CHANGELOG_ARG = (new CommandBuilder(ProDiffChangelogCommandStep.COMMAND_NAME)).argument("objectChangelogs", String.class).addAlias("objectsChangelogs").defaultValue(ObjectsChangelogEnum.NONE.toString().toLowerCase()).setValueHandler(ObjectsChangelogUtil::handleObjectsChangelogString).description(ProStringUtil.markWithPro("The objects to be written to separate changelogs, which can be a comma separated list of the following options: " + ObjectsChangelogUtil.buildHelpOptionsList())).build();

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Map<String, Object> scopeValues = new HashMap();

        // The short name is taken from the target Database dependency, unlike the
        // generate-changelog override, which uses the reference database.
        ObjectsChangelogUtil.putDatabaseShortNameInScope((Database)commandScope.getDependency(Database.class), scopeValues);

        // Code running inside the child scope looks this value up by the exact key string, so the
        // key must match its readers.
        scopeValues.put("DiffToChangeLog.objectsChangelog", commandScope.getArgumentValue(OBJECTS_CHANGELOG_ARG));

        // Calling super.run inside Scope.child keeps both values in scope for the whole parent run
        // and discards them when it returns or throws.
        Scope.child(scopeValues, () -> ProDiffChangelogCommandStep.super.run(resultsBuilder));
    }

    @Override
    protected DiffToChangeLog createDiffToChangeLogObject(DiffResult diffResult, DiffOutputControl diffOutputControl, boolean skipObjectSorting) {
        // Returns a ProDiffToChangeLog in place of the default writer, passing the diff result,
        // output control and sorting flag unchanged.
        return new ProDiffToChangeLog(diffResult, diffOutputControl, skipObjectSorting);
    }
}
