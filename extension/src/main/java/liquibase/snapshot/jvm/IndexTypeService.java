package liquibase.snapshot.jvm;

import java.util.Collection;

import liquibase.database.Database;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;

/**
 * Reads the type of a table's indexes (the {@code using} attribute) and gives the keyword that creates an index of
 * that type. liquibase-core 4.33.0 does not call it.
 */
public interface IndexTypeService {

    int getPriority(Database database);

    void enrichIndexTypes(Collection<Index> indexes, Relation table, Database database);

    String getCreateIndexTypeKeyword(String using, Database database);
}
