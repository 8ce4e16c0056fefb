/*
 * Supplies the SQL-specific markers that the formatted rewriter builds its changeset, ignore and
 * attribute regexes from, and decides support by content rather than file extension. supports
 * reads the whole file through the current scope's resource accessor, decodes it with the
 * configured output encoding and looks for the marker line case-insensitively.
 */
package com.dradedex.liquibase.ext.changelog;

import java.io.IOException;
import java.io.InputStream;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.LiquibaseException;
import liquibase.util.StreamUtil;

public class FormattedSqlChangelogRewriter extends AbstractFormattedChangelogRewriter {

    @Override
    protected String getSingleLineCommentSequence() {
        // Backslashes are kept because this text is formatted straight into regex patterns.
        return "\\-\\-";
    }

    @Override
    protected String getFirstLine() {
        // Kept lowercase since it is compared against lowercased file text.
        return "liquibase formatted sql";
    }

    @Override
    protected String getSingleLineCommentOneCharacter() {
        return "-";
    }

    @Override
    protected String getSequenceName() {
        return "SQL";
    }

    @Override
    public boolean supports(String changeLogFile) throws LiquibaseException {
        try (InputStream fileStream = Scope.getCurrentScope().getResourceAccessor().getExisting(changeLogFile).openInputStream()) {
            String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            String changelogString = StreamUtil.readStreamAsString(fileStream, encoding);
            return changelogString.toLowerCase().contains(getFirstLine());
        } catch (IOException ioe) {
            // Read failures are wrapped so callers only handle LiquibaseException.
            throw new LiquibaseException(ioe);
        }
    }

}
