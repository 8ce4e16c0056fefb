package com.dradedex.liquibase.ext.appdba.synonym;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymChange;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import org.junit.jupiter.api.Test;

class SynonymTest {

    private static String sql(Change change, Database database) {
        return sql(change.generateStatements(database), database);
    }

    private static String sql(SqlStatement[] statements, Database database) {
        return Arrays.stream(statements)
                .flatMap(s -> Stream.of(SqlGeneratorFactory.getInstance().generateSql(s, database)))
                .map(Sql::toSql).collect(Collectors.joining("; "));
    }

    @Test
    void createSynonymIsRefusedByItsOwnLicenceCheckFromCli() {
        Cli update = Cli.run(Cli.db("PG"), "update", "--changelog-file=changelogs/licensed-synonym.yaml");
        assertNotEquals(0, update.exitCode);
        assertTrue(update.output.contains("Change type 'createSynonym' requires a valid PRO license key."), update.output);
    }

    @Test
    void synonymSqlForEachDatabase() throws Exception {
        CreateSynonymChange create = new CreateSynonymChange();
        create.setSynonymName("emp_syn");
        create.setObjectSchemaName("hr");
        create.setObjectName("emp");
        create.setObjectType("table");
        create.setReplaceIfExists(true);
        DropSynonymChange drop = new DropSynonymChange();
        drop.setSynonymName("emp_syn");
        drop.setObjectType("table");

        assertEquals("CREATE OR REPLACE PUBLIC SYNONYM emp_syn FOR hr.emp", sql(create, new OracleDatabase()));
        assertEquals("DROP PUBLIC SYNONYM emp_syn", sql(create.generateRollbackStatements(new OracleDatabase()), new OracleDatabase()));
        assertEquals("CREATE OR REPLACE PUBLIC SYNONYM emp_syn FOR hr.emp", sql(create, new EnterpriseDBDatabase()));
        assertEquals("CREATE OR REPLACE PUBLIC ALIAS emp_syn FOR TABLE \"hr\".\"emp\"", sql(create, new DB2Database()));
        assertEquals("DROP PUBLIC ALIAS emp_syn", sql(drop, new DB2Database()));
        assertEquals("CREATE OR REPLACE PUBLIC ALIAS emp_syn FOR \"hr\".\"emp\"", sql(create, new Db2zDatabase()));

        create.setPrivate(true);
        create.setReplaceIfExists(null);
        create.setSynonymSchemaName("app");
        drop.setPrivate(true);
        drop.setSynonymSchemaName("app");
        assertEquals("CREATE SYNONYM app.emp_syn FOR hr.emp", sql(create, new MSSQLDatabase()));
        assertEquals("DROP SYNONYM app.emp_syn", sql(drop, new MSSQLDatabase()));
        assertEquals("CREATE SYNONYM app.emp_syn FOR hr.emp", sql(create, new OracleDatabase()));
    }

    @Test
    void aPublicSynonymWithASchemaIsAMistake() {
        CreateSynonymChange create = new CreateSynonymChange();
        create.setSynonymName("emp_syn");
        create.setSynonymSchemaName("app");
        create.setObjectName("emp");
        OracleDatabase oracle = new OracleDatabase();
        assertEquals(List.of("Cannot specify schema name for non-private synonyms"),
                SqlGeneratorFactory.getInstance().validate(create.generateStatements(oracle)[0], oracle).getErrorMessages());
    }

    @Test
    void missingAndChangedSynonymsBecomeChangelogChanges() {
        OracleDatabase oracle = new OracleDatabase();
        Synonym synonym = new Synonym(null, "APP", "EMP_SYN").setPrivate(true).setObjectSchema("HR", "HR").setObjectName("EMP");
        DiffOutputControl control = new DiffOutputControl(false, true, false, null);

        Change[] missing = new MissingSynonymChangeGenerator().fixMissing(synonym, control, oracle, oracle, null);
        assertEquals("CREATE SYNONYM APP.EMP_SYN FOR HR.EMP", sql(missing[0], oracle));

        Change[] changed = new ChangedSynonymChangeGenerator().fixChanged(synonym,
                new ObjectDifferences(new CompareControl()).addDifference("objectName", "EMP", "EMP_OLD"), control, oracle, oracle, null);
        assertEquals("DROP SYNONYM APP.EMP_SYN", sql(changed[0], oracle));
        assertEquals("CREATE SYNONYM APP.EMP_SYN FOR HR.EMP", sql(changed[1], oracle));
    }
}
