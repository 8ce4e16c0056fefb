/*
 * Reuses the inherited YAML snapshot parsing but claims only the json file extension.
 */
package com.dradedex.liquibase.ext.parser;

public class ProJsonSnapshotParser extends ProYamlSnapshotParser {

    @Override
    protected String[] getSupportedFileExtensions() {
        return new String[]{"json"};
    }
}
