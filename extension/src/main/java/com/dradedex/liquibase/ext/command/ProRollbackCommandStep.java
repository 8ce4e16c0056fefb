package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RanChangeSet;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.RollbackCommandStep;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;

@CommandOverride(override = RollbackCommandStep.class)
public class ProRollbackCommandStep extends RollbackCommandStep {

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        try {
            super.run(resultsBuilder);
            if (!LicenseServiceUtils.isProLicenseValid()) {
                // Without a Pro license the tag entries are left as they are
                return;
            }

            String tagToRollBackTo = commandScope.getArgumentValue(TAG_ARG);
            removeTagOrphans(commandScope, tagToRollBackTo);
        } finally {
            ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
            new RollbackReportGenerator().run(resultsBuilder, reportArguments);
        }
    }

    /**
     * Removes the ran-status entries of generated liquibasetagcommand changesets, from the most recent one
     * back to and including the one carrying the tag that was rolled back to.
     *
     * @param commandScope          command scope that gives us access to the database
     * @param tagToRollBackTo       tag specified as the target of a rollback command
     * @throws DatabaseException
     */
    private void removeTagOrphans(CommandScope commandScope, String tagToRollBackTo) throws DatabaseException {
        Database database = (Database) commandScope.getDependency(Database.class);

        List<RanChangeSet> ranChangeSets = new ArrayList<>(database.getRanChangeSetList());

        // most recent to least recent
        Collections.reverse(ranChangeSets);
        boolean found = false;
        List<RanChangeSet> tagsHitSoFar = new ArrayList<>();
        for (RanChangeSet entry : ranChangeSets) {
            if (!entry.getId().startsWith("liquibasetagcommand")) {
                continue;
            }
            tagsHitSoFar.add(entry);
            if (entry.getTag().equals(tagToRollBackTo)) {
                found = true;
                break;
            }
        }
        if (found) {
            for (RanChangeSet rcs : tagsHitSoFar) {
                ChangeSet changeSet = new ChangeSet(rcs.getId(), "liquibasetagcommand", false, false, "liquibasetagcommand", null, null, "jdbc", null, true, ObjectQuotingStrategy.LEGACY, null);
                database.removeRanStatus(changeSet);
                Scope.getCurrentScope().getLog(ProTagCommandStep.class).info("Removed changelog entry for tag " + rcs.getTag());
            }
        }
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        int result = super.getOrder(commandDefinition);
        // A negative order is only passed through for commands other than rollback itself
        if (result < 0) {
            if (!(commandDefinition.getName()[0].equals(RollbackCommandStep.COMMAND_NAME[0]))) {
                return result;
            }
        }

        return 1100;
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(ReportCommandArguments.class);
        return deps;
    }
}
