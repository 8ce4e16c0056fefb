package com.dradedex.liquibase.ext.storedlogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;
import liquibase.resource.DirectoryResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A changelog written as formatted SQL by the serializer (behind its licence priority) and read back by the host's parser. */
class ProFormattedSqlChangeLogSerializerTest {

    @TempDir
    Path dir;

    private static ChangeSet tableChangeSet(String filePath) {
        ChangeSet changeSet = new ChangeSet("table-1", "tester", false, false, filePath, null, null, null);
        CreateTableChange table = new CreateTableChange();
        table.setTableName("i9_fmt");
        table.addColumn(new ColumnConfig().setName("id").setType("int"));
        changeSet.addChange(table);
        return changeSet;
    }

    @Test
    void changelogWrittenAsFormattedSqlIsReadBack() throws Exception {
        ChangeSet procedure = new ChangeSet("proc-1", "tester", false, false, "changelog.postgresql.sql", null, null, null);
        CreateProcedureChange create = new CreateProcedureChange();
        create.setProcedureText("CREATE OR REPLACE PROCEDURE i9_p() LANGUAGE sql AS 'SELECT 1'");
        create.setReplaceIfExists(true);
        procedure.addChange(create);

        ProFormattedSqlChangeLogSerializer serializer = new ProFormattedSqlChangeLogSerializer();
        try (OutputStream out = Files.newOutputStream(dir.resolve("changelog.postgresql.sql"))) {
            serializer.write(List.of(tableChangeSet("changelog.postgresql.sql"), procedure), out);
        }
        String written = Files.readString(dir.resolve("changelog.postgresql.sql"));
        assertTrue(written.startsWith("-- liquibase formatted sql\n\n-- changeset tester:table-1 splitStatements:false"), written);
        assertTrue(written.contains("-- changeset tester:proc-1 splitStatements:true"), written);

        DatabaseChangeLog changeLog = new FormattedSqlChangeLogParser().parse("changelog.postgresql.sql",
                new ChangeLogParameters(), new DirectoryResourceAccessor(dir));
        List<ChangeSet> read = changeLog.getChangeSets();
        assertEquals(2, read.size());
        assertTrue(((RawSQLChange) read.get(0).getChanges().get(0)).getSql().startsWith("CREATE TABLE i9_fmt (id INTEGER)"));
        assertTrue(((RawSQLChange) read.get(1).getChanges().get(0)).isSplitStatements());

        // On DB2 the serializer leaves out " splitStatements:false"
        assertFalse(serializer.serialize(tableChangeSet("changelog.db2.sql"), true).contains("splitStatements"));
    }
}
