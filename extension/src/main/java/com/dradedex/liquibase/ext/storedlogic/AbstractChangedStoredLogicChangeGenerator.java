/*
 * Base for ChangedObjectChangeGenerator subclasses that takes part only while a Pro license is
 * valid and runs after tables, views and columns. It also gives subclasses a helper that turns an
 * Oracle CREATE body into CREATE OR REPLACE.
 */
package com.dradedex.liquibase.ext.storedlogic;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public abstract class AbstractChangedStoredLogicChangeGenerator extends AbstractChangeGenerator
                implements ChangedObjectChangeGenerator {

        private static final Class<?>[] CLASSES = {
                        Table.class,
                        View.class,
                        Column.class
        };

        @Override
        public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
                // Without a valid Pro license this returns PRIORITY_NONE for every object type, so
                // the generator is not picked.
                if (!LicenseServiceUtils.isProLicenseValid()) {
                        return PRIORITY_NONE;
                } else {
                        return 1;
                }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends DatabaseObject>[] runAfterTypes() {
                // The cast is unchecked because Java cannot create a generic array, and the same
                // static array is returned on every call.
                return (Class<? extends DatabaseObject>[]) CLASSES;
        }

        @Override
        public Class<? extends DatabaseObject>[] runBeforeTypes() {
                return null;
        }

        /**
         * For Oracle, trims the body and turns a leading CREATE into CREATE OR REPLACE
         * unless it already starts with CREATE OR.
         *
         * @param body Body of the stored logic
         * @param database Current database
         * @return Converted text if applicable
         */
    protected String convertToReplace(String body, Database database) {
         // For any other database the body is returned as given, untrimmed.
         if (database instanceof OracleDatabase) {
            // Trimming first lets the ^CREATE anchor match text that began with whitespace, so "
            // CREATE PROCEDURE p" becomes "CREATE OR REPLACE PROCEDURE p".
            body = body.trim();
            // The match is case-sensitive, so a lowercase "create" is left unchanged.
            if (!body.startsWith("CREATE OR")) {
                    body = body.replaceFirst("^CREATE ", "CREATE OR REPLACE ");
            }
        }

        return body;
    }

}
