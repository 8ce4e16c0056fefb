package liquibase.util;

import java.util.Map;

/**
 * Creates the map that holds a database object's attributes. liquibase-core 4.33.0 does not call it.
 */
public interface AttributeMapProvider {

    int getPriority();

    Map<String, Object> createAttributeMap();
}
