package com.dradedex.liquibase.ext.command;

/** Writes the report of update-sql: the SQL that the update would run. */
public class UpdateSqlReportGenerator extends UpdateReportGenerator {

    @Override
    protected String getReportTypeName() {
        return "Update SQL";
    }
}
