package liquibase.structure;

/**
 * Keeps the body text of stored logic objects. liquibase-core 4.33.0 does not call it: it keeps the body as the
 * plain {@code body} attribute.
 */
public interface BodyTextStore {

    int getPriority();

    void setBody(DatabaseObject owner, String body);

    String getBody(DatabaseObject owner);
}
