package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import lombok.Getter;

/** A file that a flow file includes: its alias and path. */
@Getter
public class IncludeFile {

    String name;

    String path;
}
