package com.dradedex.liquibase.ext.logging.custommdc;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.CommandValidationException;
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

    public static Resource getResource() throws IOException, CommandValidationException {
        String path = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentValue();
        Resource resource = Scope.getCurrentScope().getResourceAccessor().get(path);
        if (!resource.exists()) {
            throw new CommandValidationException("The custom log data file '" + path + "' does not exist.");
        }
        return resource;
    }

    public static Map<String, Object> getFileContents() throws IOException, CommandValidationException {
        try (InputStream stream = getResource().openInputStream()) {
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        }
    }
}
