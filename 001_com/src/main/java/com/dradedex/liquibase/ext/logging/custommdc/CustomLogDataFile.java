package com.dradedex.liquibase.ext.logging.custommdc;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import liquibase.Scope;
import liquibase.resource.Resource;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The YAML file named by the custom log data file setting: sections by command name, each a list of
 * entries with the 'data' to add to the log context.
 */
public class CustomLogDataFile {

    private CustomLogDataFile() {
    }

    public static Resource getResource() throws IOException {
        String path = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentValue();
        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }

    public static Map<String, Object> getFileContents() throws IOException {
        try (InputStream stream = getResource().openInputStream()) {
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        }
    }
}
