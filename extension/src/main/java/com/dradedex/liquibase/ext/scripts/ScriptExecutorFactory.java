package com.dradedex.liquibase.ext.scripts;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;

import liquibase.SingletonObject;
import liquibase.plugin.AbstractPluginFactory;

/**
 * A factory for script executors.
 */
public class ScriptExecutorFactory extends AbstractPluginFactory<ScriptExecutor> implements SingletonObject {
    /**
     * Keys are the exact strings passed in, so "groovy" and "x.groovy" are cached separately. Each
     * key keeps one shared executor instance.
     */
    private final Map<String, ScriptExecutor> scriptExecutorCache = new HashMap<>();

    private ScriptExecutorFactory() {
    }

    @Override
    protected Class<ScriptExecutor> getPluginClass() {
        return ScriptExecutor.class;
    }

    @Override
    protected int getPriority(ScriptExecutor obj, Object... args) {
        // args[0] must be a String. A missing argument throws ArrayIndexOutOfBoundsException and
        // any other type throws ClassCastException.
        String scriptTypeOrExtension = (String) args[0];

        return obj.getPriority(scriptTypeOrExtension);
    }

    /**
     * Returns true if any ScriptExecutors are available in the factory.
     *
     * @return boolean hasScriptExecutors
     */
    public boolean hasScriptExecutors() {
        if(!findAllInstances().isEmpty()) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns the ScriptExecutor that can process scripts of given scriptTypeOrExtension.
     *
     * @param scriptTypeOrExtension type of the script to execute either the script type or the script path
     * @param bindings how to bind variables into the script execution.
     * @return {@link ScriptExecutor}
     */
    public ScriptExecutor getScriptExecutor(String scriptTypeOrExtension, Bindings bindings) {
        ScriptExecutor scriptExecutor;
        // A cached executor is reused, and its bindings are replaced on every call. Earlier
        // callers holding the same instance then see the new bindings.
        if (scriptExecutorCache.containsKey(scriptTypeOrExtension)) {
            scriptExecutor = scriptExecutorCache.get(scriptTypeOrExtension);
            scriptExecutor.setBindings(bindings);
            return scriptExecutor;
        }

        // A null result is never cached, so an unsupported type repeats the plugin lookup on every
        // call.
        if ((scriptExecutor = getPlugin(scriptTypeOrExtension)) != null) {
            scriptExecutorCache.put(scriptTypeOrExtension, scriptExecutor);
            scriptExecutor.setBindings(bindings);
            return scriptExecutor;
        }
        return null;
    }
}
