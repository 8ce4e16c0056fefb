package com.dradedex.liquibase.ext.sqlgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import com.dradedex.liquibase.ext.index.ProCreateIndexStatement;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.Scope;
import liquibase.change.AddColumnConfig;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.sql.Sql;
import org.junit.jupiter.api.Test;

class ProCreateIndexGeneratorPostgresTest {

    /** getPriority() and supports() hold the licence check; generateSql() is right behind it. */
    @Test
    void partialIndexIsCreatedWithItsWhereClause() throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase(Cli.env("TEST_PG_URL"), Cli.env("TEST_PG_USER"),
                Cli.env("TEST_PG_PASSWORD"), null, Scope.getCurrentScope().getResourceAccessor());
        try (Statement jdbc = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().createStatement()) {
            jdbc.execute("DROP TABLE IF EXISTS pidx_item");
            jdbc.execute("CREATE TABLE pidx_item (id int, active boolean)");
            ProCreateIndexStatement statement = new ProCreateIndexStatement("pidx_active", null, "public", "pidx_item",
                    false, null, (AddColumnConfig) new AddColumnConfig().setName("id"));
            statement.setWhere("active");
            Sql[] sql = new ProCreateIndexGeneratorPostgres().generateSql(statement, database, null);
            assertEquals("CREATE INDEX pidx_active ON public.pidx_item(id) WHERE active", sql[0].toSql());
            jdbc.execute(sql[0].toSql());
            ResultSet index = jdbc.executeQuery("SELECT pg_get_expr(indpred, indrelid) FROM pg_index WHERE indexrelid = 'pidx_active'::regclass");
            index.next();
            assertEquals("active", index.getString(1));
        } finally {
            database.close();
        }
    }
}
