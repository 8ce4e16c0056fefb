/*
 * Replaces the standard change-log table generator on MySQL, but not MariaDB, when a valid Pro
 * license is present. When the primary key option is on, it turns ID, AUTHOR and FILENAME into a
 * composite primary key while keeping the base table's column order; otherwise it returns the base
 * definition unchanged.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.MySqlConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.CreateDatabaseChangeLogTableGenerator;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import liquibase.statement.core.CreateTableStatement;

public class ProCreateDatabaseChangeLogTableGenerator extends CreateDatabaseChangeLogTableGenerator {

    private static final String COMPOSITE_PK_CONSTRAINT_NAME = "DATABASECHANGELOG_PK";
    private static final List<String> PK_COLUMNS_LIST = Arrays.asList("ID", "AUTHOR", "FILENAME");

    /**
     * Outranks the base generator by one with a valid license; otherwise returns -1 so it is not
     * chosen.
     */
    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return super.getPriority() + 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean supports(CreateDatabaseChangeLogTableStatement statement, Database database) {
        // MariaDB is excluded explicitly because its database class is a kind of MySQL database.
        return database instanceof MySQLDatabase && !(database instanceof MariaDBDatabase);
    }

    @Override
    protected CreateTableStatement getCreateTableStatement(Database database) {
        if (MySqlConfiguration.ENABLE_PRIMARY_KEY.getCurrentValue()) {
            CreateTableStatement createTableStatement = super.getCreateTableStatement(database);

            String charTypeName = getCharTypeName(database);

            // Keeps the base column order before the three key columns are removed and added back
            // as key columns.
            List<String> initialColumns = new ArrayList<>(createTableStatement.getColumns());
            createTableStatement.getColumns().removeAll(PK_COLUMNS_LIST);

            // Each key column gets NOT NULL and the shared constraint name, with the same sizes
            // the base generator uses.
            createTableStatement.addPrimaryKeyColumn("ID", DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + getIdColumnSize() + ")", database), null, COMPOSITE_PK_CONSTRAINT_NAME, null, new NotNullConstraint())
                    .addPrimaryKeyColumn("AUTHOR", DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + getAuthorColumnSize() + ")", database), null, COMPOSITE_PK_CONSTRAINT_NAME, null, new NotNullConstraint())
                    .addPrimaryKeyColumn("FILENAME", DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + getFilenameColumnSize() + ")", database), null, COMPOSITE_PK_CONSTRAINT_NAME, null, new NotNullConstraint());

            // The re-added key columns may land in other positions, so the saved names are written
            // back by index. For example, a base order ID, AUTHOR, FILENAME, DATEEXECUTED, where
            // the three come back after DATEEXECUTED, is restored to ID, AUTHOR, FILENAME,
            // DATEEXECUTED.
            for (int i = 0; i < initialColumns.size(); i++) {
                createTableStatement.getColumns().set(i, initialColumns.get(i));
            }

            return createTableStatement;
        } else {
            return super.getCreateTableStatement(database);
        }
    }
}
