package com.dradedex.liquibase.ext.reports;

public enum ReportFormat {
    HTML
}
