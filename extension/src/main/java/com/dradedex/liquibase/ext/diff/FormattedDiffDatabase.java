package com.dradedex.liquibase.ext.diff;

/**
 * One database of a {@link FormattedDiffModel}: product name, version and URL.
 */
public class FormattedDiffDatabase {
    public String name;
    public String majorVersion;
    public String minorVersion;
    public String url;
}
