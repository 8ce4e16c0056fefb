/*
 * Adds an internal command step named licenseCheck that checks the Pro license during validation
 * and again during run. When the license is not valid, it stops the JVM with exit status 1. The
 * step has order 1 and defines no arguments, dependencies or clean-up work, so its only effect is
 * the shared check in doLicenseCheck.
 */
package com.dradedex.liquibase.ext.command;

import java.util.List;

import liquibase.Scope;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;

public class LicenseGateCommandStep implements CleanUpCommandStep, CommandStep {

    /**
     * Single-element name that defineCommandNames wraps in an outer array, so this step registers
     * exactly one command name.
     */
    public static String[] COMMAND_NAME = {"licenseCheck"};

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        return 1;
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {

    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // Checking during validation as well as run means an invalid license ends the process
        // before any run step of the pipeline begins.
        doLicenseCheck();
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        doLicenseCheck();
    }

    private static void doLicenseCheck() {
        // The same check is reused by validate and run, so changing it here changes both points.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            Scope.getCurrentScope().getUI().sendErrorMessage("Invalid license key! Set a valid key in your liquibase.properties file, pass it as a CLI parameter, or define it as an environment variable. Get a trial key at https://liquibase.com/trial. Learn more at: https://docs.liquibase.com.");
            // System.exit ends the JVM directly instead of throwing, so no later step, clean-up or
            // exception handler runs after the error message is sent.
            System.exit(1);
        }
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return null;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return null;
    }

    @Override
    public void cleanUp(CommandResultsBuilder resultsBuilder) {

    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
