package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/** The stages of a flow file in the log context, by their number. */
@Getter
public class Stages {

    private final Map<String, FlowStage> stage = new LinkedHashMap<>();
}
