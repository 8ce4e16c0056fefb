/*
 * Defines the createCompositeType change, which builds a PostgreSQL composite type from a name
 * plus a list of named, typed attributes. Liquibase calls validate before execution, and validate
 * stops at a failed PRO license check before it runs the base checks and the per-attribute checks.
 * generateStatements then wraps the fields in a single CreateCompositeTypeStatement. For rollback,
 * createInverses supplies a DropCompositeTypeChange that uses the same catalog, schema and type
 * name.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.CreateCompositeTypeStatement;

import java.util.ArrayList;
import java.util.List;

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
@DatabaseChange(name = "createCompositeType",
        description = "Create new Composite Type",
        priority = 5)
public class CreateCompositeTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private List<DataTypeAttribute> typeAttributes = new ArrayList<>();

    @Override
    public boolean supports(Database database) {
        // Only PostgreSQL databases qualify; for any other database the change reports itself as
        // unsupported.
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validationErrors;

        // The license errors are returned on their own, so base and attribute errors appear only
        // once the license check passes.
        if ((validationErrors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this)).hasErrors()) {
            return validationErrors;
        }

        validationErrors = new ValidationErrors();
        validationErrors.addAll(super.validate(database));

        // A null list adds no errors here. Each missing field adds its own message, so an
        // attribute with neither name nor type adds two errors, and three such attributes add six.
        if (typeAttributes != null) {
            // Each attribute must have a type and a name
            for (DataTypeAttribute attribute : typeAttributes) {
                if (attribute.getType() == null)
                    validationErrors.addError("attribute 'type' is required for all attributes");
                if (attribute.getName() == null)
                    validationErrors.addError("attribute 'name' is required for all attributes");
            }
        }

        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type '" + typeName + "' successfully created.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Catalog and schema may be null and are passed on exactly as they were set.
        SqlStatement stmt = new CreateCompositeTypeStatement(catalogName, schemaName, typeName, this.typeAttributes);
        return new SqlStatement[] { stmt };
    }

    @Override
    protected Change[] createInverses() {
        // Dropping the type needs only its qualified name, so the attributes are not copied into
        // the inverse.
        DropCompositeTypeChange inverse = new DropCompositeTypeChange();
        inverse.setTypeName(getTypeName());
        inverse.setSchemaName(getSchemaName());
        inverse.setCatalogName(getCatalogName());
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    /**
     * Lombok generates no getter for this field because this method exists. A null list is read as
     * a new empty list, so callers that iterate the result never get null.
     */
    @DatabaseChangeProperty(requiredForDatabase = "postgresql", description = "Attributes definitions")
    public List<DataTypeAttribute> getTypeAttributes() {
        if (typeAttributes == null) {
            return new ArrayList<>();
        }
        return typeAttributes;
    }

}
