package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A stage of a flow file in the log context: its name, metadata, variables and actions by their number. */
@Getter
@Setter
public class FlowStage {

    private String name;

    private Map<String, Object> userMetadata;

    private Map<String, Object> stageVars;

    private final Map<String, FlowAction> actions = new LinkedHashMap<>();

    public void addAction(String number, FlowAction action) {
        actions.put(number, action);
    }
}
