/*
 * Supplies a fixed, ordered set of serializable field names for diff report objects; the
 * LinkedHashSet keeps insertion order, so diffFormat comes first and changedObjects last.
 */
package com.dradedex.liquibase.ext.diff;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedDiffSerializable extends AbstractLiquibaseSerializable {
    @Override
    public Set<String> getSerializableFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("diffFormat");
        fields.add("created");
        fields.add("databases");
        fields.add("missingObjects");
        fields.add("unexpectedObjects");
        fields.add("changedObjects");
        return fields;
    }
}
