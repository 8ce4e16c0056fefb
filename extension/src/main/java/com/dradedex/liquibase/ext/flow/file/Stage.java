package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A stage of a loaded flow file: its actions in order, its arguments, condition, metadata and variables.
 */
public class Stage {

    @Getter
    private final List<Action> actions = new ArrayList<>();

    @Getter
    @Setter
    private Map<String, Object> globalArgs;

    @Getter
    @Setter
    private Condition condition;

    private final Map<String, Object> userMetadata = new HashMap<>();

    @Getter
    private final Map<String, Object> variables = new LinkedHashMap<>();

    public void addUserMetadata(String key, Object value) {
        userMetadata.put(key, value);
    }

    public Map<String, Object> getUserMetadata() {
        return Collections.unmodifiableMap(userMetadata);
    }
}
