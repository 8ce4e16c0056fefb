/*
 * Reads a MySQL or MariaDB stored procedure's definition during a snapshot, and takes the place of
 * the generic stored procedure snapshot generator for MySQL-family databases.
 * performSnapshotAndBuildStoredObject runs the object's snapshot SQL and takes the name from the
 * "Procedure" column. It takes the definition from the first row's "Create Procedure" column,
 * strips the DEFINER clause, normalizes line endings and trims. If the definition is null, a
 * placeholder body is stored and a permission warning goes to both the user and the log.
 * performSnapshotAndBuildStoredObjectFromParameterRows instead assembles a CREATE PROCEDURE header
 * from one row per parameter and puts it in front of the body.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.StringUtil;

/**
 * Takes a created stored object and reads in the db information for it, including the
 * body information.
 */
public class MySQLStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {

    /**
     * Because the group is greedy and "." stops at line breaks, a match runs to the last "
     * PROCEDURE " on that line.
     */
    private static final Pattern CREATE_DEFINER_PROCEDURE = Pattern.compile("CREATE DEFINER=(.*) PROCEDURE ");

    public MySQLStoredProcedureSnapshotGenerator() {
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // In Liquibase, MariaDBDatabase is a subclass of MySQLDatabase, so this branch covers
        // MariaDB too.
        if (database instanceof MySQLDatabase) {
            int priority = super.getPriority(objectType, database);
            if (priority > 0) {
                // Any positive parent priority becomes a fixed 50. A zero or negative one is
                // passed through, so object types the parent rejects stay rejected.
                return 50;
            } else {
                return priority;
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Declaring the replacement removes the generic generator from consideration wherever this
        // one applies.
        return new Class[]{StoredProcedureSnapshotGenerator.class};
    }

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String sql = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        List<Map<String, ?>> rs = castToListOfMaps(executor.queryForList(new RawParameterizedSqlStatement(sql)));

        StringBuilder objectBody = new StringBuilder();
        String objectName = null;
        for (Map<String, ?> row : rs) {
            // The name is taken from the first row only.
            if (objectName == null) {
                objectName = (String) row.get("Procedure");
            }
            // Only the first row supplies a body. After it, the builder is never empty again,
            // because even the placeholder starts with a space.
            if (objectBody.length() == 0) {
                String objectBodyStr = (String) row.get("Create Procedure");
                if (objectBodyStr != null) {
                    // For example, "CREATE DEFINER=`app`@`%` PROCEDURE p()" becomes "CREATE
                    // PROCEDURE p()", so no user-specific definer remains in the stored body.
                    objectBodyStr = CREATE_DEFINER_PROCEDURE.matcher(objectBodyStr).replaceAll("CREATE PROCEDURE ");
                } else {
                    // A null definition is treated as unreadable. The placeholder text is what the
                    // warning tells users to search the changelog for.
                    objectBodyStr = " " + ("[CANNOT READ OBJECT BODY]");
                    String permissionWarning = null;
                    // MariaDB must be tested first. Since it is a MySQLDatabase subclass, the
                    // reversed order would give MariaDB users the MySQL message.
                    if (database instanceof MariaDBDatabase) {
                        permissionWarning = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.liquibase.com/pro/integration-guide/liquibase-pro-and-mariadb-grant-best-practices\n";
                    } else if (database instanceof MySQLDatabase) {
                        permissionWarning = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n" +
                                "MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n" +
                                "https://docs.liquibase.com/pro/integration-guide/best-practices-liquibase-pro-and-mysql-grant\n";
                    }
                    if (permissionWarning != null) {
                        // The same text is shown to the user with a "WARNING: " prefix and also
                        // written to the log.
                        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + permissionWarning);
                        Scope.getCurrentScope().getLog(getClass()).warning(permissionWarning);
                    }
                }

                // The first match of the inherited TRAILING_NEWLINE pattern is removed, then
                // exactly one "\n" is appended.
                objectBody.append(TRAILING_NEWLINE.matcher(objectBodyStr).replaceFirst("")).append("\n");
            }
        }

        // "\r\n" must be replaced before a lone "\r". In the other order, "a\r\nb" would become
        // "a\n\nb". With no rows at all, the body ends up as "".
        objectBody = new StringBuilder(StringUtil.trimToEmpty(StringUtil.trimToEmpty(objectBody.toString().replace("\r\n", "\n").replace("\r", "\n"))));

        // Validity stays null because this query yields no status. The name is null if no row came
        // back.
        return createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(objectName)
                .setValid(null)
                .setBody(objectBody.toString());
    }


    /**
     * Expects one row per parameter, with OBJECT_NAME, STATUS, DATA_TYPE, PARAMETER_MODE,
     * PARAMETER_NAME, CHAR_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE and OBJECT_BODY columns. From
     * these it rebuilds a header and puts it in front of the body.
     */
    public StoredDatabaseLogic performSnapshotAndBuildStoredObjectFromParameterRows(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {

        String sql = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        List<Map<String, ?>> rs = castToListOfMaps(executor.queryForList(new RawParameterizedSqlStatement(sql)));

        StringBuilder objectBody = new StringBuilder();
        StringBuilder objectArgs = new StringBuilder();
        String objectName = null;
        Boolean valid = null;
        for (Map<String, ?> row : rs) {
            if (objectName == null) {
                objectName = (String) row.get("OBJECT_NAME");
            }
            if (valid == null) {
                // Only the first row's STATUS counts. It gives true only when it equals "VALID"
                // exactly; any other value, including null, gives false.
                valid = "VALID".equals(row.get("STATUS"));
            }
            String dataType = (String) row.get("DATA_TYPE");
            String parameterMode = (String) row.get("PARAMETER_MODE");
            String parameterName;
            // A row without a parameter name, such as the only row of a procedure with no
            // parameters, adds nothing to the argument list but still supplies the name and body.
            if ((parameterName = (String) row.get("PARAMETER_NAME")) != null) {
                if (objectArgs.length() > 0) {
                    objectArgs.append(", ");
                }
                if (parameterMode != null) {
                    objectArgs.append(parameterMode).append(" ");
                }
                // Whenever PARAMETER_NAME is present, DATA_TYPE must be non-null, since it is
                // upper-cased here.
                objectArgs.append(parameterName)
                        .append(" ")
                        .append(dataType.toUpperCase());
                // character types carry a length, numeric types a precision and an optional scale
                Object charLength = row.get("CHAR_LENGTH");

                Number numericPrecision = (Number)row.get("NUMERIC_PRECISION");
                Number numericScale = (Number)row.get("NUMERIC_SCALE");
                // A character length takes precedence over precision. For example, mode IN, name
                // p, varchar, length 50 gives "IN p VARCHAR( 50 )". Decimal with precision 10 and
                // scale 2 gives "DECIMAL( 10, 2 )".
                if (charLength != null) {
                    objectArgs.append("( ")
                            .append(charLength)
                            .append(" )");
                } else if (numericPrecision != null) {
                    objectArgs.append("( ")
                            .append(numericPrecision);
                    if (numericScale != null) {
                        objectArgs.append(", ")
                                .append(numericScale);
                    }
                    objectArgs.append(" )");
                }
            }
            if (objectBody.length() == 0) {
                String objectBodyStr = (String) row.get("OBJECT_BODY");
                if (objectBodyStr == null) {
                    objectBodyStr = " " +
                            ("[CANNOT READ OBJECT BODY]");
                    String permissionWarning = null;
                    if (database instanceof MariaDBDatabase) {
                        permissionWarning = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.liquibase.com/pro/integration-guide/liquibase-pro-and-mariadb-grant-best-practices\n";
                    } else if (database instanceof MySQLDatabase) {
                        permissionWarning = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n" +
                                "MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n" +
                                "https://docs.liquibase.com/pro/integration-guide/best-practices-liquibase-pro-and-mysql-grant\n";
                    }
                    if (permissionWarning != null) {
                        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + permissionWarning);
                        Scope.getCurrentScope().getLog(getClass()).warning(permissionWarning);
                    }
                }

                // The body uses the same single-row and newline handling as
                // performSnapshotAndBuildStoredObject.
                objectBody.append(TRAILING_NEWLINE.matcher(objectBodyStr).replaceFirst("")).append("\n");
            }
        }

        objectBody = new StringBuilder(StringUtil.trimToEmpty(StringUtil.trimToEmpty(objectBody.toString().replace("\r\n", "\n").replace("\r", "\n"))));

        // With no parameters, the argument string is " (  )".
        String strObjectArgs = " ( " + objectArgs.toString() + " )";
        // For example, the result starts "CREATE PROCEDURE p ( IN a INT( 10 ) )" followed by a
        // blank line, then the trimmed body.
        objectBody.insert(0, "CREATE PROCEDURE " + objectName + strObjectArgs + "\n" + "\n");

        return createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(objectName)
                .setValid(valid)
                .setBody(objectBody.toString());
    }

}
