package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A stage of a flow file as written in YAML (read by field; the YAML key of {@code condition} is "if").
 */
@Getter
@Setter
public class StageDTO {

    private List<Map<String, Object>> actions;

    private Map<String, Object> globalArgs;

    private String condition;

    private Map<String, Object> userMetadata;

    private Map<String, Object> stageVariables = new LinkedHashMap<>();
}
