package com.dradedex.liquibase.ext.history;

import liquibase.SingletonObject;
import liquibase.database.Database;
import liquibase.plugin.AbstractPluginFactory;

/**
 * Picks the {@link DatabaseChangeLogHistoryService} with the highest priority for a database.
 */
public class DatabaseChangeLogHistoryServiceFactory extends AbstractPluginFactory<DatabaseChangeLogHistoryService> implements SingletonObject {

    private DatabaseChangeLogHistoryServiceFactory() {
    }

    @Override
    protected Class<DatabaseChangeLogHistoryService> getPluginClass() {
        return DatabaseChangeLogHistoryService.class;
    }

    @Override
    protected int getPriority(DatabaseChangeLogHistoryService obj, Object... args) {
        return obj.getPriority((Database) args[0]);
    }

    public DatabaseChangeLogHistoryService getService(Database database) {
        return getPlugin(database);
    }
}
