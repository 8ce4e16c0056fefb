package com.dradedex.liquibase.ext.reports.drift;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The objects of one type in one section (missing, unexpected, changed) of the drift report.
 */
@Getter
@AllArgsConstructor
public class ReportObjectContainer {
    private final String typeName;
    private final List<ReportObject> results;
}
