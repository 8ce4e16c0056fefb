/*
 * Builds a Function snapshot for MySQL-family databases. It runs the SQL from getSnapshotObjectSql
 * through the JDBC executor and takes the name from the "Function" column and the definition from
 * the "Create Function" column. It removes the DEFINER clause from the definition, normalises line
 * endings, and stores the result as the body. When the definition column is null, it writes a
 * marker text into the body and sends a warning to both the UI and the log.
 */
package com.dradedex.liquibase.ext.storedlogic.function.mysql;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class MySQLFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    /**
     * Used to drop the definer clause, e.g. "CREATE DEFINER=`u`@`h` FUNCTION f()" becomes "CREATE
     * FUNCTION f()", so bodies do not carry the account that created them.
     */
    private static final Pattern CREATE_DEFINER_FUNCTION = Pattern.compile("CREATE DEFINER=(.*) FUNCTION ");

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Liquibase's MariaDBDatabase extends MySQLDatabase, so this test also admits MariaDB
        // connections.
        if ((database instanceof MySQLDatabase) && Function.class.isAssignableFrom(objectType)) {
            return PRIORITY_DEFAULT;
        }
        return PRIORITY_NONE;
    }

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
                                                                       StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String sql = getSnapshotObjectSql(storedDatabaseLogicExample, database);
        Object result = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(
                new RawParameterizedSqlStatement(sql));

        List<Map<String, ?>> rs = castToListOfMaps(result);
        
        StringBuilder body = new StringBuilder();
        String name = null;
        for (Map<String,?> row : rs) {
            // The name is taken from the first row that has a non-null "Function" value; later
            // rows cannot change it.
            if(name == null) {
                name = (String) row.get("Function");
            }

            // After the first row appends its text plus "\n", the length is never zero again, so
            // only the first row supplies the body.
            if(!(body.length() > 0)) {
                String objectBody = (String) row.get("Create Function");
                if(objectBody != null) {
                    objectBody = CREATE_DEFINER_FUNCTION.matcher(objectBody).replaceAll("CREATE FUNCTION ");
                } else {
                    // The marker is written into the body so affected objects can be found by
                    // searching the generated changelog.
                    objectBody = " [CANNOT READ OBJECT BODY]";
                    String warningMessage = null;

                    // MariaDB is tested before MySQL because a MariaDB database also passes the
                    // MySQL instanceof check.
                    if (database instanceof MariaDBDatabase) {
                        warningMessage = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies " +
                                "needed for this Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at " +
                                "https://docs.liquibase.com/pro/integration-guide/liquibase-pro-and-mariadb-grant-best-practices\n";
                    } else if (database instanceof MySQLDatabase) {
                        warningMessage = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies " +
                                "needed for this Liquibase command.\nPlease search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n" +
                                " MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n" +
                                "https://docs.liquibase.com/pro/integration-guide/best-practices-liquibase-pro-and-mysql-grant\n";
                    }

                    Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
                    Scope.getCurrentScope().getLog(getClass()).warning(warningMessage);
                }
                // The inherited TRAILING_NEWLINE pattern is removed once, then exactly one "\n" is
                // added.
                body.append(TRAILING_NEWLINE.matcher(objectBody).replaceFirst("")).append("\n");
            }
        }
        // CRLF and lone CR both become LF before trimming, e.g. "a\r\nb\r" turns into "a\nb".
        body = new StringBuilder(StringUtil.trimToEmpty(StringUtil.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r", "\n"))));

        // If the query returned no rows, the name stays null and the body is empty.
        Function function = createReturnObject().setSchema(storedDatabaseLogicExample.getSchema()).setName(name);
        function.setValid(null);
        function.setBody(body.toString());

        return function;
    }
}
