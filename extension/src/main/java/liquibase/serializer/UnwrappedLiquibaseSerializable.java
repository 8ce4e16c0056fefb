package liquibase.serializer;

/**
 * A serializable object whose fields are written directly, without the wrapping object keyed by its
 * serialized object name. liquibase-core 4.33.0 has no such type and none of its types implement it.
 */
public interface UnwrappedLiquibaseSerializable extends LiquibaseSerializable {
}
