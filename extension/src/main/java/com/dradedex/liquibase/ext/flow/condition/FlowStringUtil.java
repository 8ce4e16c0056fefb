package com.dradedex.liquibase.ext.flow.condition;

import liquibase.util.StringUtil;

/**
 * String helpers that flow conditions can call by name.
 */
public class FlowStringUtil {

    public static boolean isEmpty(String value) {
        return StringUtil.isEmpty(StringUtil.trimToNull(value));
    }
}
