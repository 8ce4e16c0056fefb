/*
 * Turns a difference found on one composite type attribute into an alterCompositeTypeAttributes
 * change during diff-to-changelog generation. Priority limits it to DataTypeAttribute objects.
 * Ordering runs it after composite type changes and before tables, views, packages, procedures and
 * functions that may use the type. fixChanged builds one AlterDataTypeAttribute from the
 * differences, taking the reference side's new type and collation. It fills in the current type
 * when only the collation differs, since validation demands a type.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.Collections;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class ChangedDataTypeAttributeChangeGenerator extends LicenseCheckingChangeGenerator implements ChangedObjectChangeGenerator {

    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_COLLATION = "collation";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Only DataTypeAttribute and its subclasses get a priority, and that priority comes from
        // the license-checking base. Every other object type gets PRIORITY_NONE and is left to
        // other generators.
        if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Attribute changes come after composite type changes, so the parent type already exists
        // when the attribute is altered.
        return new Class[]{CompositeType.class};
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Objects that may depend on the attribute's type are handled after this generator's
        // changes.
        return new Class[]{
            Table.class, View.class, DatabasePackage.class, DatabasePackageBody.class, StoredProcedure.class, Function.class
        };
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control,
                               Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // When position is the only difference, nothing is emitted. If the order differs along
        // with the type or collation, an alter is still produced, but it carries no order.
        if (differences.isDifferent("order") && differences.getDifferences().size() == 1) {
            // No change required, just difference 'order'
            return new Change[0];
        }

        // Priority restricts this generator to DataTypeAttribute objects, so the cast holds for
        // the objects it is given.
        DataTypeAttribute typeAttribute = (DataTypeAttribute) changedObject;
        CompositeType parentType = typeAttribute.getParentType();
        AlterCompositeTypeAttributesChange change = new AlterCompositeTypeAttributesChange();
        change.setTypeName(parentType.getName());

        // Catalog and schema are written only when the diff output control asks for them;
        // otherwise the change names the type alone.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(parentType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(parentType.getSchema().getName());
        }

        AlterDataTypeAttribute alterDataTypeAttribute = new AlterDataTypeAttribute();
        alterDataTypeAttribute.setName(typeAttribute.getName());
        // The reference value becomes the new type. The collation is copied from the changed
        // object, so the emitted alter restates it next to the new type.
        if (differences.isDifferent(ATTRIBUTE_TYPE)) {
            Difference attributeTypeDifference = differences.getDifference(ATTRIBUTE_TYPE);
            alterDataTypeAttribute.setNewType(attributeTypeDifference.getReferenceValue().toString());
            alterDataTypeAttribute.setCollation(typeAttribute.getCollation());
        }
        if (differences.isDifferent(ATTRIBUTE_COLLATION)) {
            Object referenceCollation = differences.getDifference(ATTRIBUTE_COLLATION).getReferenceValue();
            // A null reference collation, or the text "null" in any case, clears the collation.
            // For example, "C" stays "C" and "NULL" becomes null.
            String newCollation = referenceCollation == null || "null".equalsIgnoreCase((String) referenceCollation)
                    ? null
                    : referenceCollation.toString();
            alterDataTypeAttribute.setCollation(newCollation);
            // When only the collation differs, the existing type is repeated so the entry passes
            // the newType check in validate.
            if (!differences.isDifferent(ATTRIBUTE_TYPE)) {
                alterDataTypeAttribute.setNewType(typeAttribute.getType());
            }
        }
        // The result holds one alter entry for this one attribute, and the add and drop lists stay
        // empty. Several changed attributes therefore produce several separate changes.
        change.setAlterAttributes(Collections.singletonList(alterDataTypeAttribute));

        return new Change[] {
                change
        };
    }
}
