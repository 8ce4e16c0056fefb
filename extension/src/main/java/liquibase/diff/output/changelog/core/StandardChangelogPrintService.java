package liquibase.diff.output.changelog.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeSet;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.plugin.Plugin;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;

/**
 * Writes the change sets of a {@link DiffToChangeLog} to a new changelog file or to a stream, as the host's
 * DiffToChangeLog does. Services of this type are found under
 * {@code META-INF/services/liquibase.diff.output.changelog.core.StandardChangelogPrintService}; the one with the
 * highest priority prints. liquibase-core 4.33.0 has no such service:
 * {@code com.dradedex.liquibase.ext.changelog.ProDiffToChangeLog} looks it up.
 */
public class StandardChangelogPrintService {

    protected DiffToChangeLog diffToChangeLog;

    public void setDiffToChangeLog(DiffToChangeLog diffToChangeLog) {
        this.diffToChangeLog = diffToChangeLog;
    }

    public int getPriority() {
        return Plugin.PRIORITY_DEFAULT;
    }

    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
        List<ChangeSet> changeSets = diffToChangeLog.generateChangeSets();
        if (changeSets.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }
        printChangeSets(changeLogSerializer, file, new ArrayList<>(changeSets), new OpenOptions());
    }

    public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
        List<ChangeSet> changeSets = diffToChangeLog.generateChangeSets();
        Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changeSets.size());
        if (changeSets.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }
        changeLogSerializer.write(changeSets, out);
        out.flush();
    }

    protected void printChangeSets(ChangeLogSerializer changeLogSerializer, Resource file, List<ChangeLogChild> changeLogChildren, OpenOptions openOptions) throws IOException {
        Scope.getCurrentScope().getLog(getClass()).info(file.getUri() + " does not exist, creating and adding " + changeLogChildren.size() + " changesets.");
        try (OutputStream stream = file.openOutputStream(openOptions);
             PrintStream out = new PrintStream(stream, true, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue())) {
            changeLogSerializer.write(changeLogChildren, out);
        }
    }
}
