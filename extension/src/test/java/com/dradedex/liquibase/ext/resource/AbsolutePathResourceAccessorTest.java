package com.dradedex.liquibase.ext.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.resource.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbsolutePathResourceAccessorTest {

    @Test
    void findsAFileWhoseDirectoryRepeatsItsName(@TempDir Path dir) throws Exception {
        Path file = Files.createDirectories(dir.resolve("a.sql.d")).resolve("a.sql");
        Files.writeString(file, "select 1;");
        Scope.child(Map.of(), () -> {
            List<Resource> found = new AbsolutePathResourceAccessor().getAll(file.toString());
            assertEquals(1, found.size());
            assertEquals(file.toUri(), found.get(0).getUri());
        });
    }
}
