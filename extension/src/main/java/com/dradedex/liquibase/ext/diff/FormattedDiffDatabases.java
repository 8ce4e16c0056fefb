package com.dradedex.liquibase.ext.diff;

/**
 * The reference and target databases of a {@link FormattedDiffModel}.
 */
public class FormattedDiffDatabases {
    public FormattedDiffDatabase reference;
    public FormattedDiffDatabase target;
}
