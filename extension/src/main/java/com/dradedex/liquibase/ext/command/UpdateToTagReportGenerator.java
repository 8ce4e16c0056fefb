package com.dradedex.liquibase.ext.command;

/** Writes the report of update-to-tag; the tag is part of the update report parameters. */
public class UpdateToTagReportGenerator extends UpdateReportGenerator {

    @Override
    protected String getReportTypeName() {
        return "Update to tag";
    }
}
