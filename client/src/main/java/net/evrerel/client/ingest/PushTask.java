/*
 * Pushes batches of staged file names to a pipe's insert-files REST endpoint and counts the files
 * sent. call() walks the batches in order; for each one it builds a JSON body of paths and sizes,
 * then POSTs it with a bearer token through postFiles, which retries until the response handler
 * accepts the result. The handler stores the last HTTP status in result and, when skipped-file
 * checking is on, compares the reply's skipped names with the expected batch. Successfully pushed
 * file names are collected in pushedFiles, and a randomized pause separates the batches.
 */
package net.evrerel.client.ingest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * A task to call insertFiles api and return the cnt of files pushed
 */
public class PushTask implements Callable<Integer> {
  private static final String JSON_UTF8_CT = MediaType.JSON_UTF_8.toString();
  /**
   * Keyed and valued by bare file name, so two paths with the same name collapse into one entry.
   */
  private ConcurrentHashMap<String, String> pushedFiles = new ConcurrentHashMap<>();
  /**
   * Counts down from the batch count; call() derives the current batch index from it.
   */
  private AtomicInteger batchesRemaining;
  private List<List<Path>> batchOfFiles;
  private String jwtToken;
  private int inter_batch_delay = 0;
  private CloseableHttpClient httpClient;
  private String fqPipeName;
  private ObjectMapper objectMapper = new ObjectMapper();
  /**
   * The status code that counts as success; 200 selects the parsing handler and the longer retry
   * budget.
   */
  private int expectHTTPStatusCode;
  /**
   * Last HTTP status code seen by either response handler.
   */
  private int result;
  private final boolean showSkippedFiles;
  private final boolean useFullPath;
  /**
   * Indexed in parallel with batchOfFiles and read only when showSkippedFiles is true, so it may
   * be null otherwise.
   */
  private final List<List<Path>> batchOfSkippedFiles;

  public PushTask(
      String jwtToken,
      List<List<Path>> batchOfFiles,
      CloseableHttpClient httpClient,
      String fqPipeName,
      int expectErrorCode,
      boolean showSkippedFiles,
      boolean useFullPath,
      List<List<Path>> batchOfSkippedFiles) {
    this.batchOfFiles = batchOfFiles;
    this.jwtToken = jwtToken;
    this.httpClient = httpClient;
    this.fqPipeName = fqPipeName;
    batchesRemaining = new AtomicInteger(batchOfFiles.size());
    expectHTTPStatusCode = expectErrorCode;
    result = 0;
    this.showSkippedFiles = showSkippedFiles;
    this.useFullPath = useFullPath;
    this.batchOfSkippedFiles = batchOfSkippedFiles;
  }

  public PushTask(
      String jwtToken,
      List<List<Path>> batchOfFiles,
      CloseableHttpClient httpClient,
      String fqPipeName,
      int expectErrorCode) {
    // Skipped-file checks and full paths are off, so the skipped-file batches are passed as null.
    this(
        jwtToken,
        batchOfFiles,
        httpClient,
        fqPipeName,
        expectErrorCode,
        false,
        false,
        null);
  }

  /**
   * Creates a push task that pushes files to a specified fully qualified pipe name
   */
  public PushTask(
      String jwtToken,
      List<List<Path>> batchOfFiles,
      CloseableHttpClient httpClient,
      String fqPipeName) {
    // Expects HTTP 200, that is, a successful insert.
    this(jwtToken, batchOfFiles, httpClient, fqPipeName, 200);
  }

  public int getResult() {
    return result;
  }

  /**
   * Call service APIs to push files for ingest for the same pipe name. A random inter-batch pacing
   * delay is used
   *
   * @return the number of files pushed
   * @throws Exception
   */
  @Override
  public Integer call() throws Exception {
    ThreadLocalRandom rnd = ThreadLocalRandom.current();
    // total files pushed
    int cnt = 0;
    // With 3 batches the counter reads 2, 1, 0 inside the loop, giving indexes 3-2-1=0, then 1,
    // then 2; the next decrement reaches -1 and the loop ends.
    while (batchesRemaining.decrementAndGet() >= 0) {
      int batchIndex = batchOfFiles.size() - batchesRemaining.get() - 1;
      List<Path> files = batchOfFiles.get(batchIndex);
      // When checking is off, an empty list stands in, so the null batchOfSkippedFiles is never
      // indexed.
      List<Path> skippedFiles = showSkippedFiles ? batchOfSkippedFiles.get(batchIndex) : new ArrayList<>();
      Boolean success = postFiles(files, skippedFiles, jwtToken);
      if (!success) {
        throw new IllegalStateException("post failed");
      }
      cnt += files.size();
      for (Path file : files) {
        String f = file.getFileName().toString();
        pushedFiles.put(f, f);
      }

      // The pause is the base delay plus up to a tenth of it: a delay of 1000 gives 1000 to 1100
      // ms, and a delay of 0 gives nextInt(1), which is 0.
      int sl = inter_batch_delay + rnd.nextInt(1 + (inter_batch_delay / 10));
      Thread.sleep(sl);
    }

    return cnt;
  }

  private ResponseHandler<Boolean> getResponseHandler(Collection<Path> expectedSkippedFiles) {
    // Two handlers: the success path parses the reply and can check skipped files, while the other
    // only compares the status code with the expected one.
    if (expectHTTPStatusCode == 200) {
      return response -> {
        StatusLine statusLine = response.getStatusLine();
        result = statusLine.getStatusCode();
        HttpEntity responseEntity = response.getEntity();
        String responseBody = EntityUtils.toString(responseEntity);
        // The body is parsed before the status is checked; a body that is not valid JSON throws
        // here, and postFiles logs that as a failed attempt and retries.
        PushFileResponse pushFileResponse = unmarshallInsertFiles(responseBody);
        if (result == 200) {
          say("insert returned: " + responseBody);
          if (showSkippedFiles) {
            List<String> responseSkippedFiles = pushFileResponse.skippedFiles;
            List<String> expectedSkippedNames = new ArrayList<>();
            for (Path p : expectedSkippedFiles) {
              expectedSkippedNames.add(useFullPath ? p.toString() : p.getFileName().toString());
            }
            // The sizes must match and each list must contain the other, so the skipped names
            // equal the expected ones as collections.
            assert expectedSkippedFiles.size() == responseSkippedFiles.size();
            assert expectedSkippedNames.containsAll(responseSkippedFiles);
            assert responseSkippedFiles.containsAll(expectedSkippedNames);
          }
          return true;
        } else {
          say("postFiles request failed got: " + statusLine + "\n:" + responseBody);
          return false;
        }
      };
    } else {
      return response -> {
        StatusLine statusLine = response.getStatusLine();
        result = statusLine.getStatusCode();
        HttpEntity responseEntity = response.getEntity();
        String responseBody = EntityUtils.toString(responseEntity);
        // For example, if 400 is expected and 400 arrives, the call counts as a success.
        if (result == expectHTTPStatusCode) {
          say("insert returned: " + responseBody);
          return true;
        } else {
          say(
              "postFiles request expected failure: "
                  + expectHTTPStatusCode
                  + " Got: "
                  + statusLine
                  + "\n:"
                  + responseBody);
          return false;
        }
      };
    }
  }

  /**
   * Call insertFiles API on the given set of staged files of a pipe.
   *
   * @param csv_files a list of file paths
   * @return returns true if successful. Throws exception upon bad url or when all attempts fail
   * @throws Exception
   */
  private Boolean postFiles(Collection<Path> csv_files, Collection<Path> skippedFiles, String jwt_token)
      throws Exception {
    URI insert_endpoint = insertFilesEndpoint();
    say("pushing " + csv_files.size() + " files to " + insert_endpoint);
    HttpPost post = new HttpPost(insert_endpoint);
    addAuthnHeader(post, jwt_token);
    String body = createPostJsonBody(csv_files);
    say("POST request body:");
    say(body);
    StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
    entity.setContentType(JSON_UTF8_CT);
    post.setEntity(entity);
    ResponseHandler<Boolean> handler = getResponseHandler(skippedFiles);
    // retry for about a minute when success is expected, otherwise only a few times
    int attempts = (this.expectHTTPStatusCode == 200) ? 60 : 3;
    for (int i = 1; i <= attempts; i++) {
      try {
        // A handler result of false or a thrown exception both lead to another attempt after a
        // one-second sleep.
        Boolean ok = httpClient.execute(post, handler);
        assert ok != null;
        if (ok) {
          return true;
        }
      } catch (Exception e) {
        say("got error " + e + " during file push on attempt " + i + " of " + attempts);
      }

      Thread.sleep(1000);
    }
    // Reached only after every attempt is used up, so this method either returns true or throws.
    throw new IllegalStateException("giving up on post");
  }

  /**
   * Get insert files endpoint for current pipe
   */
  private URI insertFilesEndpoint() throws URISyntaxException {
    // The skipped-files flag is passed along so the endpoint is built to return skipped file names
    // when they are checked.
    return IngestFilesTester.insertFilesEndpoint(fqPipeName, showSkippedFiles);
  }

  private static void say(String arg) {
    // Each line is prefixed with the epoch milliseconds and the thread id, so output from
    // concurrent tasks can be told apart.
    System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() + "  " + arg);
  }

  public void setInterBatchDelay(int inter_batch_delay) {
    this.inter_batch_delay = inter_batch_delay;
  }

  // produce a json body for the insertFiles request
  private String createPostJsonBody(Collection<Path> csv_files) throws IOException {
    IngestPushFilesRequest req = new IngestPushFilesRequest();
    List<IngestPushFilesRequest.IngestFile> files = new ArrayList<>(csv_files.size());
    for (Path csv_file : csv_files) {
      IngestPushFilesRequest.IngestFile file = new IngestPushFilesRequest.IngestFile();
      // Uses the same full-path or file-name choice as the skipped-name comparison, so the two
      // stay consistent.
      file.path = useFullPath ? csv_file.toString() : csv_file.getFileName().toString();
      try {
        file.size = Files.size(csv_file);
      } catch (IOException ex) {
        // A path with no readable local file, such as a bare staged name, is sent with a size of
        // 100.
        file.size = 100L;
      }
      files.add(file);
    }
    req.files = files;
    return objectMapper.writeValueAsString(req);
  }

  /**
   * Jackson writes the public fields, giving a body shaped like
   * {"files":[{"path":...,"size":...}]}.
   */
  public static class IngestPushFilesRequest {
    public List<IngestFile> files;

    public static final class IngestFile {
      public String path;
      public Long size;
    }
  }

  public ConcurrentHashMap<String, String> getPushedFiles() {
    return pushedFiles;
  }

  private PushFileResponse unmarshallInsertFiles(String json) throws IOException {
    return objectMapper.readValue(json, PushFileResponse.class);
  }

  private static void addAuthnHeader(HttpUriRequest request, String jwt_token) {
    // Sends the JWT as a bearer token on every attempt, because the same request object is reused.
    request.setHeader("Authorization", "Bearer " + jwt_token);
  }
}
