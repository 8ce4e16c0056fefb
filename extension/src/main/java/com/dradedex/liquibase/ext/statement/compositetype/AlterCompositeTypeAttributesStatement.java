package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;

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
public class AlterCompositeTypeAttributesStatement extends AbstractSqlStatement {

    private String catalogName;
    private String schemaName;
    private String name;
    private List<AddDataTypeAttribute> addAttributes;
    private List<AlterDataTypeAttribute> alterAttributes;
    private List<DropDataTypeAttribute> dropAttributes;
}
