package com.dradedex.liquibase.ext.storedlogic.function.postgres;

/**
 * Functions of an EDB Postgres Advanced Server database. EDB keeps its functions in the same
 * PostgreSQL catalog, so the PostgreSQL queries apply unchanged.
 */
public class EDBPostgresFunctionSnapshotGenerator extends PostgresFunctionSnapshotGenerator {
}
