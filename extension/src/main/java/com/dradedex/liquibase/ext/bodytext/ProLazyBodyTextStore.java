package com.dradedex.liquibase.ext.bodytext;

import java.io.IOException;

import liquibase.Scope;
import liquibase.structure.BodyTextStore;
import liquibase.structure.DatabaseObject;

/**
 * Lazy spillover implementation of {@link BodyTextStore}. Inline-stores bodies
 * that fall below {@link #SPILL_THRESHOLD}; bodies at or above the threshold
 * are written to {@link BodyTextFileStore} and the resulting
 * {@link BodyTextHandle} is held in place of the in-heap {@link String}.
 *
 * <p>Fail-safe contract: any failure from the file store on spill is logged
 * at warn level and the body is stored inline instead.
 */
public class ProLazyBodyTextStore implements BodyTextStore {

    /**
     * Bodies of at least this many characters are spilled.
     */
    /* Visible for testing */
    static final int SPILL_THRESHOLD = 4096;

    private static final String BODY_ATTRIBUTE = "body";

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public void setBody(DatabaseObject owner, String body) {
        if (body == null || body.length() < SPILL_THRESHOLD) {
            owner.setAttribute(BODY_ATTRIBUTE, body);
            return;
        }
        try {
            BodyTextHandle handle = BodyTextFileStore.getInstance().spill(body);
            owner.setAttribute(BODY_ATTRIBUTE, handle);
        } catch (IOException | RuntimeException e) {
            // A spill failure must not propagate out of setBody; fall back
            // to inline storage and warn so an operator can diagnose it.
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Body text store write failed for " + owner
                    + "; falling back to inline storage for this "
                    + "object (heap usage will not benefit from "
                    + "spillover here). Check available disk space "
                    + "and write permissions on the store directory, "
                    + "or set -Dliquibase.bodyTextStoreDir to a "
                    + "writable location.",
                e);
            owner.setAttribute(BODY_ATTRIBUTE, body);
        }
    }

    @Override
    public String getBody(DatabaseObject owner) {
        Object value = owner.getAttribute(BODY_ATTRIBUTE, Object.class);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BodyTextHandle) {
            try {
                return BodyTextFileStore.getInstance().resolve((BodyTextHandle) value);
            } catch (IOException e) {
                throw new IllegalStateException("Body text store read failed for " + owner, e);
            }
        }
        // Unknown attribute shape \u2014 return its string form.
        return value.toString();
    }
}
