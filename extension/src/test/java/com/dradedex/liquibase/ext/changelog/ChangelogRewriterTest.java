package com.dradedex.liquibase.ext.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.dradedex.liquibase.ext.changelog.ChangelogRewriter.MOD_TYPE;
import liquibase.ContextExpression;
import liquibase.Labels;
import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The changelog rewriters, with the test doing the caller's part: parse a changelog, set new labels or contexts on
 * its changesets, and have the rewriter that the factory picks write them into the file's text.
 */
class ChangelogRewriterTest {

    @TempDir
    Path dir;

    private String rewrite(String file, MOD_TYPE modType, String labels, String contexts) throws Exception {
        ResourceAccessor accessor = new DirectoryResourceAccessor(dir);
        return Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), accessor), () -> {
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(file, accessor)
                .parse(file, new ChangeLogParameters(), accessor);
            for (ChangeSet changeSet : changeLog.getChangeSets()) {
                changeSet.setLabels(new Labels(labels + "_" + changeSet.getId()));
                changeSet.setContextFilter(new ContextExpression(contexts));
            }
            ChangelogRewriter rewriter = Scope.getCurrentScope().getSingleton(ChangelogRewriterFactory.class)
                .createChangelogRewriter(file, changeLog, null, modType);
            return rewriter.handle(read(file));
        });
    }

    private String read(String file) throws Exception {
        return Files.readString(dir.resolve(file), StandardCharsets.UTF_8);
    }

    private void write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8);
    }

    private static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
            + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n" + body + "</databaseChangeLog>\n";
    }

    @Test
    void xmlRewriterSetsLabelsInTheFileAndItsIncludedFile() throws Exception {
        write("root.xml", xml(
            "<!-- <changeSet id=\"c\" author=\"me\"><comment>commented out</comment></changeSet> -->\n"
                + "<changeSet id=\"1\" author=\"me\"><comment>first</comment>\n<sql>select 1</sql></changeSet>\n"
                + "<changeSet id=\"2\" author=\"me\" labels=\"old\">\n<sql>select 2</sql></changeSet>\n"
                + "<changeSet id=\"3\" author=\"me\" ignore=\"true\">\n<sql>select 3</sql></changeSet>\n"
                + "<include file=\"sub/child.xml\"/>\n"));
        write("sub/child.xml", xml("<changeSet id=\"4\" author=\"me\">\n<sql>select 4</sql></changeSet>\n"));
        write("other.xml", xml("<changeSet id=\"5\" author=\"me\">\n<sql>select 5</sql></changeSet>\n"));

        String root = rewrite("root.xml", MOD_TYPE.LABELS, "new", null);
        assertTrue(root.contains("<changeSet id=\"1\" author=\"me\" labels=\"new_1\"><comment>first</comment>"), root);
        assertTrue(root.contains("<changeSet id=\"2\" author=\"me\" labels=\"new_2\">"), root);
        assertTrue(root.contains("<changeSet id=\"3\" author=\"me\" ignore=\"true\">"), root);
        assertTrue(root.contains("<changeSet id=\"c\" author=\"me\"><comment>"), root);
        assertTrue(read("sub/child.xml").contains("<changeSet id=\"4\" author=\"me\" labels=\"new_4\">"));

        // the factory hands out the same rewriter for the next file; the first file's comment must not hide its changeset
        assertTrue(rewrite("other.xml", MOD_TYPE.CONTEXTS, null, "test")
            .contains("<changeSet id=\"5\" author=\"me\" context=\"test\">"));
    }

    @Test
    void yamlRewriterReplacesAndAddsContextsAndTheResultParses() throws Exception {
        write("cl.yaml", "databaseChangeLog:\n"
            + "  - changeSet:\n      id: 1\n      author: me\n      context: \"old\"\n      changes:\n"
            + "        - sql:\n            sql: select 1\n"
            + "  - changeSet:\n      id: 2\n      author: me\n      changes:\n"
            + "        - sql:\n            sql: select 2\n");
        String result = rewrite("cl.yaml", MOD_TYPE.CONTEXTS, null, "dev");
        assertTrue(result.contains("      id: 1\n      author: me\n      context: \"dev\"\n      changes:"), result);
        assertTrue(result.contains("      id: 2\n      author: me\n      context:  \"dev\"\n      changes:"), result);
        write("cl.yaml", result);
        assertEquals(result, rewrite("cl.yaml", MOD_TYPE.CONTEXTS, null, "dev"));
    }

    @Test
    void yamlRewriterAddsLabelsAfterAnIgnoredChangeSetWithLabels() throws Exception {
        write("cl.yaml", "databaseChangeLog:\n"
            + "  - changeSet:\n      id: 1\n      author: me\n      ignore: true\n      labels: old\n      changes:\n"
            + "        - sql:\n            sql: select 1\n"
            + "  - changeSet:\n      id: 2\n      author: me\n      changes:\n"
            + "        - sql:\n            sql: select 2\n");
        String result = rewrite("cl.yaml", MOD_TYPE.LABELS, "rel", null);
        assertTrue(result.contains("      author: me\n      labels:  \"rel_2\"\n      changes:"), result);
    }

    @Test
    void jsonRewriterSetsLabels() throws Exception {
        write("cl.json", "{ \"databaseChangeLog\": [\n"
            + "  { \"changeSet\": {\n    \"id\": \"1\",\n    \"author\": \"me\",\n    \"labels\": \"old\",\n    \"changes\": [\n"
            + "      { \"sql\": { \"sql\": \"select 1\" } } ] } },\n"
            + "  { \"changeSet\": {\n    \"id\": \"2\",\n    \"author\": \"me\",\n    \"changes\": [\n"
            + "      { \"sql\": { \"sql\": \"select 2\" } } ] } }\n] }\n");
        String result = rewrite("cl.json", MOD_TYPE.LABELS, "rel", null).replace(System.lineSeparator(), "\n");
        assertTrue(result.contains("    \"labels\": \"rel_1\",\n    \"changes\""), result);
        assertTrue(result.contains("    \"author\": \"me\",\n    \"labels\": \"rel_2\",\n    \"changes\""), result);
    }

    @Test
    void jsonRewriterRewritesLabelsAfterACommentNamingChanges() throws Exception {
        write("cl.json", "{ \"databaseChangeLog\": [\n"
            + "  { \"changeSet\": {\n    \"id\": \"1\",\n    \"author\": \"me\",\n    \"comment\": \"records changes\",\n"
            + "    \"labels\": \"old\",\n    \"changes\": [\n      { \"sql\": { \"sql\": \"select 1\" } } ] } }\n] }\n");
        String result = rewrite("cl.json", MOD_TYPE.LABELS, "rel", null).replace(System.lineSeparator(), "\n");
        assertTrue(result.contains("    \"comment\": \"records changes\",\n    \"labels\": \"rel_1\",\n    \"changes\""), result);
    }

    @Test
    void formattedSqlRewriterSetsLabelsAndRefusesAPlainSqlFile() throws Exception {
        write("cl.sql", "--liquibase formatted sql\n\n--changeset me:1 labels:old\nselect 1;\n\n--changeset me:2\nselect 2;\n");
        String result = rewrite("cl.sql", MOD_TYPE.LABELS, "x", null);
        assertTrue(result.contains("--changeset me:1 labels:x_1"), result);
        assertTrue(result.contains("--changeset me:2 labels:x_2"), result);

        write("plain.sql", "select 1;\n");
        String refused = org.junit.jupiter.api.Assertions.assertThrows(liquibase.exception.LiquibaseException.class, () -> {
            FormattedSqlChangelogRewriter rewriter = new FormattedSqlChangelogRewriter();
            rewriter.setChangelogFile("plain.sql");
            rewriter.setModType(MOD_TYPE.LABELS);
            rewriter.handle("select 1;\n");
        }).getMessage();
        assertEquals("Changelog file 'plain.sql' is not in the formatted SQL format", refused);
    }

    @Test
    void formattedSqlRewriterWritesLabelsHoldingADollarSign() throws Exception {
        write("cl.sql", "--liquibase formatted sql\n\n--changeset me:1 labels:old\nselect 1;\n");
        assertTrue(rewrite("cl.sql", MOD_TYPE.LABELS, "v$x", null).contains("--changeset me:1 labels:v$x_1\n"));
    }
}
