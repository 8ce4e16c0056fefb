package com.dradedex.liquibase.ext.storedlogic;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;

import org.apache.commons.lang3.BooleanUtils;

public class ProFormattedSqlChangeLogSerializer extends FormattedSqlChangeLogSerializer {

        private static final int PRIORITY_NONE = -1;

        @Override
        public boolean getSplitStatementsValue(ChangeSet changeSet) {
                // Unless we find a CreateProcedureChange setting to over-ride it, we'll use
                // the default splitStatements API method value...
                Boolean splitStatements = super.getSplitStatementsValue(changeSet);
                // Walk the changes...
                for (Change change : changeSet.getChanges()) {
                        // If this is a procedure...
                        if (change instanceof CreateProcedureChange) {
                                // Record the procedure's replaceIfExists setting...
                                splitStatements = ((CreateProcedureChange) change).getReplaceIfExists();
                        }
                }
                // Return a non-null version of this target setting...
                return BooleanUtils.isTrue(splitStatements);
        }

        @Override
        public int getPriority() {
                if (!LicenseServiceUtils.isProLicenseValid()) {
                        return PRIORITY_NONE;
                } else {
                        return 101;
                }
        }

        // 4.33.0 has no handleSplitStatementsSetting hook: apply it to the changeset info line that serialize() extends
        @Override
        public void createChangeSetInfo(ChangeSet changeSet, StringBuilder out) {
                super.createChangeSetInfo(changeSet, out);
                Database database = Scope.getCurrentScope().get("snapshotDatabase", Database.class);
                String handled = handleSplitStatementsSetting(out, database != null ? database : getTargetDatabase(changeSet)).toString();
                out.setLength(0);
                out.append(handled);
        }

        // For DB2, strip the " splitStatements:false" attribute
        protected StringBuilder handleSplitStatementsSetting(StringBuilder out, Database database) {
                
                // If the target database is DB2...
                if (database instanceof AbstractDb2Database) {
                        // Now strip this bit out of the attributes...
                        String origAttrs = out.toString();
                        String strippedAttrs = origAttrs.replace(" splitStatements:false", "");
                        // And return the updated StringBuilder...
                        return new StringBuilder(strippedAttrs);
                }

                return out;
        }

        @Override
        public String serialize(LiquibaseSerializable object, boolean pretty) {
                // If this is an "ChangeLogInclude" object...
                if (object instanceof ChangeLogInclude) {
                        // Use the full form of the make text and return it...
                        ChangeLogInclude cliObj = (ChangeLogInclude)object;
                        // Create a StringBuilder with the formatted SQL command...
                        StringBuilder outStr = new StringBuilder();
                        outStr.append("-- include file:");
                        outStr.append(cliObj.getFile());
                        outStr.append(" relativeToChangelogFile:");
                        outStr.append(cliObj.getRelativeToChangelogFile());
                        outStr.append(" errorIfMissing:");
                        outStr.append(cliObj.getErrorIfMissing());
                        outStr.append(System.lineSeparator());
                        // And return it...
                        return outStr.toString();
                }

                // Default behavior...
                return super.serialize(object, pretty);
        }

    /**
     * Writes a ChangeLog into the outputstream.
     *
     * @throws IOException
     */
    @Override
    public <T extends ChangeLogChild> void write(List<T> children, OutputStream out) throws IOException {
        
        // Fetch the system output encoding setting, and
        // then wrap the output stream with a buffered writer...
        String charsetName = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
        BufferedOutputStream bOut = new BufferedOutputStream(out, 64 * 1024); // 64K buffer
        
        // Record the newline bytes in the output encoding...
        final byte[] CUR_SYS_NL_BYTES = "\n".getBytes(charsetName);

        // Configure the milestone/progress messaging...
        int numChanges = children.size();
        int progressInterval = Math.max(1, numChanges / 10);
        String startMessage = String.format("Writing %,d formatted SQL changeset(s)", numChanges);
        Scope.getCurrentScope().getUI().sendMessage(startMessage);
        Scope.getCurrentScope().getLog(getClass()).info(startMessage);

        // Write SQL Header...
        if (Scope.getCurrentScope().get("addFormattedSqlHeader", true)) {
            bOut.write("-- liquibase formatted sql\n\n".getBytes(charsetName));
        }

        // Walk the changes...
        int nextChange = 0;
        for (T curChange : children) {
            // Write the formatted change...
            bOut.write(this.serialize(curChange, true).getBytes(charsetName));
            // Write out the newline...
            bOut.write(CUR_SYS_NL_BYTES);
            // Periodically print progress (and always after the last change)...
            nextChange++;
            if (nextChange % progressInterval == 0 || nextChange == numChanges) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("Written %,d of %,d changeset(s)", nextChange, numChanges));
            }
        }
        // Flush the buffered channel...
        bOut.flush();
    }
}
