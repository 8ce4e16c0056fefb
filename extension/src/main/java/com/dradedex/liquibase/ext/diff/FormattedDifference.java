package com.dradedex.liquibase.ext.diff;

import liquibase.diff.Difference;
import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * One difference of a changed object in a {@link FormattedDiffModel}: the field, the reference and compared
 * values, and the message.
 */
public class FormattedDifference extends AbstractLiquibaseSerializable {
    private String field;
    private String message;
    private Object referenceValue;
    private Object comparedValue;

    public static FormattedDifference fromDifference(Difference difference) {
        FormattedDifference formatted = new FormattedDifference();
        formatted.field = difference.getField();
        formatted.message = difference.getMessage();
        formatted.referenceValue = difference.getReferenceValue();
        formatted.comparedValue = difference.getComparedValue();
        return formatted;
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }

    public Object getReferenceValue() {
        return referenceValue;
    }

    public Object getComparedValue() {
        return comparedValue;
    }

    @Override
    public String getSerializedObjectName() {
        return "difference";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "";
    }
}
