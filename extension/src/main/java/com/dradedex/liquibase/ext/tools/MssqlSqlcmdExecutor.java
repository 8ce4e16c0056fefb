/*
 * Executor registered as "sqlcmd" that deploys a statement through SqlcmdRunner in two runs. The
 * first run only probes the tool. The second run sends the SQL that was generated. It reads the
 * changeSet field that the base class fills in during validate or modifyChangeSet.
 */
package com.dradedex.liquibase.ext.tools;

import java.util.List;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.logging.Logger;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

public class MssqlSqlcmdExecutor extends AbstractNativeToolExecutor {

	public MssqlSqlcmdExecutor() {
		super("sqlcmd");		
	}
	
	@Override
    public String getName() {
        return "sqlcmd";
    }
	
	@Override
    public int getPriority() {
        return 101;
    }

	@Override
	public void execute(SqlStatement action, List<SqlVisitor> sqlVisitors) throws DatabaseException {
		Logger log = Scope.getCurrentScope().getLog(getClass());
		log.info("Executing with the '" + getName() + "' executor");
        Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(action, database);
        SqlcmdRunner sqlcmd = null;
		try {
			// The first runner has no SQL and only runs "sqlcmd -?", so a missing or broken tool
			// fails before anything is deployed.
			sqlcmd = new SqlcmdRunner(changeSet, null);
            // Just check whether the tool is runnable
			sqlcmd.addArg("-?");
			sqlcmd.executeCommand(database);
			log.info("Successfully validated 'sqlcmd'");
			// A new runner is created with the generated SQL, so the probe's -? argument does not
			// carry over.
			sqlcmd = new SqlcmdRunner(changeSet, sqls);
			sqlcmd.executeCommand(database);			
			String msg = String.format("%nSuccess!  Changeset '%s' by '%s' deployed by 'sqlcmd'", changeSet.getId(), changeSet.getAuthor());
			log.info(msg);
		}
		catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			String msg = String.format("%nChangeset '%s' by '%s' failed to deploy with 'sqlcmd'. Please check sqlcmd logs or use the --log-level flag for more information.", changeSet.getId(), changeSet.getAuthor());
			log.warning(msg);
			// Unexpected
			throw new DatabaseException(e);
		}
	}

}
