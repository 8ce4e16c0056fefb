/*
 * Configures the HTML drift report on top of AbstractReport. It names the template under
 * liquibase/html, supplies DriftReportParameters as template data and reports itself as the DRIFT
 * type. It also adds one placeholder that maps the template's marker comment to the drift header
 * resource with its styling and scripts.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportType;

import java.util.Map;
import java.util.UUID;

public class DriftReport extends AbstractReport {

	private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
	private static final String TEMPLATE_NAME = "drift-report.html";

    private final DriftReportParameters driftReportParameters;

    public DriftReport(String title, String filePathName, DriftReportParameters driftReportParameters) {
        super(title, filePathName);
        this.driftReportParameters = driftReportParameters;
    }

	@Override
	protected Object getReportParameters() {
		return driftReportParameters;
	}

	@Override
	protected String getTemplateName() {
		return TEMPLATE_NAME;
	}

	@Override
	protected String getTemplateResourceRoot() {
		return TEMPLATE_RESOURCE_ROOT;
	}

	@Override
	public String getReportTypeName() {
		return "Drift";
	}

	@Override
	public ReportType getReportType() {
		return ReportType.DRIFT;
	}

	@Override
    protected Map<String, String> getPlaceholderMappings() {
		// import plugin script and style content
		Map<String, String> placeholderMappings = super.getPlaceholderMappings();
		// The key is the exact HTML comment text expected in the template, so the UUID and spacing
		// must match it character for character.
		placeholderMappings.put(
			"<!-- styling and javascript placeholder " + UUID.fromString("16fce428-a19f-468e-9512-9a490b3b602d") + " -->",
			TEMPLATE_RESOURCE_ROOT + "/drift-report-header.html"
		);            
		return placeholderMappings;
    }

}
