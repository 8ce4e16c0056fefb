package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.storedproc.SnowflakeStoredProcedureSnapshotGenerator;

import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

/**
 * Snowflake functions, called by {@link FunctionSnapshotGenerator}: overloads are told apart by their
 * argument types ("F(NUMBER, VARCHAR)"), and the body comes from GET_DDL.
 */
public class SnowflakeFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return PRIORITY_NONE;
    }

    @Override
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
        Function function = (Function) example;
        String functionName = Function.getFunctionName(function);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        String sql = "SELECT FUNCTION_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE AS OBJECT_ARG FROM INFORMATION_SCHEMA.FUNCTIONS"
                + " WHERE FUNCTION_SCHEMA = ? AND FUNCTION_NAME = ?";
        for (Map<String, ?> row : castToListOfMaps(executor.queryForList(new RawParameterizedSqlStatement(sql, example.getSchema().getName(), functionName)))) {
            String arguments = new SnowflakeStoredProcedureSnapshotGenerator().parseArguments((String) row.get(OBJECT_ARG_FIELD));
            if (function.getArguments() == null || function.getArguments().equals(arguments)) {
                String qualifiedName = database.escapeObjectName(example.getSchema().getCatalogName(), example.getSchema().getName(), functionName, Function.class);
                String ddl = executor.queryForObject(new RawParameterizedSqlStatement("SELECT GET_DDL('function', ?)",
                        qualifiedName + "(" + arguments + ")"), String.class);
                return buildFunction(functionName, arguments, example.getSchema())
                        .setBody(StringUtil.trimToEmpty(ddl.replace("\r\n", "\n").replace("\r", "\n")));
            }
        }
        return null;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (!(foundObject instanceof Schema)) {
            return;
        }
        Schema schema = (Schema) foundObject;
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase());
        for (Map<String, ?> row : queryForList(snapshot, schema, executor)) {
            String arguments = new SnowflakeStoredProcedureSnapshotGenerator().parseArguments((String) row.get(OBJECT_ARG_FIELD));
            schema.addDatabaseObject(buildFunction((String) row.get(OBJECT_NAME_FIELD), arguments, schema));
        }
    }

    private static Function buildFunction(String functionName, String arguments, Schema schema) {
        return new Function().setFunctionName(functionName).setArguments(arguments)
                .setName(String.format("%s(%s)", functionName, arguments)).setSchema(schema);
    }
}
