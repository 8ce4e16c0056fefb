package com.dradedex.liquibase.ext.diff;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * One database of a {@link FormattedDiffModel}: product name, version and URL.
 */
public class FormattedDiffDatabase extends AbstractLiquibaseSerializable {
    public String name;
    public String majorVersion;
    public String minorVersion;
    public String url;

    @Override
    public String getSerializedObjectName() {
        return "database";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "";
    }
}
