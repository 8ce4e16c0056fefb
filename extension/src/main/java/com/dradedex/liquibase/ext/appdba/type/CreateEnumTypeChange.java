/*
 * Defines the createEnumType change, which creates a PostgreSQL enum type from an ordered list of
 * EnumValue labels. validate first requires a PRO license, then runs the base checks, then
 * requires at least one value and a non-empty label on every value. generateStatements reduces the
 * values to their label strings for one CreateEnumTypeStatement, and createInverses pairs the
 * change with a DropEnumTypeChange of the same name. clone rebuilds the value list so that a copy
 * can be edited without changing the original.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.EnumValue;
import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.enumtype.CreateEnumTypeStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "createEnumType", description = "Create new Enum Type", priority = 5)
public class CreateEnumTypeChange extends AbstractChange {

    private String catalogName;

    private String schemaName;

    private String typeName;

    private List<EnumValue> enumValues = new ArrayList<>();

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validationErrors;

        // License errors are returned alone and skip every later check.
        if ((validationErrors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this)).hasErrors()) {
            return validationErrors;
        }

        validationErrors = new ValidationErrors();
        validationErrors.addAll(super.validate(database));

        // Unlike createCompositeType, a null or empty list is an error here. Each blank label adds
        // its own message, so two values of "" add the same error twice.
        if (enumValues == null || enumValues.isEmpty()) {
            validationErrors.addError("at least one enumValue is required for createEnumType");
        } else {
            for (EnumValue value : enumValues) {
                if (value.getValue() == null || value.getValue().isEmpty()) {
                    validationErrors.addError("attribute 'value' is required for all enumValues");
                }
            }
        }
        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Enum type '" + typeName + "' successfully created.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {

        // Only the label text reaches the statement, in list order: values a, b and c become the
        // list [a, b, c].
        List<String> enumValueStrings = enumValues.stream()
                .map(EnumValue::getValue)
                .collect(Collectors.toList());

        SqlStatement statement = new CreateEnumTypeStatement(catalogName, schemaName, typeName, enumValueStrings);

        return new SqlStatement[] { statement };
    }

    @Override
    protected Change[] createInverses() {
        // The inverse carries only the type's identity, because dropping an enum needs no labels.
        DropEnumTypeChange inverse = new DropEnumTypeChange();
        inverse.setTypeName(getTypeName());
        inverse.setSchemaName(getSchemaName());
        inverse.setCatalogName(getCatalogName());
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public CreateEnumTypeChange clone() {
        // The list and its EnumValue entries are rebuilt so the clone shares neither with this
        // change; only each entry's value string is carried over.
        CreateEnumTypeChange clone = (CreateEnumTypeChange) super.clone();
        // Deep copy enumValues if not null
        if (this.enumValues != null) {
            clone.enumValues = new ArrayList<>();
            for (EnumValue ev : this.enumValues) {
                clone.enumValues.add(new EnumValue(ev.getValue()));
            }
        }
        return clone;
    }

    @DatabaseChangeProperty(requiredForDatabase = "postgresql", description = "Enum value definitions")
    public List<EnumValue> getEnumValues() {
        // A null list reads as a new empty list instead of null.
        if (enumValues == null) {
            return new ArrayList<>();
        }
        return enumValues;
    }

}
