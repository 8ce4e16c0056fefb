package liquibase.diff.output.changelog;

import liquibase.database.Database;
import liquibase.structure.core.View;

/**
 * Whether a missing view's change output creates it by force (e.g. an Oracle view that is invalid in the compared
 * database). liquibase-core 4.33.0 does not call it.
 */
public interface ForceViewCreationService {

    int getPriority(Database database);

    boolean shouldForceCreate(View view, Database referenceDatabase, Database comparisonDatabase);
}
