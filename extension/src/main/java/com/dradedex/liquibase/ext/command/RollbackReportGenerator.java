package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.ReportType;

/**
 * Writes the report of a rollback command: the host's rollback report parameters (result "rollbackReport")
 * rendered through the template {@code liquibase/html/rollback-report.html}.
 */
public class RollbackReportGenerator extends UpdateReportGenerator {

    @Override
    protected String getResultName() {
        return "rollbackReport";
    }

    @Override
    protected String getTemplateName() {
        return "rollback-report.html";
    }

    @Override
    protected String getReportTypeName() {
        return "Rollback";
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.ROLLBACK;
    }
}
