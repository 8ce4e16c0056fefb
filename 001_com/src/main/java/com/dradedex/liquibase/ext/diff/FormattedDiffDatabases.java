package com.dradedex.liquibase.ext.diff;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * The reference and target databases of a {@link FormattedDiffModel}.
 */
public class FormattedDiffDatabases extends AbstractLiquibaseSerializable {
    public FormattedDiffDatabase reference;
    public FormattedDiffDatabase target;

    @Override
    public String getSerializedObjectName() {
        return "databases";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "";
    }
}
