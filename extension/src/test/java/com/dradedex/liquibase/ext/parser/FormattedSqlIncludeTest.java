package com.dradedex.liquibase.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.junit.jupiter.api.Test;

/** Formatted SQL include and includeAll, right behind the parser's licence check. */
class FormattedSqlIncludeTest {

    private final ProFormattedSqlChangeLogParser parser = new ProFormattedSqlChangeLogParser();

    private static DatabaseChangeLog changeLog() {
        DatabaseChangeLog changeLog = new DatabaseChangeLog("parsers/main.sql");
        changeLog.setChangeLogParameters(new ChangeLogParameters());
        return changeLog;
    }

    private static List<String> ids(DatabaseChangeLog changeLog) {
        return changeLog.getChangeSets().stream().map(ChangeSet::getId).collect(Collectors.toList());
    }

    @Test
    void includeAndIncludeAllAddTheChangeSetsOfTheNamedFiles() throws Exception {
        ClassLoaderResourceAccessor resources = new ClassLoaderResourceAccessor();
        Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), resources), () -> {
            DatabaseChangeLog changeLog = changeLog();
            Matcher include = parser.INCLUDE_PATTERN.matcher("--include file:parsers/formatted.sql");
            assertTrue(include.matches());
            assertTrue(ProFormattedChangelogParserUtil.handleInclude(changeLog, resources, include));
            assertEquals(List.of("sql-1", "sql-2", "sql-3"), ids(changeLog));

            DatabaseChangeLog all = changeLog();
            Matcher includeAll = parser.INCLUDE_ALL_PATTERN.matcher("--includeAll path:parsers/all/");
            assertTrue(includeAll.matches());
            assertTrue(ProFormattedChangelogParserUtil.handleIncludeAll(all, resources, includeAll));
            assertEquals(List.of("all-1", "all-2"), ids(all));
        });
    }

    @Test
    void includeAllLabelsAreUnquotedAndExpandedAsIncludeLabelsAre() throws Exception {
        ClassLoaderResourceAccessor resources = new ClassLoaderResourceAccessor();
        Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), resources), () -> {
            DatabaseChangeLog all = changeLog();
            all.getChangeLogParameters().set("lbl", "second");
            Matcher includeAll = parser.INCLUDE_ALL_PATTERN.matcher("--includeAll path:parsers/all/ labels:\"first,${lbl}\"");
            assertTrue(includeAll.matches());
            assertTrue(ProFormattedChangelogParserUtil.handleIncludeAll(all, resources, includeAll));
            assertEquals(Set.of("first", "second"), all.getChangeSets().get(0).getChangeLog().getIncludeLabels().getLabels());
        });
    }
}
