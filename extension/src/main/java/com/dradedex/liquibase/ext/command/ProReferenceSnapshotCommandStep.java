/*
 * Overrides the snapshotReference step to add a snapshotFilters argument that limits which object
 * types are captured. The argument's value handler requires a Pro license and validates the type
 * names, rewording any parse error. createSnapshotControl uses those types only when no explicit
 * snapshot control is supplied.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.SnapshotReferenceCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.SnapshotControl;

@CommandOverride(override = SnapshotReferenceCommandStep.class)
public class ProReferenceSnapshotCommandStep extends SnapshotReferenceCommandStep {
    public static final String[] COMMAND_NAME = {"snapshotReference"};

    /**
     * Runs when the argument value is converted. A null value returns null before the license
     * check, so leaving the argument unset never requires a license.
     */
    public static final CommandArgumentDefinition<String> SNAPSHOT_FILTERS_ARG = new CommandBuilder(COMMAND_NAME).argument("snapshotFilters", String.class).description(ProStringUtil.markWithPro("Types of objects to snapshot: " + SnapshotControlUtil.getAvailableTypes())).setValueHandler(input -> {
        if (input == null) {
            return null;
        }

        try {
            // The checked license exception is rethrown as IllegalArgumentException, carrying only
            // its message, because the handler lambda cannot throw checked exceptions.
            LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{"Snapshot with filters"});
        } catch (CommandExecutionException cve) {
            // short-circuit catch/rethrow
            throw new IllegalArgumentException(cve.getMessage());
        }

        String typesString = (String) input;
        try {
            // Parsing here only validates the input. The raw string is kept and is parsed again
            // later by SnapshotControlUtil.
            DiffCommandStep.parseSnapshotTypes(typesString);
            return typesString;
        } catch (UnexpectedLiquibaseException e) {
            String message = e.getMessage();
            if (message != null) {
                // A message of the form "Unknown snapshot type(s) X" becomes "Unknown snapshot
                // filter(s) 'X", and the format below adds the closing quote, giving "'X'.".
                message = message.replace("Unknown snapshot type(s) ", "Unknown snapshot filter(s) '");
            }

            String messageString = String.format("%nWARNING: %s'. %nValid snapshot filter types are %s", message, SnapshotControlUtil.getStandardTypes());
            throw new IllegalArgumentException(messageString);
        }
    }).build();

    @Override
    protected SnapshotControl createSnapshotControl(CommandScope commandScope, Database referenceDatabase) {
        String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
        // Use snapshotControl if it's explicitly set, otherwise use snapshotFilter
        if (commandScope.getArgumentValue(SNAPSHOT_CONTROL_ARG) == null && typesString != null) {
            // An explicit snapshot control argument takes priority, so the filter string is used
            // only when that argument is absent.
            return SnapshotControlUtil.createSnapshotControl(referenceDatabase, typesString);
        } else {
            return super.createSnapshotControl(commandScope, referenceDatabase);
        }
    }
}
