/*
 * Snapshots database triggers for Oracle, SQL Server, MySQL, DB2 (LUW and z/OS) and PostgreSQL
 * other than CockroachDB. addTo lists the triggers of a schema or catalog by running the dialect
 * query from getSnapshotObjectSql and attaching each row that rowToObject and rowToObjectFromMap
 * turn into a Trigger. Oracle schemas take a bulk path through loadAllOracleTriggers, whose
 * triggers carry a "liquibaseComplete" attribute. snapshotObject consumes that marker and returns
 * those triggers unchanged, and it re-queries a single trigger only when its body is still
 * missing. PostgreSQL queries are built by PostgresTriggerSnapshotGenerator.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.postgres.PostgresTriggerSnapshotGenerator;
import com.dradedex.liquibase.ext.util.SnapshotQueryUtil;
import com.dradedex.liquibase.ext.util.SnapshotQueryUtil.RowCallbackHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Every query here aliases its columns to one shared set of names, such as OBJECT_NAME,
 * OBJECT_BODY, STATUS and TABLE_NAME, so that one row mapper can read all dialects.
 */
public class TriggerSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

	/**
	 * Trigger is the snapshotted type, and Schema and Catalog are handed to the superclass as the
	 * two container kinds that addTo fills.
	 */
	public TriggerSnapshotGenerator() {
		super(Trigger.class, new Class[] {
				Schema.class, Catalog.class
		});
	}

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// CockroachDatabase is a PostgresDatabase subclass, so it has to be excluded explicitly or
		// it would match the Postgres test.
		if (
			database instanceof OracleDatabase ||
			database instanceof MSSQLDatabase ||
			database instanceof MySQLDatabase ||
			database instanceof DB2Database || 
			database instanceof Db2zDatabase ||
			(database instanceof PostgresDatabase && !(database instanceof CockroachDatabase))
		) {
			// Supported dialects keep the superclass priority unchanged.
			return super.getPriority(objectType, database);
		}
		
		// Any other database gets no priority, so this generator takes no part in its snapshot.
		return PRIORITY_NONE;
	}	

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Containers that match neither branch get nothing added. These include an Oracle catalog
        // and a DB2 or MySQL catalog.
        Database database = databaseSnapshot.getDatabase();
        
        // Oracle: load all triggers of the schema in a single query
        if ((database instanceof OracleDatabase) && databaseObject instanceof Schema) {
        	Schema schema = (Schema) databaseObject;
        	// The map is keyed by trigger name, so two rows with the same name leave only one
        	// trigger.
        	Map<String, Trigger> allTriggers = loadAllOracleTriggers(database, schema);
        	
        	// Add them all to the schema
        	for (Trigger trigger : allTriggers.values()) {
        		// mark it as "complete" so we'll return it as is
        		trigger.setAttribute("liquibaseComplete", Boolean.TRUE);
        		
        		// add this object from the jdbc metadata to the schema
        		schema.addDatabaseObject(trigger);
        	}
        	return; // Exit early for Oracle bulk loading
        }
        else if (
			(databaseObject instanceof Catalog && database instanceof MSSQLDatabase) ||
			(databaseObject instanceof Catalog && database instanceof PostgresDatabase) ||
		    (databaseObject instanceof Schema)
		) {   
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            // A null or empty query means the dialect has nothing to list for this container, so
            // nothing is added.
            String sql = getSnapshotObjectSql(databaseObject, database);
            if (sql == null || sql.isEmpty()) {
            	return;
            }
            
            // Process the rows one at a time through a callback handler
            SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement(sql), new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) {
                    try {
                        // A null result means the row had no body and was already logged and
                        // omitted in rowToObjectFromMap.
                        StoredDatabaseLogic object = rowToObject(rs, databaseObject, database);
                        if (object == null) {
                            return;
                        }
                        
                        // System objects as judged by the database dialect are filtered out before
                        // attaching.
                        if (!database.isSystemObject(object)) {
                            // The cast to Catalog in the else branch holds because this branch is
                            // entered only for Schema or Catalog containers.
                            if (databaseObject instanceof Schema) {
                                ((Schema) databaseObject).addDatabaseObject(object);
                            } else {
                                ((Catalog) databaseObject).addDatabaseObject(object);
                            }
                        }
                    } catch (Exception e) {
                        // The callback cannot throw checked exceptions, so SQL and Liquibase
                        // errors are wrapped and propagate out of SnapshotQueryUtil.query.
                        throw new RuntimeException("Error processing trigger row in streaming query", e);
                    }
                }
            });
        }
    }

    /**
     * The obj argument may be a Trigger, a Schema or a Catalog. A Trigger adds a name filter, and
     * a container lists everything it holds. Names are inlined after escapeStringForDatabase,
     * except for MySQL, where the trigger name is bound as a parameter.
     */
    protected String getSnapshotObjectSql(DatabaseObject obj, Database database) {
    	String sql = null;
    	if (database instanceof PostgresDatabase) {
    		return new PostgresTriggerSnapshotGenerator().getSnapshotObjectSql(obj, database);
    	} else if (database instanceof MSSQLDatabase) {
    		// OBJECT_DEFINITION supplies the body, STATUS is always the literal 'VALID', and
    		// BASE_OBJECT_TYPE reports 'VIEW' for view parents and 'TABLE' otherwise.
    		sql = "SELECT sys.triggers.name AS OBJECT_NAME, OBJECT_DEFINITION(sys.triggers.object_id) AS OBJECT_BODY, sys.triggers.create_date AS CREATED, sys.triggers.modify_date AS LAST_MODIFIED, 'VALID' as STATUS, IS_DISABLED as IS_DISABLED, parent.name as TABLE_NAME, CASE parent.type WHEN 'V' THEN 'VIEW' ELSE 'TABLE' END AS BASE_OBJECT_TYPE, uses_quoted_identifier FROM sys.triggers LEFT OUTER JOIN sys.objects on sys.objects.object_id=sys.triggers.object_id LEFT OUTER JOIN sys.all_objects parent ON triggers.parent_id = parent.object_id LEFT OUTER JOIN sys.sql_modules ON sql_modules.object_id=triggers.object_id";
			
			// A catalog lookup adds no schema join, so triggers from all schemas are candidates.
			if (obj instanceof Catalog) {
				// nothing to do
			} else {
				String schemaName = ((MSSQLDatabase) database).getJdbcSchemaName(obj.getSchema().toCatalogAndSchema());
				// When no JDBC schema name can be derived, the connection's default schema is
				// used.
				if (schemaName == null) { // use current user schema
					schemaName = database.getDefaultSchemaName();
				}
				sql += " INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and sys.schemas.name='" + database.escapeStringForDatabase(schemaName) + "' ";
			}

			if (obj instanceof Trigger) {
				sql += " where sys.triggers.name='" + database.escapeStringForDatabase(database.correctObjectName(obj.getName(), Trigger.class)) + "'";
			} else if (obj instanceof Schema) {
				// A schema lookup needs no WHERE clause because the INNER JOIN above already
				// restricts it to that schema.
				sql += "";
			} else if (obj instanceof Catalog) {
				// A catalog lookup keeps only rows whose parent_class is 0.
				sql += " where parent_class=0";
			}
    	} else if (database instanceof DB2Database) {
    		// The TRIGSCHEMA filter comes from the container schema's catalog name, corrected with
    		// catalog casing rules.
    		sql = "SELECT TRIGNAME AS OBJECT_NAME, CREATE_TIME AS CREATED, ALTER_TIME AS LAST_MODIFIED, VALID AS STATUS, TEXT AS OBJECT_BODY, TABNAME AS TABLE_NAME, ENABLED FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='" + database.escapeStringForDatabase(database.correctObjectName(obj.getSchema().getCatalogName(), Catalog.class)) + "'";
    		try {
    			if (database.getDatabaseMajorVersion()<10){ // ALTER_TIME introduced in 10 and exception when not present
    				// If the version check itself fails, the catch below swallows it and the full
    				// version 10 query is kept.
    				sql=sql.replace("ALTER_TIME AS LAST_MODIFIED,","");
    				// ENABLED occurs only once in the query, so this replace rewrites just that
    				// select item into a constant.
    				sql=sql.replace("ENABLED","'Y' AS ENABLED"); // ENABLED introduced in 10 and assumed enabled
    			}
    		} catch (DatabaseException e) {
    		}
    		// Appending AND is valid because the base query already ends with the TRIGSCHEMA
    		// condition.
    		if (obj instanceof Trigger) {
				sql += " AND TRIGNAME='" + database.escapeStringForDatabase(database.correctObjectName(obj.getName(), Trigger.class)) + "'";
			}
    	} else if (database instanceof Db2zDatabase) {
    		// STATUS and ENABLED are the constant 'Y', so every z/OS trigger maps to valid and
    		// enabled. Schema and trigger names are upper-cased before comparison.
    		sql = "SELECT NAME AS OBJECT_NAME, CREATEDTS AS CREATED, ALTEREDTS AS LAST_MODIFIED, 'Y' AS STATUS, STATEMENT AS OBJECT_BODY, TBNAME AS TABLE_NAME, 'Y' AS ENABLED FROM SYSIBM.SYSTRIGGERS WHERE SCHEMA='" + database.escapeStringForDatabase(database.correctObjectName(obj.getSchema().getCatalogName(), Catalog.class).toUpperCase()) + "'";
    		if (obj instanceof Trigger) {
				sql += " AND NAME='" + database.escapeStringForDatabase(database.correctObjectName(obj.getName(), Trigger.class).toUpperCase()) + "'";
			}
    	} else if (database instanceof OracleDatabase) {
            // The owner comes from the schema's catalog name and is inlined twice, once for
            // ALL_TRIGGERS and once for ALL_OBJECTS. The column list matches the bulk query in
            // loadAllOracleTriggers.
            String schema = database.escapeStringForDatabase(database.correctObjectName(obj.getSchema().getCatalogName(), Catalog.class));
            String oracleSql = "select t.TRIGGER_NAME as OBJECT_NAME, o.CREATED, o.LAST_DDL_TIME AS LAST_MODIFIED, o.STATUS, t.STATUS as TRIGGER_STATUS, t.trigger_body AS OBJECT_BODY, t.ACTION_TYPE, t.WHEN_CLAUSE, t.REFERENCING_NAMES, t.COLUMN_NAME, t.TABLE_NAME, t.BASE_OBJECT_TYPE, t.owner as TRIGGER_OWNER, t.TABLE_OWNER, t.TRIGGERING_EVENT, t.TRIGGER_TYPE, t.DESCRIPTION as TRIGGER_DESCRIPTION from ALL_TRIGGERS t, ALL_OBJECTS o where t.owner='"+schema+"' and o.owner='"+schema+"' and o.object_type='TRIGGER' and o.object_name=t.trigger_name";
    		if (obj instanceof Trigger) {
    			String name = database.escapeStringForDatabase(database.correctObjectName(obj.getName(), Trigger.class));
            	oracleSql += " and t.trigger_name='"+name+"'";
            }
            sql = oracleSql;
        } else if (database instanceof MySQLDatabase) {
            // action_timing is aliased to WHEN_CLAUSE and event_manipulation to TRIGGERING_EVENT,
            // and rowToObjectFromMap reuses both to rebuild a CREATE TRIGGER statement.
            String mysqlSql = "select action_statement as OBJECT_BODY, trigger_name as OBJECT_NAME, event_object_table as TABLE_NAME, event_object_schema as TABLE_OWNER, event_manipulation as TRIGGERING_EVENT, action_timing as WHEN_CLAUSE FROM INFORMATION_SCHEMA.TRIGGERS WHERE trigger_schema = '"+ database.escapeStringForDatabase(obj.getSchema().getName()) + "'"
                    + (obj instanceof Trigger ? " AND trigger_name = ?" : "") + ";"; // the name is a parameter of snapshotObject's query
            sql = mysqlSql;
            } else {
    	 // Other dialects fail fast here rather than returning null, which addTo would silently
    	 // treat as having nothing to add.
    	 throw new UnexpectedLiquibaseException("Unsupported database for trigger snapshot: "+database.getShortName());
    	}
    	return sql;
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (database instanceof PostgresDatabase) {
            return new PostgresTriggerSnapshotGenerator().getAddToSql(schema, database);
        }
        if (database instanceof MSSQLDatabase) {
            String schemaName = ((MSSQLDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema());
            // Falls back to the connection's default schema when no JDBC schema name is derived,
            // as getSnapshotObjectSql does.
            if (schemaName == null) { // use current user schema
                schemaName = database.getDefaultSchemaName();
            }
            return "SELECT  sys.objects.name AS OBJECT_NAME FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and sys.schemas.name='" + database.escapeStringForDatabase(schemaName) + "' where type_desc='SQL_TRIGGER'";
        } else if (database instanceof DB2Database) {
        	return "SELECT TRIGNAME AS OBJECT_NAME FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='" + database.escapeStringForDatabase(((DB2Database) database).getJdbcSchemaName(schema.toCatalogAndSchema())) + "'";
        } else if (database instanceof Db2zDatabase) {
        	return "SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSTRIGGERS WHERE SCHEMA='" + database.escapeStringForDatabase(((Db2zDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema())) + "'";
        } else if (database instanceof MySQLDatabase) {
            return "SELECT TRIGGER_NAME as OBJECT_NAME FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA='" + database.escapeStringForDatabase(((MySQLDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema())) + "'";
        } 
        // Oracle, and any dialect not matched above, uses the superclass query.
        return super.getAddToSql(schema, database);        
    }

	@Override
	protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
		if (example.getAttribute("liquibaseComplete", Boolean.FALSE)) {
			// The marker is cleared before returning, so it does not stay on the snapshot object.
			example.setAttribute("liquibaseComplete", null);
			return example;
		}
		Trigger trigger = (Trigger) example;
        // A trigger that already has a body is returned without another query.
        if (trigger.getBody() == null) {
            Database database = snapshot.getDatabase();
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            String sql = getSnapshotObjectSql(example, snapshot.getDatabase());
            
            // Collect the result through a callback handler
            final DatabaseObject[] result = new DatabaseObject[] {null};
            final int[] rowCount = new int[] {0};
            
            // Only the MySQL query carries a "?" for the trigger name, so the name is bound only
            // for MySQL.
            RawParameterizedSqlStatement statement = database instanceof MySQLDatabase ? new RawParameterizedSqlStatement(sql, example.getName()) : new RawParameterizedSqlStatement(sql);
            SnapshotQueryUtil.query(executor, statement, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) {
                    try {
                        rowCount[0]++;
                        // A second row triggers a DatabaseException, which the catch below wraps
                        // in a RuntimeException.
                        if (rowCount[0] > 1) {
                            // Multiple rows found - this shouldn't happen for specific trigger lookup
                            throw new DatabaseException("Expected single result for "+example+" but got multiple rows");
                        }
                        // The example's schema becomes the container. If that schema is null,
                        // rowToObjectFromMap ends up with neither a schema nor a catalog.
                        result[0] = rowToObject(rs, example.getSchema(), database);
                    } catch (Exception e) {
                        throw new RuntimeException("Error processing trigger snapshot row", e);
                    }
                }
            });
            
            if (rowCount[0] == 0) {
                // Zero rows means the trigger was not found. result[0] can also be null when a row
                // had no body.
                return null;
            }
            return result[0];
        }
        return trigger;
    }        

    /**
     * Copies one result row into a map and hands it to rowToObjectFromMap, which may return null.
     */
    private Trigger rowToObject(ResultSet rs, DatabaseObject container, Database database) throws SQLException {
        // Extract all row data into a Map for delegation to rowToObjectFromMap()
        Map<String, Object> row = new HashMap<>();
        
        int columnCount = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            // Labels are upper-cased with Locale.US so that keys such as OBJECT_NAME do not change
            // under locale-specific casing rules.
            String columnName = rs.getMetaData().getColumnLabel(i).toUpperCase(Locale.US);
            // Every value is read as a String, so IS_DISABLED and the status columns reach
            // rowToObjectFromMap as text.
            Object value = rs.getString(i);
            row.put(columnName, value);
        }
        
        return rowToObjectFromMap(row, container, database);
    }
    
    /**
     * Builds a Trigger from the aliased columns, or returns null when no body is available. For
     * SQL Server a missing body is first rebuilt from CLR assembly metadata, and Oracle and MySQL
     * bodies are wrapped into full CREATE statements.
     */
    private Trigger rowToObjectFromMap(Map<?,?> row, DatabaseObject container, Database database) {
        String body = (String) row.get("OBJECT_BODY");
        String name = (String) row.get("OBJECT_NAME");
        Boolean valid;
        // AbstractDb2Database covers both DB2 LUW and z/OS, and their STATUS must be 'Y'. Other
        // non-MySQL dialects need 'VALID'.
        if (database instanceof AbstractDb2Database) {
        	Object status = row.get("STATUS");
            valid = (status!=null && status.equals("Y"));
        } else if (database instanceof MySQLDatabase) {
        	valid = Boolean.TRUE;
        } else {
            Object status = row.get("STATUS");
            valid = (status!=null && status.equals("VALID"));
        }
        
        boolean disabled;
        if (database instanceof OracleDatabase || database instanceof PostgresDatabase) {
            Object status = row.get("TRIGGER_STATUS");
            // A row without TRIGGER_STATUS counts as disabled, since null fails the ENABLED test.
            disabled = (status==null || !status.equals("ENABLED"));
        } else if (database instanceof AbstractDb2Database) {
        	Object status = row.get("ENABLED");
        	disabled = (status==null || !status.equals("Y"));
        } else if (database instanceof MySQLDatabase) {
    		disabled = false;
    	} else {
            Object isDisabled = row.get("IS_DISABLED");
            if (isDisabled instanceof Boolean) {
                disabled = (Boolean) isDisabled;
            } else if (isDisabled instanceof String) {
                String str = (String) isDisabled;
                // The SQL Server flag arrives as text, for example "1" or "true" gives disabled,
                // while "0" gives enabled.
                disabled = "1".equals(str) || "true".equalsIgnoreCase(str);
            } else {
                disabled = false;
            }
        }

        // Columns missing from a dialect's query read as null here, for example ACTION_TYPE for
        // SQL Server.
        String actionType = (String) row.get("ACTION_TYPE");
        String whenClause = (String) row.get("WHEN_CLAUSE");
        String referencingNames = (String) row.get("REFERENCING_NAMES");
        String columnName = (String) row.get("COLUMN_NAME");
        String tableName = (String) row.get("TABLE_NAME");
        String baseObjectType = (String) row.get("BASE_OBJECT_TYPE");
        String tableOwner = (String) row.get("TABLE_OWNER");
        String triggeringEvent = (String) row.get("TRIGGERING_EVENT");
        String triggerType = (String) row.get("TRIGGER_TYPE");

	    Schema schema = null;
	    Catalog catalog = null;
	    // Any container that is not a Schema is cast to Catalog, so a null container leaves both
	    // schema and catalog null.
	    if (container instanceof Schema) {
	        schema = (Schema) container;
	    } else {
            catalog = (Catalog) container;
        }

        // OBJECT_DEFINITION returns NULL for CLR triggers, so the body is rebuilt from their
        // assembly and event metadata.
        if ((body == null) && (database instanceof MSSQLDatabase)) {
            try {
                String fullTriggerName = name;
                // Without a schema container the bare trigger name is passed to object_id.
                if (schema != null) {
                    fullTriggerName = schema + "." + fullTriggerName;
                }

                // sys.events yields one row per firing event, so a trigger on INSERT and UPDATE
                // produces two rows here.
                final List<Map<String, ?>> clrEvents = new ArrayList<>();

                Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
                SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement("SELECT sp.name AS [sp_name], schema_name(sp.schema_id) as schema_name, table_obj.name as [table_name], schema_name(table_obj.schema_id) as [table_schema], events.type_desc as [type_desc], sp.type as object_type, case when amsp.object_id is null then N'''' else asmblsp.name end AS [AssemblyName], case when amsp.object_id is null then N'''' else amsp.assembly_class end AS [ClassName], case when amsp.object_id is null then N'''' else amsp.assembly_method end AS [MethodName], sp.object_id AS [object_id] FROM sys.all_objects AS sp JOIN sys.triggers AS triggers on triggers.object_id=sp.object_id LEFT OUTER JOIN sys.objects AS table_obj on table_obj.object_id=triggers.parent_id LEFT OUTER JOIN sys.assembly_modules AS amsp ON amsp.object_id = sp.object_id LEFT OUTER JOIN sys.assemblies AS asmblsp ON asmblsp.assembly_id = amsp.assembly_id LEFT OUTER JOIN sys.events AS events ON events.object_id = sp.object_id "
                                                + "WHERE sp.object_id=object_id(?)", fullTriggerName), new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet rs2) {
                                try {
                                    Map<String, Object> clrRow = new HashMap<>();
                                    int columnCount = rs2.getMetaData().getColumnCount();
                                    for (int i = 1; i <= columnCount; i++) {
                                        // Keys are upper-cased, so bracketed aliases such as
                                        // [sp_name] are read back as SP_NAME.
                                        String columnName = rs2.getMetaData().getColumnName(i);
                                        Object value = rs2.getObject(i);
                                        clrRow.put(columnName.toUpperCase(), value);
                                    }
                                    clrEvents.add(clrRow);
                                } catch (SQLException e) {
                                    throw new RuntimeException("Error processing CLR events row", e);
                                }
                            }
                        });

                // With no rows the body stays null, and the trigger is then omitted below.
                if (!(clrEvents.isEmpty())) {
                    Map<String, ?> clrObject = clrEvents.get(0);
                    // Names come from the first row, and the events of all rows are joined. For
                    // example, this gives "CREATE TRIGGER [s].[t] ON [s].[tab] FOR INSERT, UPDATE
                    // AS EXTERNAL NAME [Asm].[Cls].[Meth]".
                    String bodyPrefix = "CREATE TRIGGER " + alwaysQuoteDatabaseObject(null, (String) clrObject.get("SCHEMA_NAME"), (String) clrObject.get("SP_NAME"), Trigger.class, database) + " ON " + alwaysQuoteDatabaseObject(null, (String) clrObject.get("TABLE_SCHEMA"), (String) clrObject.get("TABLE_NAME"), Table.class, database) + " FOR ";
                    bodyPrefix += StringUtil.join(clrEvents, ", ", new StringUtil.StringUtilFormatter<Map<String, ?>>() {
                        @Override
                        public String toString(Map<String, ?> obj) {
                            return (String) obj.get("TYPE_DESC");
                        }
                    });
                    body = bodyPrefix + " AS EXTERNAL NAME [" +
                            clrObject.get("ASSEMBLYNAME") + "].["
                            + clrObject.get("CLASSNAME") + "].["
                            + clrObject.get("METHODNAME") + "]";
                }
            } catch (DatabaseException e) {
                // Wrapped unchecked because both callers invoke this method from inside row
                // callbacks.
                throw new RuntimeException(e);
            }
        }

        // The null return is skipped by addTo, snapshotObject and loadAllOracleTriggers, so the
        // trigger is absent from the snapshot.
        if (body == null) {
        	Scope.getCurrentScope().getLog(this.getClass()).severe("Omitting "+getObjectType(database).toLowerCase()+" '" + name + "': OBJECT_BODY is null. Null OBJECT_BODY values are often due to permission issues");
        	return null;
        }
      
		// CRLF and lone CR become LF, the body is trimmed, and a body that is all whitespace
		// becomes null.
		body = StringUtils.trimToNull(StringUtils.trimToEmpty(body.replace("\r\n", "\n").replace("\r", "\n")));
		if (database instanceof OracleDatabase) {
			// Strips the first owner prefix from the description, quoted or not and in any case.
			// For example, "\"HR\".TRG_A BEFORE INSERT ON T" becomes "TRG_A BEFORE INSERT ON T".
			String triggerDescription = ((String) row.get("TRIGGER_DESCRIPTION")).replaceFirst("(?i)\"?" + row.get("TRIGGER_OWNER") + "\"?\\.", "");

			if (whenClause!=null) {
				// The WHEN condition is placed between the header and the body.
				triggerDescription += "WHEN (" + whenClause + ") ";
			}
			body = "CREATE OR REPLACE TRIGGER " + triggerDescription + body;
		} else if (database instanceof MySQLDatabase) {
    		// For example, name trg, timing BEFORE, event INSERT and table t give "CREATE TRIGGER
    		// trg BEFORE INSERT ON t FOR EACH ROW <body>" followed by a newline.
    		body = "CREATE TRIGGER "+name+" "+ whenClause+" "+triggeringEvent+" ON "+tableName+" FOR EACH ROW "+body+"\n";
    	}

      

        // TABLE_OWNER is selected only by the Oracle and MySQL queries, so tableSchema stays null
        // elsewhere.
        Schema tableSchema = null;
        if (tableOwner != null) {
            if (!database.supportsSchemas()) {
                // Without schema support the owner fills both catalog and schema. Otherwise it is
                // the schema name with no catalog.
                tableSchema = new Schema(tableOwner,tableOwner);
            } else {
                tableSchema = new Schema(tableOwner,null);
            }    
        }

        Trigger trigger = new Trigger().setSchema(schema).setCatalog(catalog)
            .setName(name)
            .setValid(valid)
            .setBody(body)
            .setDisabled(disabled)
            .setActionType(actionType)
            .setWhenClause(whenClause)
            .setReferencingNames(referencingNames)
            .setColumnName(columnName)
            .setTableName(tableName)
            .setBaseObjectType(baseObjectType)
            .setTableSchema(tableSchema)
            .setTriggeringEvent(triggeringEvent)
            .setTriggerType(triggerType);
        if (database instanceof MSSQLDatabase) {
            // Only the SQL Server query selects uses_quoted_identifier, so this attribute is set
            // only for SQL Server.
            Boolean usesQuotedIdentifier = ObjectUtil.convert(row.get("USES_QUOTED_IDENTIFIER"), Boolean.class);
            trigger.setAttribute("usesQuotedIdentifier", usesQuotedIdentifier);
        }

        return trigger;
    }

	@Override
	protected String getObjectType(Database database) {
		// The same text, lower-cased, names the object in the omission log of rowToObjectFromMap.
		return "TRIGGER";
	}

	@Override
	protected StoredDatabaseLogic<?> createReturnObject() {
		// Returns a fresh Trigger with no fields set.
		return new Trigger();
	}

	/**
	 * Load all triggers for an Oracle schema in a single query
	 * @param database The Oracle database
	 * @param schema The schema to load triggers from
	 * @return Map of trigger name to Trigger object
	 * @throws DatabaseException if there's an error loading trigger data
	 */
	private Map<String, Trigger> loadAllOracleTriggers(Database database, Schema schema) throws DatabaseException {
		// Wall-clock start, shared by the progress log inside the callback and the final summary.
		long startTime = System.currentTimeMillis();
		
		Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
		Map<String, Trigger> triggersMap = new HashMap<>();
		
		// Get the correct schema name for Oracle
		String schemaName = schema.getCatalogName();
		// The owner is corrected with catalog casing rules and bound twice below, once for t.owner
		// and once for o.owner.
		String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);
		
		// Build the bulk loading query (without WHERE clause on specific object name)
		String sql = "select t.TRIGGER_NAME as OBJECT_NAME, o.CREATED, o.LAST_DDL_TIME AS LAST_MODIFIED, o.STATUS, t.STATUS as TRIGGER_STATUS, t.trigger_body AS OBJECT_BODY, t.ACTION_TYPE, t.WHEN_CLAUSE, t.REFERENCING_NAMES, t.COLUMN_NAME, t.TABLE_NAME, t.BASE_OBJECT_TYPE, t.owner as TRIGGER_OWNER, t.TABLE_OWNER, t.TRIGGERING_EVENT, t.TRIGGER_TYPE, t.DESCRIPTION as TRIGGER_DESCRIPTION from ALL_TRIGGERS t, ALL_OBJECTS o where t.owner=? and o.owner=? and o.object_type='TRIGGER' and o.object_name=t.trigger_name";
		
		// The query is logged only at fine level.
		Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + sql);
		
		// Bulk load all triggers for this schema using streaming callback handler
		// Use array to make totalTriggers effectively final for lambda
		final int[] totalTriggers = {0};
		
		// Time the trigger data retrieval specifically
		long triggerDataStart = System.nanoTime();
		SnapshotQueryUtil.query(executor, new RawParameterizedSqlStatement(sql, correctedSchemaName, correctedSchemaName), 
			rs -> {
				try {
					// Counted before filtering, so the total includes rows later dropped for a
					// null body or as system objects.
					totalTriggers[0]++; // Increment first
					
					// Progress reporting every 10K triggers
					if (totalTriggers[0] % 10000 == 0) {
						long currentElapsed = System.currentTimeMillis() - startTime;
						Scope.getCurrentScope().getLog(getClass()).info(String.format("Processed %d triggers for Oracle schema %s (%.2f sec)",
							totalTriggers[0], schemaName, currentElapsed / 1000.0));
					}
					
					Trigger trigger = rowToObject(rs, schema, database);
					// Rows without a body and system objects are dropped. A later row with a
					// repeated name replaces the earlier one.
					if (trigger != null && !database.isSystemObject(trigger)) {
						triggersMap.put(trigger.getName(), trigger);
					}
				} catch (SQLException e) {
					// SQLException is wrapped because the callback cannot throw checked
					// exceptions.
					throw new RuntimeException("Error processing Oracle trigger row", e);
				}
			});
		long triggerDataEnd = System.nanoTime();
		// Times only the query and row processing, apart from the overall summary below.
		SnapshotQueryUtil.printTimingMessage(triggerDataStart, triggerDataEnd, "Executing bulk trigger query", getClass());
		
		// Print final timing
		long elapsed = System.currentTimeMillis() - startTime;
		Scope.getCurrentScope().getLog(getClass()).info(String.format("Oracle bulk trigger load completed for schema %s: %d triggers processed in %.2f sec",
			schemaName, totalTriggers[0], elapsed / 1000.0));
		
		// An empty map is returned when the schema has no triggers, and addTo then attaches
		// nothing.
		return triggersMap;
	}
}
