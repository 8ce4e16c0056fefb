package liquibase.validate;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A changeset as read from the text of a changelog, before parsing: where it starts and the attributes written on it.
 */
@Getter
@Setter
public class RawChangeSet {

    private final String author;
    private final String id;
    private final String filePath;
    private final int startLineNumber;
    private String labels;
    private String context;
    private String dbms;
    private String runWith;
    private String logicalFilePath;
    private String preconditions;
    private String quotingStrategy;
    private String onValidationFail;
    private String changeLogFormat;
    private Set<String> allParsedAttributeNames;

    public RawChangeSet(String author, String id, String filePath, int startLineNumber) {
        this.author = author;
        this.id = id;
        this.filePath = filePath;
        this.startLineNumber = startLineNumber;
    }
}
