package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** The flow files that the stages of a flow file call, in the log context, by their number. */
@Getter
public class FlowFilesNested {

    @Setter
    private int fileCount;

    private final Map<String, NestedFile> file = new LinkedHashMap<>();
}
