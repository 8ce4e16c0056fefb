/*
 * Registers the pro namespace with Liquibase's XML handling; it claims support only when the
 * namespace matches the pro namespace or its XSD location and the serializer or parser is the XML
 * changelog one.
 */
package com.dradedex.liquibase.ext.parser;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

public class LiquibaseProNamespaceDetails implements NamespaceDetails {
    public static final String LIQUIBASE_PRO_NAMESPACE = "http://www.liquibase.org/xml/ns/pro";
    public static final String LIQUIBASE_PRO_XSD = "http://www.liquibase.org/xml/ns/pro/liquibase-pro-latest.xsd";

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public boolean supports(LiquibaseSerializer liquibaseSerializer, String namespace) {
        boolean rtnValue = false;
        if (namespaceCorrect(namespace)) {
            if (liquibaseSerializer instanceof XMLChangeLogSerializer) {
                rtnValue = true;
            }
        }
        return rtnValue;
    }

    @Override
    public boolean supports(LiquibaseParser liquibaseParser, String namespace) {
        boolean rtnValue = false;
        if (namespaceCorrect(namespace)) {
            if (liquibaseParser instanceof XMLChangeLogSAXParser) {
                rtnValue = true;
            }
        }
        return rtnValue;
    }

    /**
     * Accepts either string, so a document that names the XSD location in place of the namespace
     * is still supported.
     */
    private boolean namespaceCorrect(String namespace){
        if(!(namespace.equals(LIQUIBASE_PRO_NAMESPACE) || namespace.equals(LIQUIBASE_PRO_XSD))){
            return false;
        }
        return true;
    }

    /**
     * Only the namespace itself is advertised, although supports also accepts the XSD location.
     */
    @Override
    public String[] getNamespaces() {
        return new String[]{LIQUIBASE_PRO_NAMESPACE};
    }

    /**
     * Returns "pro" whatever namespace is passed, and getSchemaUrl likewise always returns the XSD
     * location.
     */
    @Override
    public String getShortName(String namespace) {
        return "pro";
    }

    @Override
    public String getSchemaUrl(String namespace) {
        return LIQUIBASE_PRO_XSD;
    }
}
