package com.dradedex.liquibase.ext.resource;

import java.io.IOException;
import java.io.OutputStream;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.AbstractPathHandler;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

public class AzurePathHandlerJarExistenceCheck extends AbstractPathHandler {

    public static final String AZURE_INVALID_CREDENTIALS_ERROR_MESSAGE = "The Azure extension JAR was found on the classpath, but there is a configuration issue. Please authenticate with Azure as described in the Azure documentation.";

    @Override
    public int getPriority(String root) {
        if (root != null && root.toLowerCase().startsWith("az://")) {
            try {
                // Class.forName throws ClassNotFoundException when the class is absent, and
                // NoClassDefFoundError when the class is found but it or one of its dependencies
                // cannot be loaded.
                Class.forName("liquibase.resource.azure.AzurePathHandler");
            } catch (ClassNotFoundException e) {
                throw new UnexpectedLiquibaseException("The Azure extension JAR is not available on the classpath");
            } catch (NoClassDefFoundError e) {
                throw new UnexpectedLiquibaseException(AZURE_INVALID_CREDENTIALS_ERROR_MESSAGE);
            }
        }
        // This is reached even when the Azure class loads, so this handler never takes a root
        // itself.
        return PRIORITY_NOT_APPLICABLE;
    }

    @Override
    public ResourceAccessor getResourceAccessor(String root) throws IOException {
        // Since getPriority never claims a root, this handler is not expected to be chosen, and
        // each access method fails at once.
        throw new UnexpectedLiquibaseException("ProPathHandler.getResourceAccessor is not implemented");
    }

    @Override
    public Resource getResource(String path) throws IOException {
        throw new UnexpectedLiquibaseException("ProPathHandler.getResource is not implemented");
    }

    @Override
    public OutputStream createResource(String path) throws IOException {
        throw new UnexpectedLiquibaseException("ProPathHandler.createResource is not implemented");
    }
}
