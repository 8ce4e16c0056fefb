package com.dradedex.liquibase.ext.diff.output.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.HashSet;
import java.util.TreeSet;

import com.dradedex.liquibase.ext.change.view.RenameViewColumnChange;
import com.dradedex.liquibase.ext.change.view.RenameViewColumnsAndUpdateBodyChange;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.ChangedViewChangeGenerator;
import liquibase.executor.ExecutorService;
import liquibase.structure.core.Column;
import liquibase.structure.core.View;
import org.junit.jupiter.api.Test;

/** A PostgreSQL view whose columns were renamed: the service's changes, applied, bring the old form to the new. */
class ViewColumnRenameServiceTest {

    private static Database open(String url, String... views) throws Exception {
        Connection connection = DriverManager.getConnection(url, Cli.env("TEST_PG_USER"), Cli.env("TEST_PG_PASSWORD"));
        try (Statement st = connection.createStatement()) {
            st.execute("DROP VIEW IF EXISTS i9_vr_plain, i9_vr_body; DROP TABLE IF EXISTS i9_vr_t");
            st.execute("CREATE TABLE i9_vr_t (id int, name text)");
            for (String view : views) {
                st.execute(view);
            }
        }
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
    }

    private static Map<View, ObjectDifferences> changedViews(Database reference, Database target) throws Exception {
        DiffResult diff = DiffGeneratorFactory.getInstance().compare(reference, target,
                new CompareControl(new HashSet<>(Arrays.asList(View.class, Column.class))));
        return diff.getChangedObjects(View.class);
    }

    @Test
    void renamedViewColumnsAreRenamedAndTheBodyReplaced() throws Exception {
        Database reference = open(Cli.env("TEST_PG_URL"),
                "CREATE VIEW i9_vr_plain AS SELECT id, name AS full_name FROM i9_vr_t",
                "CREATE VIEW i9_vr_body AS SELECT id, upper(name) AS label FROM i9_vr_t");
        Database target = open(Cli.env("TEST_PG_URL2"),
                "CREATE VIEW i9_vr_plain AS SELECT id, name AS nick FROM i9_vr_t",
                "CREATE VIEW i9_vr_body AS SELECT id, name AS title FROM i9_vr_t");
        try (reference; target) {
            check(reference, target);
        }
    }

    private static void check(Database reference, Database target) throws Exception {
        ViewColumnRenameService service = new ViewColumnRenameService();
        TreeSet<ChangeGenerator> host = new TreeSet<>((a, b) -> 0);
        host.add(new ChangedViewChangeGenerator());
        DiffOutputControl control = new DiffOutputControl(false, false, false, null);

        Map<View, ObjectDifferences> changed = changedViews(reference, target);
        assertEquals(2, changed.size());
        for (Map.Entry<View, ObjectDifferences> entry : changed.entrySet()) {
            Change[] changes = service.fixChanged(entry.getKey(), entry.getValue(), control, reference, target,
                    new ChangeGeneratorChain(host));
            assertEquals(1, changes.length);
            if (entry.getKey().getName().equals("i9_vr_plain")) {
                RenameViewColumnChange rename = (RenameViewColumnChange) changes[0];
                assertEquals("nick->full_name", rename.getOldColumnName() + "->" + rename.getNewColumnName());
            } else {
                RenameViewColumnsAndUpdateBodyChange bundled = (RenameViewColumnsAndUpdateBodyChange) changes[0];
                assertEquals("title->label", bundled.getOldColumnNames() + "->" + bundled.getNewColumnNames());
                assertTrue(bundled.getOldBody().contains("AS title") && bundled.getNewBody().contains("upper("), bundled.getNewBody());
            }
            for (Change change : changes) {
                Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", target)
                        .execute(change, null);
            }
        }
        assertEquals(0, changedViews(reference, target).size());
    }
}
