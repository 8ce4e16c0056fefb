package com.dradedex.liquibase.ext.command.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.dradedex.liquibase.ext.changelog.validate.ValidateChangeLogIteratorHelper;
import com.dradedex.liquibase.ext.command.validate.contentextractor.ChangeSetContentExtractor;
import com.dradedex.liquibase.ext.command.validate.contentextractor.XmlChangeSetContentExtractor;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.InvalidParameterNamesValidatorFilter;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.InvalidSyntaxValidatorFilter;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.ValidatorFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;
import org.junit.jupiter.api.Test;

/**
 * The changelog validation helpers, with the test doing the caller's part: read changesets from a changelog's text,
 * run the validator filters on them, and format the rejected ones.
 */
class ChangelogValidationTest {

    private static String validate(List<RawChangeSet> changeSets) {
        List<ChangeSetFilterResult> errors = new ArrayList<>();
        for (RawChangeSet changeSet : changeSets) {
            for (ValidatorFilter filter : List.of(new InvalidParameterNamesValidatorFilter(), new InvalidSyntaxValidatorFilter())) {
                ChangeSetFilterResult result = filter.accepts(changeSet);
                if (!result.isAccepted()) {
                    errors.add(result);
                }
            }
        }
        return errors.isEmpty() ? "" : ValidateCommandStepHelper.formatGroupedErrors(ValidateCommandStepHelper.groupErrorsByChangeset(errors));
    }

    @Test
    void xmlChangeSetsWithABadAttributeNameAreReportedWithTheirLine() {
        String xml = "<databaseChangeLog>\n"
            + "  <!-- <changeSet id=\"0\" author=\"me\" bogus=\"x\"></changeSet> -->\n"
            + "  <changeSet id=\"1\" author=\"me\" lables=\"a\" contextFilter=\"dev\" runWithSpoolFile=\"s.log\">\n"
            + "    <sql>select 1</sql>\n  </changeSet>\n"
            + "  <changeSet id=\"2\" author=\"me\" runWith=\"sqlplus\" labels=\"a, b\">\n"
            + "    <sql>select 2</sql>\n    <sql>select 3</sql>\n  </changeSet>\n"
            + "</databaseChangeLog>\n";
        ChangeSetContentExtractor extractor = new XmlChangeSetContentExtractor();
        List<RawChangeSet> changeSets = extractor.extractChangeSets("db/cl.xml", "xml", xml);

        assertEquals(2, changeSets.size());
        ProRawChangeSet sqlplus = (ProRawChangeSet) changeSets.get(1);
        assertEquals("select 2\nselect 3", sqlplus.getSqlContent());
        assertEquals("a,b", sqlplus.getLabels());
        assertEquals("Validate analysis has identified the following validation errors:\n\n"
            + "Changeset 'me:1' at db/cl.xml:3:\n"
            + "  - attributeNames: Invalid attribute name(s) found in changeset\n\t- 'lables' is not a valid changeset attribute."
            + " Learn more: https://docs.liquibase.com/community/user-guide-5-0/what-are-attributes\n\n", validate(changeSets));
    }

    @Test
    void xmlSelfClosingChangeSetKeepsTheNextAndSqlIsReadWithoutMarkup() {
        String xml = "<databaseChangeLog>\n  <changeSet id=\"1\" author=\"me\"/>\n"
            + "  <changeSet id=\"2\" author=\"me\" runWith=\"sqlplus\" labels=\" x \">\n"
            + "    <preConditions><sqlCheck expectedResult=\"0\">select 0</sqlCheck></preConditions>\n"
            + "    <sql><![CDATA[select 1 where a < 2]]></sql>\n    <sql>select 2 where b &gt; 1</sql>\n  </changeSet>\n"
            + "</databaseChangeLog>\n";
        List<RawChangeSet> changeSets = new XmlChangeSetContentExtractor().extractChangeSets("db/cl.xml", "xml", xml);

        assertEquals(List.of("1", "2"), changeSets.stream().map(RawChangeSet::getId).toList());
        ProRawChangeSet sqlplus = (ProRawChangeSet) changeSets.get(1);
        assertEquals("x", sqlplus.getLabels());
        assertEquals("select 1 where a < 2\nselect 2 where b > 1", sqlplus.getSqlContent());
    }

    @Test
    void sqlChangeSetPropertiesWrittenWithEqualsAreReported() {
        RawChangeSet good = new RawChangeSet("me", "1", "cl.sql", 3);
        good.setChangeLogFormat("sql");
        good.setAllParsedAttributeNames(Set.of("labels"));
        RawChangeSet bad = new RawChangeSet("me", "2", "cl.sql", 7);
        bad.setChangeLogFormat("sql");
        bad.setAllParsedAttributeNames(Set.of("context=dev"));

        String report = validate(List.of(good, bad));
        assertTrue(report.contains("Changeset 'me:2' at cl.sql:7:\n"), report);
        assertTrue(report.contains("  - syntax: Invalid syntax found in changeset"
            + System.lineSeparator() + "\t- 'context=dev': SQL format requires ':' separator, not '='."), report);
        assertTrue(report.contains("'context=dev' is not a valid changeset attribute"), report);
        assertTrue(!report.contains("me:1"), report);
    }

    @Test
    void includesAndRollbackFilesAreFoundOutsideComments() {
        String xml = "<include file=\"a.xml\"/>\n<!-- <include file=\"old.xml\"/> -->\n<includeAll path=\"more/\"/>\n"
            + "<changeSet id=\"1\" author=\"me\"><rollback><sqlFile path=\"undo.sql\"/></rollback></changeSet>";
        assertEquals(List.of("a.xml"), ValidateChangeLogIteratorHelper.extractIncludeFiles(xml, "xml"));
        assertEquals(List.of("more/"), ValidateChangeLogIteratorHelper.extractIncludeAllDirectories(xml, "xml"));
        assertEquals(List.of("undo.sql"), ValidateChangeLogIteratorHelper.extractRollbackSqlFiles(xml, "xml"));

        String yaml = "databaseChangeLog:\n  - include:\n      file: b.yaml\n  - include:\n      relativeToChangelogFile: true\n"
            + "      file: c.yaml\n";
        assertEquals(List.of("b.yaml", "c.yaml"), ValidateChangeLogIteratorHelper.extractIncludeFiles(yaml, "yml"));

        String sql = "--liquibase formatted sql\n--include file:d.sql\n/* --include file:e.sql */\n--rollbackSqlFile path:\"u.sql\"\n";
        assertEquals(List.of("d.sql"), ValidateChangeLogIteratorHelper.extractIncludeFiles(sql, "sql"));
        assertEquals(List.of("u.sql"), ValidateChangeLogIteratorHelper.extractRollbackSqlFiles(sql, "sql"));

        assertEquals("db/b.xml", ValidateChangeLogIteratorHelper.resolveIncludePath("../b.xml", "db/sub/a.xml"));
    }
}
