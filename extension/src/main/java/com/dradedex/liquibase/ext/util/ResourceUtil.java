/*
 * Resolves a path to a Resource, sending absolute or scheme-prefixed paths through the
 * PathHandlerFactory and all others through the scope's resource accessor, and opens a stream only
 * when the resource exists.
 */
package com.dradedex.liquibase.ext.util;

import java.io.IOException;
import java.io.InputStream;

import liquibase.Scope;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.util.FileUtil;

public class ResourceUtil {

    public static Resource getResource(String path) throws IOException {
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        if (isAbsolute(path)) {
            return pathHandlerFactory.getResource(path);
        }
        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }

    public static boolean isAbsolute(String path) throws IOException {
        boolean isAbsolutePath = isAbsolutePath(path);
        return isAbsolutePath || FileUtil.isAbsolute(path);
    }

    public static InputStream getResourceInputStream(final String path) throws IOException {
        return getResourceInputStream(getResource(path));
    }

    public static InputStream getResourceInputStream(Resource resource) throws IOException {
        if (resource.exists()) {
            return resource.openInputStream();
        }
        return null;
    }

    public static boolean isAbsolutePath(String path) {
        // Matches a scheme of two or more word characters followed by a colon, such as
        // 'classpath:x.sql', while 'C:/a' has only one letter and is left to FileUtil.
        return path.matches("^\\w\\w+:.*");
    }
}
