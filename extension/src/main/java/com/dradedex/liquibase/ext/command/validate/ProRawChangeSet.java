/*
 * Raw changeset that also carries SQL text, set after construction through a setter rather than
 * the constructor.
 */
package com.dradedex.liquibase.ext.command.validate;

import liquibase.validate.RawChangeSet;

public class ProRawChangeSet extends RawChangeSet {

    /**
     * Stays null until setSqlContent is called.
     */
    private String sqlContent;

    public ProRawChangeSet(String author, String id, String filePath, int startLineNumber) {
        super(author, id, filePath, startLineNumber);
    }

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }
}
