package com.dradedex.liquibase.ext.reports.drift.parameters;

import com.dradedex.liquibase.ext.reports.ReportUtils;

import lombok.Getter;

/**
 * The compared databases of the drift report, their URLs without credentials.
 */
@Getter
public class DriftReportDatabaseInfo {
    private final String targetUrl;
    private final String referenceUrl;
    private final String targetPlatformVersion;
    private final String referencePlatformVersion;

    public DriftReportDatabaseInfo(String targetUrl, String referenceUrl, String targetPlatformVersion, String referencePlatformVersion) {
        this.targetUrl = ReportUtils.sanitizeJdbcUrl(targetUrl);
        this.referenceUrl = ReportUtils.sanitizeJdbcUrl(referenceUrl);
        this.targetPlatformVersion = targetPlatformVersion;
        this.referencePlatformVersion = referencePlatformVersion;
    }
}
