package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportType;

import java.time.LocalDateTime;

import liquibase.command.CommandResultsBuilder;
import liquibase.report.UpdateRollbackReportParameters;

/**
 * Writes the report of an update command: the host's update report parameters (result "updateReport")
 * rendered through the template {@code liquibase/html/update-report.html}.
 */
public class UpdateReportGenerator {

    static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";

    protected String getResultName() {
        return "updateReport";
    }

    protected String getTemplateName() {
        return "update-report.html";
    }

    protected String getReportTypeName() {
        return "Update";
    }

    protected ReportType getReportType() {
        return ReportType.UPDATE;
    }

    public void run(CommandResultsBuilder resultsBuilder, ReportArguments reportArguments) {
        if (reportArguments == null || reportArguments.ignoreReport()) {
            return;
        }
        UpdateRollbackReportParameters parameters = (UpdateRollbackReportParameters) resultsBuilder.getResult(getResultName());
        if (parameters != null) {
            createReport(parameters, reportArguments).generateReport();
        }
    }

    /** The report of the given parameters, named and placed as the report arguments say. */
    public AbstractReport createReport(UpdateRollbackReportParameters parameters, ReportArguments reportArguments) {
        if (reportArguments.isSuppressSql()) {
            parameters.suppressSql();
        }
        if (reportArguments.isSuppressException()) {
            parameters.suppressException();
        }
        String name = reportArguments.getName().replace(ReportCommandArguments.REPORT_DATE_PATTERN,
                reportArguments.buildReportDateFormat(LocalDateTime.now()));
        return new OperationReport(name, reportArguments.getPath(), parameters);
    }

    private class OperationReport extends AbstractReport {

        private final Object parameters;

        OperationReport(String name, String path, Object parameters) {
            super(name, path);
            this.parameters = parameters;
        }

        @Override
        protected Object getReportParameters() {
            return parameters;
        }

        @Override
        protected String getTemplateName() {
            return UpdateReportGenerator.this.getTemplateName();
        }

        @Override
        protected String getTemplateResourceRoot() {
            return TEMPLATE_RESOURCE_ROOT;
        }

        @Override
        public String getReportTypeName() {
            return UpdateReportGenerator.this.getReportTypeName();
        }

        @Override
        public ReportType getReportType() {
            return UpdateReportGenerator.this.getReportType();
        }
    }
}
