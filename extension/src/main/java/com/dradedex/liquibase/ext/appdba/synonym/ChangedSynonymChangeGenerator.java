/*
 * Turns a synonym that differs between two snapshots into a drop followed by a re-create.
 * fixChanged reads name, target object, type, privacy and schemas from the Synonym and fills a
 * DropSynonymChange and a CreateSynonymChange. It then adjusts qualifiers per database: on SQL
 * Server the drop gets no private flag and the create is non-private, and on Oracle a lone catalog
 * name moves into the schema slot. When the snapshot flagged missingSchema on Oracle, an
 * OutputChange warning is put first in the returned array.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymChange;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.OutputChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class ChangedSynonymChangeGenerator extends LicenseCheckingChangeGenerator implements ChangedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Synonyms are handled only under a valid pro license; every other object type gets
        // PRIORITY_NONE regardless of license.
        if (Synonym.class.isAssignableFrom(objectType)) {
            if (!LicenseServiceUtils.isProLicenseValid()) {
                return PRIORITY_NONE;
            }
            return PRIORITY_DEFAULT;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return null;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Synonym synonym = (Synonym) changedObject;

        // Drop the existing synonym
        DropSynonymChange dropChange = new DropSynonymChange();
        dropChange.setSynonymName(synonym.getName());
        dropChange.setObjectType(synonym.getObjectType());
        // On SQL Server the drop leaves the private flag unset.
        if (!(referenceDatabase instanceof MSSQLDatabase)) {
            dropChange.setPrivate(synonym.isPrivate());
        }
        // Drop qualifiers follow the diff output control flags alone, without comparing against
        // the database defaults as the create does below.
        if (control.getIncludeCatalog()) {
            dropChange.setSynonymCatalogName(synonym.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            dropChange.setSynonymSchemaName(synonym.getSchema().getName());
        }

        // Recreate synonym
        CreateSynonymChange createChange = new CreateSynonymChange();
        createChange.setSynonymName(synonym.getName());
        createChange.setObjectName(synonym.getObjectName());
        boolean synonymPrivate = synonym.isPrivate();
        // SQL Server synonyms are re-created as non-private, so the create there never carries a
        // synonym catalog or schema.
        if (referenceDatabase instanceof MSSQLDatabase) {
            synonymPrivate = false;
        }
        createChange.setPrivate(synonymPrivate);
        createChange.setObjectType(synonym.getObjectType());
        // Only private synonyms get a qualifying catalog or schema on the create; a public one
        // stays unqualified.
        if (synonymPrivate && synonym.getSchema() != null) {
            if (control.getIncludeCatalog()) {
                createChange.setSynonymCatalogName(synonym.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                createChange.setSynonymSchemaName(synonym.getSchema().getName());
            }
        }
        if (synonym.getObjectSchema() != null) {

            // Target catalog and schema are compared to the reference defaults after trimming,
            // with null as empty and case ignored; e.g. object schema 'hr' against default 'HR'
            // counts as equal, so the schema is written only when includeSchema is set.
            boolean differentCatalog = !StringUtil.trimToEmpty(synonym.getObjectSchema().getCatalogName()).equalsIgnoreCase(StringUtil.trimToEmpty(referenceDatabase.getDefaultCatalogName()));
            boolean differentSchema = !StringUtil.trimToEmpty(synonym.getObjectSchema().getName()).equalsIgnoreCase(StringUtil.trimToEmpty(referenceDatabase.getDefaultSchemaName()));

            if (differentCatalog || control.getIncludeCatalog()) {
                createChange.setObjectCatalogName(synonym.getObjectSchema().getCatalogName());
            }

            if (differentSchema || control.getIncludeSchema()) {
                createChange.setObjectSchemaName(synonym.getObjectSchema().getName());
            }
        }

        // For Oracle, a catalog name set without a schema name is moved into the schema field and
        // the catalog cleared; e.g. synonym catalog 'APP' with no schema becomes schema 'APP'.
        if (referenceDatabase instanceof OracleDatabase) {
            if (createChange.getSynonymCatalogName() != null && createChange.getSynonymSchemaName() == null) {
                createChange.setSynonymSchemaName(createChange.getSynonymCatalogName());
                createChange.setSynonymCatalogName(null);
            }
            if (createChange.getObjectCatalogName() != null && createChange.getObjectSchemaName() == null) {
                createChange.setObjectSchemaName(createChange.getObjectCatalogName());
                createChange.setObjectCatalogName(null);
            }
        }

        // missingSchema reads as false when absent; when true on Oracle the warning precedes the
        // drop and create so it is output first.
        if (referenceDatabase instanceof OracleDatabase && changedObject.getAttribute("missingSchema", Boolean.FALSE).booleanValue()) {
            OutputChange outputChange = new OutputChange();
            outputChange.setMessage("No schema found for the object pointed to by this synonym. This may mean it references an object across database link. Please ensure the synonym is being created correctly.");

            return new Change[]{
                    outputChange,
                    dropChange,
                    createChange
            };

        } else {
            return new Change[]{
                    dropChange,
                    createChange
            };

        }
    }

}
