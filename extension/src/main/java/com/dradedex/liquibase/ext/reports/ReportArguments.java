/*
 * Holds the settings for one report, and ignoreReport decides from the license and the enabled
 * flag whether the report should be skipped.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.util.EnvironmentUtils;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.awt.GraphicsEnvironment;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Lombok's all-args constructor takes the fields in declaration order, so reordering or adding
 * fields changes every constructor call.
 */
@AllArgsConstructor
@Getter
public class ReportArguments {
    /**
     * Boxed so that null means unset; only an explicit FALSE counts as disabled in ignoreReport.
     */
    public Boolean enabled;
    @Setter
    public String name;
    public String path;
    public ReportFormat format;
    public boolean nameSetGlobally;
    public boolean pathSetGlobally;
    public boolean formatSetGlobally;
    public boolean suppressSql;
    public boolean suppressException;

    public String buildReportDateFormat(final LocalDateTime reportTimestamp) {
        // Day, abbreviated month name, four-digit year, then 24-hour time without separators; the
        // month text follows the default locale.
        return DateTimeFormatter.ofPattern("dd-MMM-yyyy-HHmmss").format(reportTimestamp);
    }

    public boolean ignoreReport() {
        // When the report is explicitly disabled, the license is valid and quiet is explicitly
        // FALSE, the user is told how to enable the report.
        final boolean disabledLicenseEnabled = Boolean.FALSE.equals(enabled) &&
                LicenseServiceUtils.isProLicenseValid() &&
                Boolean.FALSE.equals(ReportConfiguration.QUIET.getCurrentValue());
        if (disabledLicenseEnabled) {
            printReportNotCreatedMessage();
            return true;
        }

        // Other skipped cases are only logged at fine level; an invalid license is named as the
        // reason ahead of disabling.
        if (!LicenseServiceUtils.isProLicenseValid() || Boolean.FALSE.equals(enabled)) {
            String reason = !LicenseServiceUtils.isProLicenseValid() ? "invalid license" : "reporting is disabled";
            Scope.getCurrentScope().getLog(getClass()).fine(String.format("Ignoring report generation: %s", reason));
            return true;
        }

        return false;
    }

    private void printReportNotCreatedMessage() {
        // Uses the JVM's AWT headless check, not the global headless setting, so nothing is
        // printed in a headless JVM.
        if (!GraphicsEnvironment.isHeadless()) {
            final String command = ProStringUtil.buildCLICommandName(EnvironmentUtils.findCommandName());
            final String commandName = EnvironmentUtils.findCommandName();
            final String message = String.format("A Secure %s Report was not created!" +
                            "\n** To generate a %s report add command arg 'liquibase %s --report-enabled=true'" +
                            "\n** To generate all available Secure reports set liquibase.reports.enabled=true, or LIQUIBASE_REPORTS_ENABLED=true",
                    commandName, commandName, command);

            Scope.getCurrentScope().getLog(getClass()).info(message);
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
    }
}
