/*
 * Carries the catalog, schema and name of an enum type to drop, plus an ifExists flag and onDelete
 * text; Lombok generates accessors and constructors.
 */
package com.dradedex.liquibase.ext.statement.enumtype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DropEnumTypeStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String name;
    /**
     * Boxed, so it stays null until set.
     */
    private Boolean ifExists;
    private String onDelete;
}
