/*
 * Base JDBC executor for changesets deployed by an external tool through runWith. validate checks
 * for runWith, a valid pro license and supported change types, and records any error.
 * modifyChangeSet turns off statement splitting unless the user set it. Both methods store the
 * changeset in a shared field that subclasses read while executing, so one of them must run before
 * execute.
 */
package com.dradedex.liquibase.ext.tools;

import java.util.List;
import java.util.ResourceBundle;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.EmptyChange;
import liquibase.change.core.RawSQLChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeSet;
import liquibase.exception.ValidationErrors;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.license.LicenseServiceUtils;

public abstract class AbstractNativeToolExecutor extends JdbcExecutor {

	/**
	 * Loaded once at class initialisation; the two messages are format strings filled in later
	 * with String.format.
	 */
	private static ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");
	protected static final String MSG_UNABLE_TO_VALIDATE_CHANGE_SET = coreBundle.getString("unable.to.validate.changeset");
	protected static final String MSG_UNABLE_TO_VALIDATE_LICENSE = coreBundle.getString("no.parameter.pro.license.found");
	
	protected ChangeSet changeSet;
	private String name;
	public AbstractNativeToolExecutor() {
		super();
	}
	public AbstractNativeToolExecutor(String name) {
		super();
		this.name = name;
	}
	@Override
	public ValidationErrors validate(ChangeSet changeSet) {
		// Without runWith the changeset passes with no errors and the changeSet field is left
		// unchanged.
		if (changeSet.getRunWith() == null || changeSet.getRunWith().isEmpty()) {
			return new ValidationErrors();
		}
		ValidationErrors errors = new ValidationErrors();
		// A failed license check returns at once, so change types are not checked.
		if (!LicenseServiceUtils.isProLicenseValid()) {
			String msg = String.format(MSG_UNABLE_TO_VALIDATE_LICENSE, this.getName(), "runWith");
			errors.addError(msg);
			return errors;
		}
		for (Change change : changeSet.getChanges()) {
			// An empty label marks main changes, and "rollback" marks rollback changes; the label
			// fills a slot in the error message.
			validateChange(changeSet, errors, change, "");
		}
		if (changeSet.getRollback() != null) {
			for (Change change : changeSet.getRollback().getChanges()) {
				validateChange(changeSet, errors, change, "rollback");
			}
		}
		// The changeset is stored even when errors were collected.
		this.changeSet = changeSet;
		return errors;
	}

	/**
	 * Adds an error for every change that is not a plain SQL, SQL file or empty change.
	 */
	protected void validateChange(ChangeSet changeSet, ValidationErrors errors, Change change, String rollback) {
		// Plain SQL, SQL file and empty changes are accepted by adding nothing; every other type
		// adds one error naming the changeset id::author.
		if (change instanceof SQLFileChange || change instanceof RawSQLChange
				|| change instanceof EmptyChange) {
		} else {
			String details = "In changeset '" + changeSet.getId() + "::" + changeSet.getAuthor()
				+ "' there is an unsupported change type '" + change.toString() + "'";
			String msg = String.format(MSG_UNABLE_TO_VALIDATE_CHANGE_SET, details, rollback, name);
			errors.addError(msg);
		}
	}

	@Override
	public void modifyChangeSet(ChangeSet changeSet) {
		List<Change> changes = changeSet.getChanges();
		modifyChanges(changes);
		// The changeset is stored before rollback handling, so it is set even when there is no
		// rollback block.
		this.changeSet = changeSet;
		if (changeSet.getRollback() == null) {
			return;
		}
		List<Change> rollbackChanges = changeSet.getRollback().getChanges();
		modifyChanges(rollbackChanges);
	}

	private void modifyChanges(List<Change> changes) {
		for (Change change : changes) {
			// Changes that are not AbstractSQLChange are left untouched.
			if (change instanceof AbstractSQLChange)  {
				final AbstractSQLChange psqlChange = (AbstractSQLChange) change;
				// When the user never set splitStatements, the current value is saved as the
				// original and then forced to false.
				if (!psqlChange.isSplitStatementsSet()) {
					psqlChange.setOriginalSplitStatements(psqlChange.isSplitStatements());
					// splitStatements defaults to false for 'runWith' changes
					((AbstractSQLChange) change).setSplitStatements(false);						
				} 
				else if (Boolean.TRUE.equals(((AbstractSQLChange) change).isSplitStatements())) {
					String infoFmt = "%nThe property 'splitStatements=true' is set for 'runWith' changeset 'author:%s', 'id:%s', 'filepath:%s'%n";
					// The file path and id come from the change's own changeset, not from the
					// argument of modifyChangeSet.
					ChangeSet changeSetToCheck = change.getChangeSet();
					String msg = String.format(infoFmt, 
							changeSetToCheck.getAuthor(), changeSetToCheck.getId(),
							changeSetToCheck.getFilePath());
					msg += System.lineSeparator() + "Setting splitStatements='true' on changesets deployed by " + this.getName() + " may result in unintended consequences."
						+ System.lineSeparator() + "The default is 'splitStatements=false' for 'runWith' changesets." + System.lineSeparator();							
					// "In-band" messaging to user on console
					Scope.getCurrentScope().getUI().sendMessage("WARNING: " + msg);
					// "Out-of-band" messaging to log
					Scope.getCurrentScope().getLog(AbstractNativeToolExecutor.class).warning(msg);
				}
			}
		}
	}
}
