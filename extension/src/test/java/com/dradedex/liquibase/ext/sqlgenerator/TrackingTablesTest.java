package com.dradedex.liquibase.ext.sqlgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateDatabaseChangeLogLockTableStatement;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import org.junit.jupiter.api.Test;

/** The generated SQL of the tracking tables on DB2 for z/OS and MySQL, and where their licence checks stop it. */
class TrackingTablesTest {

    @Test
    void db2zTrackingTables() throws Exception {
        Db2zDatabase db2z = new Db2zDatabase();
        assertEquals(List.of("CREATE TABLE DATABASECHANGELOG (ID VARCHAR(255) NOT NULL, AUTHOR VARCHAR(255) NOT NULL, "
                + "FILENAME VARCHAR(255) NOT NULL, DATEEXECUTED TIMESTAMP NOT NULL, ORDEREXECUTED INTEGER NOT NULL, "
                + "EXECTYPE VARCHAR(10) NOT NULL, MD5SUM VARCHAR(35), DESCRIPTION VARCHAR(255), COMMENTS VARCHAR(255), "
                + "TAG VARCHAR(255), LIQUIBASE VARCHAR(20), CONTEXTS VARCHAR(255), LABELS VARCHAR(255), "
                + "DEPLOYMENT_ID VARCHAR(10), PRIMARY KEY(ID, AUTHOR, FILENAME))"),
                sql(new CreateDatabaseChangeLogTableStatement(), db2z));
        assertEquals(List.of("CREATE TABLE DATABASECHANGELOGLOCK (ID INTEGER NOT NULL, LOCKED SMALLINT NOT NULL, "
                + "LOCKGRANTED TIMESTAMP, LOCKEDBY VARCHAR(255), PRIMARY KEY (ID))"),
                sql(new CreateDatabaseChangeLogLockTableStatement(), db2z));

        // a chosen database and tablespace is a licensed setting
        Scope.child(Map.of(ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey(), "LBDB",
                ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey(), "LBTS"), () -> {
            Exception refused = assertThrows(Exception.class, () -> sql(new CreateDatabaseChangeLogTableStatement(), db2z));
            assertEquals(true, refused.getMessage().contains("Using DB2z tracking table customization properties requires a valid "), refused.getMessage());
        });

        // behind the generators' validate check: an index without both database and tablespace is an error
        Scope.child(Map.of(ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey(), "LBDB",
                ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getKey(), "LOCK_IDX"), () ->
                assertEquals(List.of("'liquibase.db2z.databasechangeloglockIndex' requires both 'liquibase.db2z.changelogTablesDatabase' "
                        + "and 'liquibase.db2z.changelogTablesTablespace' to be set"),
                        ProDb2zConfiguration.validateTrackingTablesLocationConsistency().getErrorMessages()));
    }

    @Test
    void mySqlChangelogTable() {
        // without a licence the generator stands last (its priority) and the host's table, without a key, is made
        MySQLDatabase mysql = new MySQLDatabase();
        String table = sql(new CreateDatabaseChangeLogTableStatement(), mysql).get(0);
        assertEquals(true, table.startsWith("CREATE TABLE databasechangelog (ID VARCHAR(255) NOT NULL") && !table.contains("PRIMARY KEY"), table);

        // right behind it, the composite primary key setting is refused by its own licence check
        Exception refused = assertThrows(Exception.class, () -> new ProCreateDatabaseChangeLogTableGenerator()
                .generateSql(new CreateDatabaseChangeLogTableStatement(), mysql, null));
        assertEquals(true, refused.getCause().getMessage().contains("'mysql-enable-dbcl-primary-key' requires a valid license key"));
    }

    private static List<String> sql(SqlStatement statement, Database db) {
        return Arrays.stream(SqlGeneratorFactory.getInstance().generateSql(statement, db)).map(Sql::toSql).toList();
    }
}
