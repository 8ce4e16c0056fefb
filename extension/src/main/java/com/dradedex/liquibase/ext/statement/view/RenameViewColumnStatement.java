/*
 * Carries the catalog, schema and view name plus the old and new column names for renaming a view
 * column; Lombok generates accessors and both constructors.
 */
package com.dradedex.liquibase.ext.statement.view;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RenameViewColumnStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String viewName;
    private String oldColumnName;
    private String newColumnName;
}
