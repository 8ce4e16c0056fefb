package liquibase.datatype;

import lombok.Getter;

/**
 * The parts of a datatype description: its name, additional info, whether it is auto-increment, its parameters and
 * its {@code {key:value}} properties. A placeholder is a {@code ${...}} property reference kept as the name.
 */
@Getter
public class ParsedDataType {
    private final boolean placeholder;
    private final String name;
    private final String additionalInfo;
    private final boolean autoIncrement;
    private final String[] params;
    private final String[][] properties;

    public ParsedDataType(boolean placeholder, String name, String additionalInfo, boolean autoIncrement,
                          String[] params, String[][] properties) {
        this.placeholder = placeholder;
        this.name = name;
        this.additionalInfo = additionalInfo;
        this.autoIncrement = autoIncrement;
        this.params = params;
        this.properties = properties;
    }
}
