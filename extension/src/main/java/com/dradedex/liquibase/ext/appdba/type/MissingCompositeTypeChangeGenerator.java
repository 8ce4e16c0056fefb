/*
 * Generates changelog output when a diff finds a composite type that the comparison database
 * lacks. fixMissing produces one CreateCompositeTypeChange with the type's name, its catalog and
 * schema when the output control asks for them, and fresh copies of its attributes. It then marks
 * each attribute as already handled, so no separate changes are generated for those attributes.
 * runBeforeTypes places this generator ahead of tables, views, packages, stored procedures,
 * functions and attributes.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class MissingCompositeTypeChangeGenerator extends LicenseCheckingChangeGenerator  implements MissingObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Applies to CompositeType and its subclasses; every other type gets no priority.
        if (CompositeType.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[0];
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return new Class[]{Table.class, View.class, DatabasePackage.class, DatabasePackageBody.class, StoredProcedure.class,
            Function.class, DataTypeAttribute.class};
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase,
        Database comparisonDatabase, ChangeGeneratorChain chain) {

        CompositeType compositeType = (CompositeType) missingObject;
        CreateCompositeTypeChange change = new CreateCompositeTypeChange();
        change.setTypeName(compositeType.getName());
        // When the control excludes catalog or schema, those names stay null on the change.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(compositeType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(compositeType.getSchema().getName());
        }
        // New attribute objects are built, so the change does not keep the snapshot's objects or
        // their parent links.
        change.setTypeAttributes(copyAttributes(compositeType.getTypeAttributes()));
        // Each attribute is marked as handled by the control, so the diff does not create extra
        // changes for attributes already inside the new type.
        compositeType.getTypeAttributes().forEach(control::setAlreadyHandledMissing);

        return new Change[] { change };


    }

    private List<DataTypeAttribute> copyAttributes(List<DataTypeAttribute> snapshotAttributes) {
        // Only type, name and collation are copied, in list order; order and parent are left
        // unset.
        return snapshotAttributes.stream().map(snapshotAttribute -> {
            DataTypeAttribute attribute = new DataTypeAttribute();
            attribute.setType(snapshotAttribute.getType());
            attribute.setName(snapshotAttribute.getName());
            attribute.setCollation(snapshotAttribute.getCollation());
            return attribute;
        }).collect(Collectors.toList());
    }
}
