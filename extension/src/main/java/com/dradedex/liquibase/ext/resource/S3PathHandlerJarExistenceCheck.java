package com.dradedex.liquibase.ext.resource;

import java.io.IOException;
import java.io.OutputStream;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.AbstractPathHandler;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

public class S3PathHandlerJarExistenceCheck extends AbstractPathHandler {

    public static final String AWS_INVALID_CREDENTIALS_ERROR_MESSAGE = "The AWS S3 extension JAR was found on the classpath, but there is a configuration issue. Please set your default AWS Region, and any other ACCESS or SECRET keys as described in the AWS documentation.";

    @Override
    public int getPriority(String root) {
        if (root != null && root.toLowerCase().startsWith("s3://")) {
            try {
                // Class.forName fails with ClassNotFoundException when the class is absent, and
                // with NoClassDefFoundError when the class exists but it or its dependencies fail
                // to load.
                Class.forName("liquibase.resource.s3.S3PathHandler");
            } catch (ClassNotFoundException e) {
                throw new UnexpectedLiquibaseException("The AWS s3 extension JAR is not available on the classpath");
            } catch (NoClassDefFoundError e) {
                throw new UnexpectedLiquibaseException(AWS_INVALID_CREDENTIALS_ERROR_MESSAGE);
            }
        }
        // This is reached even after a successful load, because this handler only checks for the
        // S3 class and never claims the root.
        return PRIORITY_NOT_APPLICABLE;
    }

    @Override
    public ResourceAccessor getResourceAccessor(String root) throws IOException {
        // Since getPriority never claims a root, this handler is not expected to be picked, and
        // each access method throws at once.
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
