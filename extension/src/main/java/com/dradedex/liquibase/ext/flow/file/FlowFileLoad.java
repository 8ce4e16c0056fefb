package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;

import liquibase.resource.Resource;

/**
 * A loaded flow file: where it came from, its contents, its included files, its global variables and the
 * nested flow files that its stages call.
 */
public class FlowFileLoad {

    public Resource resource;

    public FlowFile flowFile;

    public LinkedHashMap<String, Resource> includes;

    public LinkedHashMap<String, Object> globalVariables;

    public LinkedHashMap<String, String> nestedFlowFiles;
}
