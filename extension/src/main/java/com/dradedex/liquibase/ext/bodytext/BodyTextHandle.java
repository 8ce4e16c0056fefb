package com.dradedex.liquibase.ext.bodytext;

/**
 * Opaque reference into {@link BodyTextFileStore}. Holds the byte offset
 * of an SQL body within the JVM-lifetime temp file plus the body length
 * in bytes. Bodies are stored UTF-8 encoded, so {@code byteLength} is the
 * encoded length \u2014 {@code String.length()} of the resolved body is
 * <em>not</em> the same number for non-ASCII content.
 */
public final class BodyTextHandle {

    final long offset;
    final int byteLength;

    BodyTextHandle(long offset, int byteLength) {
        this.offset = offset;
        this.byteLength = byteLength;
    }

    @Override
    public String toString() {
        return "BodyTextHandle{offset=" + offset + ", byteLength=" + byteLength + "}";
    }
}
