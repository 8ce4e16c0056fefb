/*
 * Holds the parsed insert-files reply: a request id, a result code from the enum below, and the
 * names of the files the service skipped.
 */
package net.evrerel.client.ingest;

import java.util.List;

public final class PushFileResponse {
  public String requestId;

  public ResponseCode responseCode;
  public List<String> skippedFiles;

  public enum ResponseCode {
    SUCCESS,
    ALREADY_SENT,
    TABLE_NOT_FOUND,
    STAGE_NOT_FOUND,
    OBJECT_NOT_FOUND,
    INVALID_PATH,
    BAD_REQUEST,
    TOO_MANY_FILES,
    FILE_RATE_EXCEEDED,
    INTERNAL_ERROR;
  }
}
