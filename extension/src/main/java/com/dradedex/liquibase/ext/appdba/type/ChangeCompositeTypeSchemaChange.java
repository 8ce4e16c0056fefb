/*
 * Defines a Liquibase change that moves a PostgreSQL composite type from one schema to another.
 * validate checks the PRO license and then the base rules, and generateStatements emits one
 * ChangeCompositeTypeSchemaStatement. Because both the old and the new schema are stored,
 * createInverses can build the reverse move for rollback.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeSchemaStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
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
    name = "changeCompositeTypeSchema",
    description = "alter Composite Type to change its schema",
    priority = 5
)
public class ChangeCompositeTypeSchemaChange extends AbstractChange {

	/**
	 * Both schema names are kept, unlike the owner change: the old one locates the type and the
	 * pair lets the move be reversed.
	 */
	private String catalogName;
	private String typeName;
	private String oldSchemaName;
	private String newSchemaName;

	@Override
    public boolean supports(Database database) { return database instanceof PostgresDatabase; }

	@Override
	public ValidationErrors validate(Database database) {
		ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
		// A license failure skips the base class checks.
		if (errors.hasErrors()) return errors;

		return super.validate(database);
	}

	@Override
	public String getConfirmationMessage() {
		return "Schema for Composite Type '"+typeName+"' changed from '"+oldSchemaName+"' to '"+newSchemaName+"'.";
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return new SqlStatement[]{
				new ChangeCompositeTypeSchemaStatement(catalogName, typeName, oldSchemaName, newSchemaName)
		};
	}

    @Override
    protected Change[] createInverses() {
		// The inverse swaps the two schemas and keeps the catalog and type name. For example,
		// moving a type from 'a' to 'b' rolls back by moving it from 'b' to 'a'.
		ChangeCompositeTypeSchemaChange inverse = new ChangeCompositeTypeSchemaChange();
        inverse.setCatalogName(getCatalogName());
        inverse.setTypeName(getTypeName());
        inverse.setOldSchemaName(getNewSchemaName());
        inverse.setNewSchemaName(getOldSchemaName());
        return new Change[] { inverse };
    }

	@Override
	public String getSerializedObjectNamespace() {
		return "http://www.liquibase.org/xml/ns/pro";
	}
}
