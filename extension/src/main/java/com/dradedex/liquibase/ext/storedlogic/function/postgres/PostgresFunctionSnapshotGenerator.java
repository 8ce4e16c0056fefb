/*
 * Snapshots PostgreSQL functions and aggregates from the system catalogs. getAddToSql builds one
 * query per schema, and getSnapshotObjectSql narrows it to a single function name. Both addTo and
 * performSnapshotAndBuildStoredObject run the query and hand the rows to toObjects. toObjects
 * schema-qualifies composite argument types through normalizeCompositeTypeArgs and names each
 * object "name(args)", so overloads stay distinct. getPriority reports no priority for any type or
 * database.
 */
package com.dradedex.liquibase.ext.storedlogic.function.postgres;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class PostgresFunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator{

   @Override
   public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
   	// Returns PRIORITY_NONE for every object type and database.
   	return PRIORITY_NONE;
   }
	
	public PostgresFunctionSnapshotGenerator() {
        // Function is declared as the snapshotted type, with Schema as its container type.
        super(Function.class, new Class[] {Schema.class});
    }

    protected String getObjectType(Database database) {
        return "FUNCTION";
    }
    
	protected StoredDatabaseLogic<Function> createReturnObject() {
		return new Function();
	}

	public String getAddToSql(Schema schema, Database database) {
		boolean hasProcKindAttr = true;
		try {
			// pg_proc.prokind exists only from PostgreSQL 11, so on version 10 and older the kind
			// filter is left out and rows are not restricted by kind.
			if (database.getDatabaseMajorVersion() <= 10) {
				hasProcKindAttr = false;
			}
		} catch (Exception e) {
			// Any failure reading the server version is rethrown unchecked.
			throw new RuntimeException(e);
		}

	   // COMPOSITE_TYPES lists the composite argument types that live outside pg_catalog as
	   // "schema.type", joined by '|' in argument order. It reads proallargtypes when present and
	   // proargtypes otherwise. A row with a non-null aggtranstype from the left join is an
	   // aggregate, and its body is rebuilt as CREATE AGGREGATE. array_to_string skips the NULL
	   // entries, so an absent FINALFUNC, SORTOP or INITCOND leaves no line. prokind 'f' and 'a'
	   // keep plain functions and aggregates.
	   return "select " + // OBJECT_NAME, OBJECT_ARG, OBJECT_ARG_NO_DEFAULTS, COMPOSITE_TYPES, OBJECT_BODY required for addTo
				  "  pp.proname AS OBJECT_NAME," + 
				  "  pg_get_function_arguments(pp.oid) AS OBJECT_ARG, " + 
				  "  pg_get_function_identity_arguments(pp.oid) AS OBJECT_ARG_NO_DEFAULTS, " +
				  "  (SELECT string_agg(tns.nspname || '.' || t.typname, '|' ORDER BY u.ordinality) " +
				  "   FROM unnest(COALESCE(pp.proallargtypes, pp.proargtypes::oid[])) " +
				  "     WITH ORDINALITY AS u(typoid, ordinality) " +
				  "   JOIN pg_type t ON t.oid = u.typoid " +
				  "   JOIN pg_namespace tns ON tns.oid = t.typnamespace " +
				  "   WHERE t.typtype = 'c' AND tns.nspname != 'pg_catalog' " +
				  " ) AS COMPOSITE_TYPES, " +
				  "  CASE pg_ag.aggtranstype is null " +
				  "    WHEN true THEN pg_get_functiondef(pp.oid) " +
				  "   ELSE format(E'CREATE AGGREGATE %s.%s(%s) (\\n%s\\n);', " +
				  "     pn.nspname, pp.proname, pg_get_function_arguments(pp.oid), " +
				  "     array_to_string( " +
				  "       ARRAY[ " +
				  "        format(E'\\tSFUNC = %s', aggtransfn::regproc) " +
				  "        , format(E'\\tSTYPE = %s', format_type(aggtranstype, NULL)) " +
				  "        , CASE aggfinalfn WHEN '-'::regproc THEN NULL ELSE format(E'\\tFINALFUNC = %s',aggfinalfn::text) END " +
				  "        , CASE aggsortop WHEN 0 THEN NULL ELSE format(E'\\tSORTOP = %s', oprname) END " +
				  "        , CASE WHEN agginitval IS NULL THEN NULL ELSE format(E'\\tINITCOND = \\'%s\\'', agginitval) END " +
				  "         ] " +
				  "         , E',\\n' " +
				  "      ) " +
				  "   ) " +
				  "   END " +
				  "  AS OBJECT_BODY " + 
				  "from pg_proc pp " + 
				  "join pg_namespace pn on (pp.pronamespace = pn.oid) " + 
				  "join pg_language pl on (pp.prolang = pl.oid) " + 
				  "left join pg_aggregate pg_ag ON pg_ag.aggfnoid = pp.oid " +
				  "left join pg_operator pg_op ON pg_ag.aggsortop = pg_op.oid "+ 
				  "where " + 
				  "  pn.nspname NOT LIKE 'pg_%' " + 
				  "  and pn.nspname = '" + database.escapeStringForDatabase(schema.getName()) + "' " + 
				  (hasProcKindAttr ? " and pp.prokind in ('f', 'a') " : ""); 
	}


	public String getSnapshotObjectSql(StoredDatabaseLogic<?> storedDatabaseLogic, Database database) {
		Function function = (Function) storedDatabaseLogic;
        String all = getAddToSql(function.getSchema(), database);
		// proname ignores the argument types, so every overload with this name is returned.
		return String.format("%s and pp.proname = '%s' ", all, database.escapeStringForDatabase(function.getName()));
	}
	
	public void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
	   Schema schema;
	   // Only a Schema parent is filled; any other object leaves the snapshot unchanged.
	   if (databaseObject instanceof Schema) {
	       schema = (Schema) databaseObject;
	   } else {
	       return;
	   }

	   Database database = databaseSnapshot.getDatabase();
	   Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

	   List<Map<String, ?>> queryForListResult = queryForList(databaseSnapshot, schema, executor);

	   List<StoredDatabaseLogic> functions = toObjects(schema, queryForListResult);

		for (StoredDatabaseLogic function : functions) {
			schema.addDatabaseObject(function);
		}
	}

	public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
																	StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
	   if (StringUtil.isNotEmpty(storedDatabaseLogicExample.getBody())) {
		// a body is already present, so no snapshot query is needed
		return storedDatabaseLogicExample;
	   }

	   String sql = getSnapshotObjectSql(storedDatabaseLogicExample, database);
	   Object result = Scope.getCurrentScope().getSingleton(ExecutorService.class)
			   .getExecutor("jdbc", database).queryForList(new RawParameterizedSqlStatement(sql));
	   List<Map<String, ?>> listOfMapsResultSet = castToListOfMaps(result);

           List<StoredDatabaseLogic> functions = toObjects(storedDatabaseLogicExample.getSchema(), listOfMapsResultSet);
	   // A single row is returned as is. Otherwise the example's name must equal the built
	   // "name(args)" form, and null is returned when no row matches or there are no rows.
	   if (functions.size() == 1) {
		return functions.get(0);
	   } else {
		// select the matching dbObj by comparing their names
		for (StoredDatabaseLogic function : functions) {
			if (function.getName().equals(storedDatabaseLogicExample.getName())) {
				return function;
			}
		}
	   }	
	   return null;	
	}

	/**
	 * Must equal the COMPOSITE_TYPES alias in the query.
	 */
	protected static final String COMPOSITE_TYPES_FIELD = "COMPOSITE_TYPES";

	private List<StoredDatabaseLogic> toObjects(Schema schema, List<Map<String, ?>> queryForListResult) {

		List<StoredDatabaseLogic> functions = new ArrayList<>();
		for (Map<String, ?> row : queryForListResult) {
			String objectName = (String) row.get("OBJECT_NAME");
			String body = (String) row.get("OBJECT_BODY");
					
			String args = (String) row.get("OBJECT_ARG");
			String argsNoDefaultValues = (String) row.get("OBJECT_ARG_NO_DEFAULTS");
			String compositeTypes = (String) row.get(COMPOSITE_TYPES_FIELD);

			// qualify composite type names with their schema
			String normalizedArgs = normalizeCompositeTypeArgs(args, compositeTypes);
			String normalizedArgsNoDefaults = normalizeCompositeTypeArgs(argsNoDefaultValues, compositeTypes);
			// only the argument list in the body's header is qualified, not the code
			String normalizedBody = body;
			// Only the first occurrence of the raw argument text is replaced, so the code after
			// the header keeps its unqualified type names.
			int argsStart = (body == null || StringUtil.isEmpty(args)) ? -1 : body.indexOf(args);
			if (argsStart >= 0) {
				normalizedBody = body.substring(0, argsStart) + normalizedArgs
						+ body.substring(argsStart + args.length());
			}

			// For example, name "calc" with args "r rate" and composite types "billing.rate" gives
			// the id "calc(r billing.rate)".
			String id = String.format("%s(%s)", objectName, StringUtil.trimToEmpty(normalizedArgs));
			StoredDatabaseLogic object = createReturnObject().setSchema(schema).setName(id)
					.setBody(normalizedBody).setValid(true).setArguments(normalizedArgs)
					.setArgumentsNoDefaultValues(normalizedArgsNoDefaults)
					.setFunctionName(objectName);
			functions.add(object);
		}
		return functions;
	}

	// Prefixes unqualified occurrences of the given composite type names in s
	// with their schema, except where a word follows (a parameter name)
	static String normalizeCompositeTypeArgs(String s, String compositeTypes) {
		// Null or empty input, or no composite types, returns s unchanged.
		if (StringUtil.isEmpty(s) || StringUtil.isEmpty(compositeTypes)) {
			return s;
		}

		Map<String, String> compositeTypeMap = buildCompositeTypeMap(compositeTypes);

		for (Map.Entry<String, String> entry : compositeTypeMap.entrySet()) {
			String typeName = entry.getKey();
			String qualified = entry.getValue();
			// Takes the schema prefix including its dot, e.g. "billing." from "billing.rate". The
			// lookbehind uses it so an already-qualified name is not prefixed twice.
			String schema = qualified.substring(0, qualified.indexOf('.') + 1);
			
			// (?<!...) → negative lookbehind, means: "not preceded by” ...
			// \\b → word boundary
			// quote(schema) → escapes any dynamic schema characters
			// (?!...) → negative lookahead: not followed by a word other than DEFAULT
			String pattern = "(?<!" + Pattern.quote(schema) + ")\\b" + Pattern.quote(typeName) + "\\b(?!\\s+(?!DEFAULT\\b)\\w)";
			// quoteReplacement keeps '$' or '\' in the qualified name literal.
			s = s.replaceAll(pattern, Matcher.quoteReplacement(qualified));

		}
		return s;
	}
	
	private static Map<String, String> buildCompositeTypeMap(String compositeTypes) {
		Map<String, String> compositeTypeMap = new HashMap<>();
		// Entries without a dot, or with the dot at either end, are skipped. Two schemas with the
		// same short type name keep only the later one.
		for (String typeName : compositeTypes.split("\\|")) {
			typeName = typeName.trim();
			int dot = typeName.indexOf('.');
			if (dot > 0 && dot < typeName.length() - 1) {
				String shortType = typeName.substring(dot + 1);
				compositeTypeMap.put(shortType, typeName);
			}
		}
		return compositeTypeMap;
	}

}
