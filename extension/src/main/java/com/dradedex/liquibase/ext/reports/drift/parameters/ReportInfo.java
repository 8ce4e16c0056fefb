package com.dradedex.liquibase.ext.reports.drift.parameters;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The run that wrote the drift report: its name, command, user, host and the settings that name the report.
 */
@Getter
@AllArgsConstructor
public class ReportInfo {
    private final String reportName;
    private final String commandName;
    private final String user;
    private final String host;
    private final String reportPath;
    private final String commandArgs;
    private final String reportNameProperty;
    private final String reportPathProperty;
    private final String reportFormatProperty;
    private final String liquibaseVersion;
    private final boolean diffChangelog;
}
