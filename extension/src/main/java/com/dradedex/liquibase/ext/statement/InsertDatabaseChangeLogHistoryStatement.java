/*
 * Carries the data for one change-log history insert as a Liquibase statement. Lombok @Data
 * generates a constructor taking all five final fields, plus getters, and equals/hashCode ignore
 * superclass state.
 */
package com.dradedex.liquibase.ext.statement;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.statement.AbstractSqlStatement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class InsertDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    @Nullable
    private final ChangeSet changeSet;
    private final String outcome;
    private final CommandScope commandScope;
    private final AtomicBoolean didCreateTable;
    private final boolean loggingExecutor;

}
