package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** An action of a flow file stage in the log context. */
@Getter
@Setter
public class FlowAction {

    private String type;

    private String command;

    private Map<String, Object> userMetadata;
}
