package com.dradedex.liquibase.ext.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.dradedex.liquibase.ext.appdba.type.CreateEnumTypeChange;
import com.dradedex.liquibase.ext.appdba.type.dto.EnumValue;
import com.dradedex.liquibase.ext.test.Cli;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import org.junit.jupiter.api.Test;

class LicenseValidationChangeTest {

    @Test
    void licensedChangeIsRefusedByItsOwnValidationFromCli() {
        List<String> pg = Cli.db("PG");
        Cli update = Cli.run(pg, "update", "--changelog-file=changelogs/licensed-enum.yaml");
        assertNotEquals(0, update.exitCode);
        assertTrue(update.output.contains("Change type 'createEnumType' requires a valid PRO license key."), update.output);
    }

    @Test
    void changeBehindTheCheckValidatesItsFieldsAndGeneratesSql() {
        PostgresDatabase database = new PostgresDatabase();
        CreateEnumTypeChange change = new CreateEnumTypeChange();
        change.setSchemaName("public");
        change.setEnumValues(Arrays.asList(new EnumValue("happy"), new EnumValue("sad")));
        SqlStatement[] statements = change.generateStatements(database);
        SqlGeneratorFactory generators = SqlGeneratorFactory.getInstance();

        ValidationErrors unnamed = generators.validate(statements[0], database);
        assertEquals(List.of("typeName is required"), unnamed.getErrorMessages());

        change.setTypeName("mood");
        statements = change.generateStatements(database);
        assertTrue(!generators.validate(statements[0], database).hasErrors());
        Sql[] sql = generators.generateSql(statements, database);
        assertArrayEquals(new String[]{"CREATE TYPE public.mood AS ENUM ('happy', 'sad')"},
                Arrays.stream(sql).map(Sql::toSql).toArray());
    }
}
