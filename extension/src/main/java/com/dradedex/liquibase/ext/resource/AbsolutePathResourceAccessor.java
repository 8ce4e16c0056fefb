/*
 * Resolves absolute paths by splitting each path into its directory and its file name. It asks
 * Liquibase's PathHandlerFactory for an accessor rooted at that directory and then looks up the
 * file name there. Any path that is not absolute gives an empty list.
 */
package com.dradedex.liquibase.ext.resource;

import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.resource.AbstractPathResourceAccessor;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.util.CollectionUtil;

public class AbsolutePathResourceAccessor extends AbstractPathResourceAccessor {

    /**
     * Holds no open resources of its own, so there is nothing to release.
     */
    @Override
    public void close() throws Exception {

    }

    @Override
    public List<Resource> getAll(String path) throws IOException {
        if (ResourceUtil.isAbsolute(path)) {
            String name = new File(path).getName();

            PathHandlerFactory factory =
                Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);

            // The trailing file name is removed: "/db/changelog.xml" gives the lookup root "/db/".
            String newLookupPath = path.substring(0, path.lastIndexOf(name));
            // If the delegate returns null, createIfNull turns it into an empty list, so callers
            // never receive null from this branch.
            return CollectionUtil.createIfNull(factory.getResourceAccessor(newLookupPath).getAll(name));
        }
        return new ArrayList<>();
    }

    @Override
    protected Path getRootPath() {
        return null;
    }

    @Override
    protected Resource createResource(Path file, String pathToAdd) {
        return null;
    }
}
