package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** The files that a flow file includes, in the log context, by their number. */
@Getter
public class Includes {

    @Setter
    private int fileCount;

    private final Map<String, IncludeFile> file = new LinkedHashMap<>();
}
