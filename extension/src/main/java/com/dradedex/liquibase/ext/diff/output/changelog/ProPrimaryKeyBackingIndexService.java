package com.dradedex.liquibase.ext.diff.output.changelog;

import java.util.Collections;
import java.util.List;

import liquibase.database.Database;
import liquibase.diff.output.changelog.core.PrimaryKeyBackingIndexService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

public class ProPrimaryKeyBackingIndexService implements PrimaryKeyBackingIndexService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) return -1;

        return 2;
    }

    /**
     * Return a list of additional {@link Index} objects that should be suppressed for
     * the given {@link PrimaryKey}. This is used when the primary key name differs
     * from the backing index name — the backing index won't match by name, so we
     * return a synthetic {@link Index} with the PK's name to suppress generation.
     *
     * @param pk the primary key being processed
     * @return list of additional indexes to add to the suppression list
     */
    @Override
    public List<Index> getAdditionalIndexesToSuppress(PrimaryKey pk) {
        Index backingIndex = pk.getBackingIndex();
        if (pk.getName() != null &&
                (backingIndex == null || !pk.getName().equalsIgnoreCase(backingIndex.getName()))) {
            return Collections.singletonList(new Index().setName(pk.getName()).setRelation(pk.getTable()));
        }
        return Collections.emptyList();
    }

    /**
     * The backing index's clustering is trusted unless the primary key and its backing
     * index have different names.
     *
     * @return false when both names are known and differ, otherwise true
     */
    @Override
    public boolean isBackingIndexClusteredReliable(PrimaryKey pk) {
        Index backingIndex;
        if ((backingIndex = pk.getBackingIndex()) != null && pk.getName() != null) {
            return pk.getName().equalsIgnoreCase(backingIndex.getName());
        }
        return true;
    }
}
