package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.resource.AbsolutePathResourceAccessor;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for file-related operations in Flow.
 */
public class FlowFileUtil {

    /**
     * Check if a file exists at the given path.
     *
     * @param filePath The path to the file.
     * @return `true` if the file exists, `false` otherwise.
     * @throws IOException If an I/O error occurs.
     */
    public static boolean exists(String filePath) throws IOException {
        return exists(filePath, true);
    }

    /**
     * Check if a file exists at the given path.
     *
     * @param filePath The path to the file.
     * @param forceRelative Not used.
     * @return `true` if the file exists, `false` otherwise.
     * @throws IOException If an I/O error occurs.
     */
    public static boolean exists(String filePath, boolean forceRelative) throws IOException {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }

        boolean exists;
        if (ResourceUtil.isAbsolute(filePath)) {
            try (ResourceAccessor absolutePathResourceAccessor = new AbsolutePathResourceAccessor()) {
                Resource existing = absolutePathResourceAccessor.getExisting(filePath);
                return existing != null;
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(FlowFileUtil.class).info("Unable to find resource " + filePath);
                return false;
            }
        } else {
            exists = Scope.getCurrentScope().getResourceAccessor().get(filePath).exists();
        }
        return exists;
    }

    /**
     * Check if a string exists within a file.
     *
     * @param searchString The string to search for.
     * @param filePath     The path to the file.
     * @param forceRelative Passed on to {@link #exists(String, boolean)}.
     * @return `true` if the string exists in the file, `false` otherwise.
     * @throws IOException If an I/O error occurs.
     */
    public static boolean hasString(String searchString, String filePath, boolean forceRelative) throws IOException {
        if (!exists(filePath, forceRelative)){
            return false;
        }

        try (InputStream is = ResourceUtil.getResource(filePath).openInputStream()) {
            String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            String result = StreamUtil.readStreamAsString(is, encoding);
            return result.contains(searchString);
        }
    }

}
