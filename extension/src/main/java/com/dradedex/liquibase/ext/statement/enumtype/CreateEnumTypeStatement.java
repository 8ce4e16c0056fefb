/*
 * Carries the catalog, schema, type name and list of values for creating an enum type; Lombok
 * generates the accessors and the empty and all-fields constructors.
 */
package com.dradedex.liquibase.ext.statement.enumtype;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CreateEnumTypeStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String name;
    private List<String> enumValues;
}
