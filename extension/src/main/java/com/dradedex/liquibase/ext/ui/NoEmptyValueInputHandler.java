package com.dradedex.liquibase.ext.ui;

import liquibase.ui.DefaultInputHandler;
import liquibase.util.StringUtil;

/**
 * An input handler that refuses an empty answer, so that the prompt asks again.
 */
public class NoEmptyValueInputHandler<T> extends DefaultInputHandler<T> {

    @Override
    public T parseInput(String input, Class<T> type) throws IllegalArgumentException {
        if (StringUtil.isEmpty(StringUtil.trimToNull(input))) {
            throw new IllegalArgumentException("A value is required.");
        }
        return super.parseInput(input, type);
    }

    @Override
    public boolean shouldAllowEmptyInput() {
        return false;
    }
}
