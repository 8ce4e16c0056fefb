package com.dradedex.liquibase.ext.scripts;

import java.io.Reader;

import javax.script.Bindings;

import liquibase.exception.LiquibaseException;
import liquibase.plugin.Plugin;

/**
 * A plugin that can evaluate scripts.
 */
public interface ScriptExecutor extends AutoCloseable, Plugin {
    /**
     * Names under which values are exchanged through Bindings. Executors and callers must use
     * exactly these strings or the values will not be found.
     */
    String RETURN_VALUE = "returnValue";
    String SCRIPT_PATH_BINDING = "script_path_binding";
    String RESULTS_BUILDER_BINDING = "resultsBuilder_binding";
    /**
     * Script type names, kept apart from the binding keys above.
     */
    String GRAAL_JS = "Graal.js";
    String PYTHON = "python";
    String GROOVY = "groovy";
    String DATABASE_BINDING = "database_binding";
    String LOGGER_BINDING = "logger_binding";
    String UI_BINDING = "ui_binding";
    String STATUS_BINDING = "status_binding";
    String SCRIPT_DIR_BINDING = "script_dir_binding";
    String PYTHON_PATH_BINDING = "python_path_binding";
    String SCRIPT_EXECUTOR = "scriptExecutor";

    /**
     * Returns true when the scriptExecutor can execute scripts with the given scriptTypeOrExtension.
     *
     * @param scriptTypeOrExtension either the scriptType, or the scriptExtension.
     * @return boolean
     */
    boolean supports(String scriptTypeOrExtension);

    /**
     * Returns the priority of the scriptExecutor for the given scriptTypeOrExtension.
     *
     * @param scriptTypeOrExtension either the scriptType, or the scriptExtension.
     * @return int
     */
    int getPriority(String scriptTypeOrExtension);

    /**
     * Allows for variable substitutions before the code is executed.
     *
     * @param bindings - the bindings for the variables to use in the script
     */
    void setBindings(Bindings bindings);

    /**
     * Evaluates the defined script and returns any return values, or null.
     *
     * @param scriptReader the script reader to eval
     * @throws LiquibaseException
     */
    Object eval(Reader scriptReader) throws LiquibaseException;

    /**
     * The default does nothing, so an executor with nothing to release need not override it.
     */
    @Override
    default void close() throws Exception {

    }

    /**
     * Returns an error statement reported by the script; null by default.
     */
    default String getErrorStatement() {
        return null;
    }

}
