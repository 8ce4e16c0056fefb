/*
 * Holds a pipe's reported status fields as Jackson reads them; unknown JSON properties are
 * ignored, so extra fields in the reply do not break parsing.
 */
package net.evrerel.client.ingest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PipeStatus {

  public String executionState;
  public Integer pendingFileCount;
  public String notificationChannelName;
  public Integer numOutstandingMessagesOnChannel;
  public String lastReceivedMessageTimestamp;
  public String lastForwardedMessageTimestamp;
  public String oldestFileTimestamp;
  public String error;
  public String channelErrorMessage;
  public String fault;
}
