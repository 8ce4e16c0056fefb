/*
 * Produces the single change that creates a trigger found in the reference database but absent
 * from the target. It copies name, body, table and disabled state from the trigger and fills
 * catalog and schema as the output control allows. It then adds SQL Server specifics and returns
 * the change through wrapWithQuotedIdentifier.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class MissingTriggerChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database
			database) {
		if (Trigger.class.isAssignableFrom(objectType)) {
			return 101;
		}
		return PRIORITY_NONE;
	}

	@Override
	public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control,
				   Database referenceDatabase, Database comparisionDatabase, ChangeGeneratorChain chain) {
		CreateTriggerChange createTriggerChange = new CreateTriggerChange();
		Trigger creating_trigger = ((Trigger) missingObject);
		createTriggerChange.setTriggerBody(creating_trigger.getBody());
		createTriggerChange.setTriggerName(creating_trigger.getName());
		// A CATALOG scope is set only for SQL Server comparisons where the trigger has its own
		// catalog.
		if (comparisionDatabase instanceof MSSQLDatabase && ((Trigger) missingObject).getCatalog() != null) {
				createTriggerChange.setScope("CATALOG");
		}
		createTriggerChange.setTableName(creating_trigger.getTableName());
		createTriggerChange.setDisabled(creating_trigger.isDisabled());
		if (control.getIncludeCatalog()) {
			// The trigger's own catalog takes precedence; with none, the schema's catalog name is
			// used, and with neither the catalog stays unset.
			if (((Trigger) missingObject).getCatalog() == null) {
				if (missingObject.getSchema() != null) {
					createTriggerChange.setCatalogName(missingObject.getSchema().getCatalogName());
				}
			} else {
					createTriggerChange.setCatalogName(((Trigger) missingObject).getCatalog().getName());
				}
			}

		if (control.getIncludeSchema() && missingObject.getSchema() != null) {
			createTriggerChange.setSchemaName(creating_trigger.getSchema().getName());
		}

		// On a SQL Server reference, replaceIfExists is set unless the upper-cased body contains
		// AS EXTERNAL NAME; for example, a body containing "as external name Asm.Cls.M" keeps the
		// default.
		if (referenceDatabase instanceof MSSQLDatabase) {
			if (!createTriggerChange.getTriggerBody().toUpperCase().contains("AS EXTERNAL NAME")) {
				createTriggerChange.setReplaceIfExists(true);
			}
		}
		return wrapWithQuotedIdentifier(missingObject, referenceDatabase, new Change[]{createTriggerChange});
	}
}
