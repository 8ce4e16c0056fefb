package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The flow file as written in YAML (read by field).
 */
@Getter
@Setter
public class FlowFileDTO {

    private LinkedHashMap<String, String> include;

    private LinkedHashMap<String, Object> globalVariables;

    private Map<String, Object> userMetadata;

    private LinkedHashMap<String, StageDTO> stages;

    private StageDTO endStage;
}
