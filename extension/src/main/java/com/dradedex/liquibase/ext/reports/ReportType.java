package com.dradedex.liquibase.ext.reports;

public enum ReportType {
    DRIFT,
    UPDATE,
    ROLLBACK
}
