/*
 * Generates the SQL that would roll back one deployment by preparing the command scope and then
 * handing off to the parent rollback step's run. The static block registers this command with two
 * name-qualification flags and a hidden force flag. It also attaches the parent's deployment id
 * and rollback script arguments to this command. run forces the force flag on unless it was
 * explicitly false, applies the qualification flags to the database, resolves a deployment id for
 * the header, writes that header, and then calls super.run.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.util.LoggingExecutorTextUtil;

public class RollbackOneUpdateSqlCommandStep extends RollbackOneUpdateCommandStep {

    public static final String[] COMMAND_NAME = {"rollbackOneUpdateSql"};

    public static final CommandArgumentDefinition<Boolean> OUTPUT_DEFAULT_SCHEMA_ARG;
    public static final CommandArgumentDefinition<Boolean> OUTPUT_DEFAULT_CATALOG_ARG;

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        OUTPUT_DEFAULT_SCHEMA_ARG = builder.argument("outputDefaultSchema", Boolean.class).description("Control whether names of objects in the default schema are fully qualified or not. If true they are. If false, only objects outside the default schema are fully qualified").defaultValue(Boolean.TRUE).build();
        OUTPUT_DEFAULT_CATALOG_ARG = builder.argument("outputDefaultCatalog", Boolean.class).description("Control whether names of objects in the default catalog are fully qualified or not. If true they are. If false, only objects outside the default catalog are fully qualified").defaultValue(Boolean.TRUE).build();
        // Registered as hidden so the command accepts a force value without showing it in help;
        // run below decides the value that is passed on.
        FORCE_ARG = builder.argument("force", Boolean.class).hidden().build();

        // Reuses the existing deployment id and rollback script definitions so this command
        // accepts the same two arguments as the rollback it builds on.
        builder.addArgument(DEPLOYMENT_ID_ARG).build();
        builder.addArgument(ROLLBACK_SCRIPT_ARG).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Generate the SQL to rollback one update from the database"));
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        List<Class<?>> dependencies = new ArrayList<>();

        dependencies.add(Writer.class);

        dependencies.addAll(super.requiredDependencies());
        // Drops every entry that ReportCommandArguments can be assigned to, meaning that class and
        // any of its supertypes or interfaces, so this step does not require report arguments.
        dependencies.removeIf(aClass -> aClass.isAssignableFrom(ReportCommandArguments.class));

        return dependencies;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);

        Boolean outputDefaultCatalog = commandScope.getArgumentValue(OUTPUT_DEFAULT_CATALOG_ARG);
        Boolean outputDefaultSchema = commandScope.getArgumentValue(OUTPUT_DEFAULT_SCHEMA_ARG);

        DatabaseChangeLog databaseChangeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);

        Boolean force = commandScope.getArgumentValue(FORCE_ARG);
        String deploymentId = commandScope.getArgumentValue(DEPLOYMENT_ID_ARG);

        // Absent or true becomes true, and only an explicit false stays false; for example null
        // becomes true.
        commandScope.addArgumentValue(FORCE_ARG, force == null || force);

        // Both flags default to true, so names in the default catalog and schema are fully
        // qualified in the generated SQL unless the user turns them off.
        database.setOutputDefaultCatalog(outputDefaultCatalog);
        database.setOutputDefaultSchema(outputDefaultSchema);

        if (deploymentId == null){
            // With no deployment id given, the latest one found in the database is used, and here
            // it only serves to name the rollback in the header.
            deploymentId = findLatestDeploymentId(database);
        }

        LoggingExecutorTextUtil.outputHeader("Rollback deployment ID '" + deploymentId + "'", database, databaseChangeLog.getFilePath());

        // Runs only after the force value and the database output flags are set, so the parent
        // runs with the adjusted scope and database settings.
        super.run(resultsBuilder);
    }
}
