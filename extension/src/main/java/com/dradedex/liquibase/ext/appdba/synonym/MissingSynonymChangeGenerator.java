/*
 * Builds the change that creates a synonym found in the reference snapshot but absent from the
 * comparison one. Its ordering puts synonym changes after tables, views and stored procedures and
 * before foreign keys and indexes. fixMissing copies name, target, type and privacy into one
 * CreateSynonymChange and qualifies it from the snapshot schemas and the output control flags. On
 * Oracle it folds a lone catalog into the schema, and it puts an OutputChange warning first when
 * the snapshot flagged a missing target schema.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.OutputChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.StringUtil;

public class MissingSynonymChangeGenerator extends LicenseCheckingChangeGenerator implements MissingObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Synonym.class.isAssignableFrom(objectType)) {
            if (!LicenseServiceUtils.isProLicenseValid()) {
                return PRIORITY_NONE;
            }
            return PRIORITY_DEFAULT;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Changes for these types are ordered ahead of any synonym change.
        return new Class[]{
                Table.class,
                View.class,
                StoredProcedure.class
        };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Changes for these types are ordered after synonym changes.
        return new Class[]{
                ForeignKey.class,
                Index.class
        };
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisionDatabase, ChangeGeneratorChain chain) {
        Synonym synonym = (Synonym) missingObject;

        CreateSynonymChange change = new CreateSynonymChange();
        change.setSynonymName(synonym.getName());
        change.setObjectName(synonym.getObjectName());
        boolean synonymPrivate = synonym.isPrivate();
        // Here SQL Server forces the synonym private, and the test is on the comparison database
        // rather than the reference one.
        if (comparisionDatabase instanceof MSSQLDatabase) {
            synonymPrivate = true;
        }
        change.setPrivate(synonymPrivate);
        change.setObjectType(synonym.getObjectType());
        // Only private synonyms get catalog and schema qualifiers, subject to the control flags;
        // on SQL Server that applies whenever the synonym has a schema.
        if (synonymPrivate && synonym.getSchema() != null) {
            if (control.getIncludeCatalog()) {
                change.setSynonymCatalogName(synonym.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                change.setSynonymSchemaName(synonym.getSchema().getName());
            }
        }
        if (synonym.getObjectSchema() != null) {
            // An _actualObjectCatalogName attribute, when present, replaces the object schema's
            // catalog both in the default comparison and in the value written.
            String objectCatalogName = synonym.getAttribute("_actualObjectCatalogName", String.class);
            if (objectCatalogName == null) {
                objectCatalogName = synonym.getObjectSchema().getCatalogName();
            }

            // Names are trimmed, with null as empty, and compared without case; e.g. catalog
            // 'SALES' against default 'sales' is equal, so the catalog is written only if
            // includeCatalog is set.
            boolean differentCatalog = !StringUtil.trimToEmpty(objectCatalogName).equalsIgnoreCase(StringUtil.trimToEmpty(referenceDatabase.getDefaultCatalogName()));
            boolean differentSchema = !StringUtil.trimToEmpty(synonym.getObjectSchema().getName()).equalsIgnoreCase(StringUtil.trimToEmpty(referenceDatabase.getDefaultSchemaName()));

            if (differentCatalog || control.getIncludeCatalog()) {
                change.setObjectCatalogName(objectCatalogName);
            }

            if (differentSchema || control.getIncludeSchema()) {
                change.setObjectSchemaName(synonym.getObjectSchema().getName());
            }
        }

        // For Oracle, a catalog name set without a schema is moved into the schema field and the
        // catalog cleared, for both the synonym and its target.
        if (referenceDatabase instanceof OracleDatabase) {
            if (change.getSynonymCatalogName() != null && change.getSynonymSchemaName() == null) {
                change.setSynonymSchemaName(change.getSynonymCatalogName());
                change.setSynonymCatalogName(null);
            }
            if (change.getObjectCatalogName() != null && change.getObjectSchemaName() == null) {
                change.setObjectSchemaName(change.getObjectCatalogName());
                change.setObjectCatalogName(null);
            }
        }

        // missingSchema defaults to false; when true on Oracle the warning message is returned
        // ahead of the create change.
        if (referenceDatabase instanceof OracleDatabase && missingObject.getAttribute("missingSchema", Boolean.FALSE).booleanValue()) {
            OutputChange outputChange = new OutputChange();
            outputChange.setMessage("No schema found for the object pointed to by this synonym. This may mean it references an object across database link. Please ensure the synonym is being created correctly.");
            return new Change[]{
                    outputChange,
                    change
            };
        } else {
            return new Change[]{
                    change
            };
        }
    }

}
