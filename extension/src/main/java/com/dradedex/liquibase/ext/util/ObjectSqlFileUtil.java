/*
 * Writes the SQL of a database object to its own file and extracts object and schema names from
 * SQL text. The writeObjectSql overloads all funnel into the three-argument one. It builds a
 * relative path from the object type and name, adds a content-based suffix for triggers, and adds
 * a catalog or schema folder according to the DiffOutputControl in the current Scope. It then
 * writes the file under the "DiffToChangeLog.externalFilesDir" resource, so both scope values must
 * be set before calling it.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import liquibase.Scope;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.parser.SqlParserFactory;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.MD5Util;
import liquibase.util.StringClauses;
import liquibase.util.StringUtil;

public class ObjectSqlFileUtil {
    public static String writeObjectSql(StoredDatabaseLogic object) {
        return writeObjectSql(object, object.getBody());
    }

    public static String writeObjectSql(DatabaseObject object, String sqlText) {
        return writeObjectSql(object, sqlText, null);
    }

    public static String writeObjectSql(DatabaseObject object, String sqlText, String relativePath) {
        String objectType = object.getClass().getSimpleName().toLowerCase();
        String objectName = object.getName();
        String actualRelativePath = relativePath;
        // An explicit relativePath skips the default naming and argument hashing, but the trigger
        // suffix and the schema folders below still apply to it.
        if (relativePath == null) {
            actualRelativePath = objectType + "/" + objectName + ".sql";
            if (objectName != null && objectName.contains("(")) {
                // The regex captures from the first opening parenthesis to the last closing one.
                // For a Function named "f(int, text)", the path "function/f(int, text).sql" has
                // "(int, text)" replaced by a dash and the first eight hex characters of its MD5,
                // which keeps overloads apart and parentheses out of file names.
                String functionArguments = objectName.replaceFirst(".+?\\s*(\\(.*\\)).*", "$1");
                if (functionArguments.length() > 0) {
                    actualRelativePath = actualRelativePath.replace(functionArguments, "-" + MD5Util.computeMD5(functionArguments).substring(0, 8));
                }
            }
        }
        // Triggers get a suffix from the first eight MD5 characters of their body, or eight random
        // characters without a body, so same-named triggers map to different files. String.replace
        // changes every occurrence of the name in the path.
        if (object.getObjectTypeName().equalsIgnoreCase(Trigger.class.getSimpleName())) {
            if (objectName != null) {
                String body = object.getAttribute("body", String.class);
                String suffix;
                if (body != null) {
                    suffix = MD5Util.computeMD5(body).substring(0, 8);
                } else {
                    suffix = StringUtil.randomIdentifer(8);
                }
                actualRelativePath = actualRelativePath.replace(objectName, String.format("%s-%s", objectName, suffix));
            }
        }
        final DiffOutputControl diffOutputControl = Scope.getCurrentScope().get("diffOutputControl", DiffOutputControl.class);
        if (object.getSchema() != null) {
            if (diffOutputControl.getIncludeCatalog() && diffOutputControl.getIncludeSchema() && object.getSchema().getCatalogName() != null) {
                actualRelativePath = object.getSchema().getCatalogName() + "." + object.getSchema().getName() + "/" + actualRelativePath;
            } else if (diffOutputControl.getIncludeCatalog() && object.getSchema().getCatalogName() != null) {
                actualRelativePath = object.getSchema().getCatalogName() + "/" + actualRelativePath;
            } else if (diffOutputControl.getIncludeSchema() && object.getSchema().getName() != null) {
                actualRelativePath = object.getSchema().getName() + "/" + actualRelativePath;
            }
        }
        final Resource baseDir = Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class);
        final Resource saveFile = baseDir.resolve(actualRelativePath);
        // An existing file is never overwritten; a path collision raises an exception instead.
        if (saveFile.exists()) {
            throw new UnexpectedLiquibaseException(saveFile.getUri() + " already exists");
        }
        try (final OutputStream outputStream = saveFile.openOutputStream(new OpenOptions())) {
            try (final OutputStreamWriter osw = new OutputStreamWriter(outputStream)) {
                osw.write(sqlText);
            }
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        // The result starts with the last segment of the base directory, for example
        // "objects/procedure/p.sql" when that directory ends in "objects".
        return new File(baseDir.getPath()).getName() + "/" + actualRelativePath;
    }

    public static String findStoredLogicName(String body, String matchAfter) {
        StringClauses pr = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(body);
        final StringClauses.ClauseIterator clauses = pr.getClauseIterator();

        Object next = clauses.nextNonWhitespace();
        // Skips clauses until one equals matchAfter, ignoring case. If none does, or the match is
        // the last clause, hasNext is false below and null is returned.
        while (next != null && !next.toString().equalsIgnoreCase(matchAfter)) {
            if (!clauses.hasNext()) {
                break;
            }
            next = clauses.nextNonWhitespace();
        }

        if (!clauses.hasNext()) {
            return null;
        }

        String name = null;
        // Double quotes are dropped and the clause is split on dots. With one to three parts the
        // last one is the name, so "[dbo].[p]" gives "p" once brackets are removed. Four or more
        // parts give null.
        final String[] parts = clauses.next().toString().replaceAll("\"", "").split("\\.");
        if (parts.length == 1) {
            name = parts[0];
        } else if (parts.length == 2) {
            name = parts[1];
        } else if (parts.length == 3) {
            name = parts[2];
        }

        if (name == null) {
            return null;
        }
        return name.replaceAll("\\[", "").replaceAll("\\]", "");
    }

    public static String findSchemaName(String body, String matchAfter) {
        StringClauses pr = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(body, false, false);
        final StringClauses.ClauseIterator clauses = pr.getClauseIterator();

        Object next = clauses.nextNonWhitespace();
        while (next != null && !next.toString().equalsIgnoreCase(matchAfter)) {
            if (!clauses.hasNext()) {
                break;
            }
            next = clauses.nextNonWhitespace();
        }

        if (!clauses.hasNext()) {
            return null;
        }

        String schemaName = null;
        final String[] parts = clauses.next().toString().replaceAll("\"", "").split("\\.");
        // Only a qualified name carries a schema: "cat.sch.obj" yields the middle part, "sch.obj"
        // yields the first part, and an unqualified name gives null.
        if (parts.length == 2) {
            schemaName = parts[0];
        } else if (parts.length == 3) {
            schemaName = parts[1];
        }

        if (schemaName == null) {
            return null;
        }
        return schemaName.replaceAll("\\[", "").replaceAll("\\]", "");

    }

}
