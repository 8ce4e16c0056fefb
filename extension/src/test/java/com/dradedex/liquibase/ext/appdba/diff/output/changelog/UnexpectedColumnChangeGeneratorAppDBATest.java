package com.dradedex.liquibase.ext.appdba.diff.output.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.appdba.markunused.change.MarkUnusedChange;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.DropColumnChange;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorFactory;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;

/** An unexpected column becomes markUnused (Oracle's SET UNUSED) instead of dropColumn, on Oracle only. */
class UnexpectedColumnChangeGeneratorAppDBATest {

    @Test
    void unexpectedColumnIsMarkedUnused() throws Exception {
        OracleDatabase oracle = new OracleDatabase();
        Column column = new Column(Table.class, null, "APP", "EMP", "OLD_COL");
        column.getRelation().setSnapshotId("1");
        Change[] changes = new UnexpectedColumnChangeGeneratorAppDBA().fixUnexpected(column,
                new DiffOutputControl(false, true, false, null), oracle, oracle, null);

        assertEquals(1, changes.length);
        MarkUnusedChange markUnused = (MarkUnusedChange) changes[0];
        assertEquals("ALTER TABLE APP.EMP SET UNUSED (OLD_COL)",
                SqlGeneratorFactory.getInstance().generateSql(markUnused.generateStatements(oracle)[0], oracle)[0].toSql());
        assertEquals(false, markUnused.supports(new PostgresDatabase()));

        // markUnused is Oracle's: on PostgreSQL the host's generators drop the column, with the setting on too
        PostgresDatabase postgres = new PostgresDatabase();
        Change[] onPostgres = Scope.child(Map.of("liquibase.markUnusedNotDrop", true), () -> ChangeGeneratorFactory.getInstance()
                .fixUnexpected(column, new DiffOutputControl(false, true, false, null), postgres, postgres));
        assertEquals(DropColumnChange.class, onPostgres[0].getClass());
    }
}
