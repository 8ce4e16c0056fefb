package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.drift.parameters.DiffInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.DriftReportDatabaseInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.ReportInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the drift report template reads.
 */
@Getter
@AllArgsConstructor
public class DriftReportParameters {
    private final ReportInfo reportInfo;
    private final DriftReportDatabaseInfo databaseInfo;
    private final DiffInfo diffInfo;
}
