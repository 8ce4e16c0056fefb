/*
 * Defines a Liquibase change that adds, alters and drops attributes of a PostgreSQL composite type
 * in one step. Liquibase calls validate first: it checks for a PRO license, then requires at least
 * one attribute entry and the required fields of each entry. generateStatements then passes the
 * name fields and all three lists to one AlterCompositeTypeAttributesStatement, which produces the
 * SQL. The diff generator in this package builds this change with only the alter list filled.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@DatabaseChange(
        name = "alterCompositeTypeAttributes",
        description = "Add/Alter/Drop attributes in Composite Type",
        priority = 5
)
public class AlterCompositeTypeAttributesChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * The lists start empty, so a change that uses only one kind of entry validates and generates
     * with the other two lists empty.
     */
    private List<AddDataTypeAttribute> addAttributes = new ArrayList<>();
    private List<AlterDataTypeAttribute> alterAttributes = new ArrayList<>();
    private List<DropDataTypeAttribute> dropAttributes = new ArrayList<>();

    @Override
    public boolean supports(Database database) {
        // The instanceof test also accepts any subclass of PostgresDatabase.
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validationErrors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        // On a license failure only the license errors are returned, and no field checks run.
        if (validationErrors.hasErrors()) return validationErrors;
        validationErrors = new ValidationErrors();
        // A fresh error list is built so the base class checks come first, followed by the
        // attribute checks below.
        validationErrors.addAll(super.validate(database));
        // For example, a change holding just one dropAttribute entry passes this check.
        if (addAttributes.isEmpty() && alterAttributes.isEmpty() && dropAttributes.isEmpty()) {
            validationErrors.addError("At least one of addAttribute/alterAttributes/dropAttributes must be set");
        }
        if (!addAttributes.isEmpty()) {
            // Each missing field adds its own error, so one entry lacking both type and name
            // yields two errors.
            for (AddDataTypeAttribute attribute : addAttributes) {
                    if (attribute.getType() == null) {
                        validationErrors.addError("attribute 'type' is required for addAttribute");
                    }
                    if (attribute.getName() == null) {
                        validationErrors.addError("attribute 'name' is required for addAttribute");
                    }
            }
        }
        if (!alterAttributes.isEmpty()) {
            for (AlterDataTypeAttribute attribute : alterAttributes) {
                // newType is required even when only the collation changes. The diff generator
                // fills it with the current type in that case.
                if (attribute.getNewType() == null) {
                    validationErrors.addError("attribute 'newType' is required for alterAttribute");
                }
                if (attribute.getName() == null) {
                    validationErrors.addError("attribute 'name' is required for alterAttribute");
                }
            }
        }
        if (!dropAttributes.isEmpty()) {
            for (DropDataTypeAttribute attribute : dropAttributes) {
                // A drop entry needs only its name.
                if (attribute.getName() == null) {
                    validationErrors.addError("attribute 'name' is required for dropAttribute");
                }
            }
        }

        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        // If typeName was never set, the message shows 'null'.
        return "Composite type '" + typeName + "' successfully altered.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // One statement carries all three lists, so the adds, alters and drops are emitted
        // together.
        return new SqlStatement[] {
                new AlterCompositeTypeAttributesStatement(catalogName, schemaName, typeName, addAttributes, alterAttributes, dropAttributes)
        };
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is serialized in the pro XML namespace, not the core one.
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @DatabaseChangeProperty(description = "Add Attributes definitions")
    public List<AddDataTypeAttribute> getAddAttributes() {
        // These getters are written out by hand, so Lombok does not generate them, and they carry
        // the property descriptions. A null field yields a new empty list, which is not stored, so
        // adding to it leaves the change unchanged.
        if (addAttributes == null) return new ArrayList<>();
        return addAttributes;
    }

    @DatabaseChangeProperty(description = "Alter Attributes definitions")
    public List<AlterDataTypeAttribute> getAlterAttributes() {
        if (alterAttributes == null) return new ArrayList<>();
        return alterAttributes;
    }

    @DatabaseChangeProperty(description = "Drop Attributes definitions")
    public List<DropDataTypeAttribute> getDropAttributes() {
        if (dropAttributes == null) return new ArrayList<>();
        return dropAttributes;
    }
}
