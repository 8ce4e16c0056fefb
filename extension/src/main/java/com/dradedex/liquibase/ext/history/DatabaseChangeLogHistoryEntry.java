package com.dradedex.liquibase.ext.history;

import java.util.Date;

import liquibase.logging.mdc.CustomMdcObject;

import lombok.Data;

/**
 * One row of the history table; the field names are those that {@code DatabaseChangeLogHistoryColumns} maps.
 */
@Data
public class DatabaseChangeLogHistoryEntry implements CustomMdcObject {

    private String id;
    private String author;
    private String filename;
    private String command;
    private String internalCommand;
    private String arguments;
    private String outcome;
    private Date start;
    private Date end;
    private String tag;
    private String contexts;
    private String labels;
    private String md5Sum;
    private String description;
    private String comments;
    private String deploymentId;
    private String executedSql;
    private String liquibaseVersion;
    private String hostname;
    private String systemUser;
    private String iinterface;
    private String extensions;
}
