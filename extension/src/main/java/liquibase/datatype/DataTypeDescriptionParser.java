package liquibase.datatype;

/**
 * Parses a datatype description such as {@code varchar(20)} into its parts. Looked up as a service; the highest
 * priority wins. liquibase-core 4.33.0 does not call it.
 */
public interface DataTypeDescriptionParser {

    int getPriority();

    ParsedDataType parse(String dataTypeDefinition);
}
