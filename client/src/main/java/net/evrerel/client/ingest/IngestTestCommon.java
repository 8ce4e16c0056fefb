/*
 * Shared base for ingest tests that load files through a pipe and compare the result with a truth
 * table. setUp picks an account and connection, builds an IngestTester, and in regression
 * environments switches ingest on; tearDown undoes that, deletes buckets the tester recorded and
 * resets the cloud provider override. Each scenario method has the same flow. It creates a stage,
 * tables and a pipe, and writes local files. It then hands them to a PushTask on the executor and
 * polls a WatchTask's ingest history every five seconds until the expected file count appears.
 * Every scenario uses the tester field, so setUp must run first.
 */
package net.evrerel.client.ingest;

import com.google.common.base.Predicate;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.CloseableHttpClient;

public class IngestTestCommon {
  public Connection connection;

  /**
   * Only a null provider or GCP is accepted by setUp; AZURE and AWS make it throw
   * IllegalStateException.
   */
  protected enum TargetCloudProviderType {
    AZURE,
    AWS,
    GCP,
  }

  /**
   * Starts as the S3 test account and is replaced in the GCP branch of setUp; pipe creation and
   * ingest enablement read it afterwards.
   */
  String accountName = TestConnectionUtil.getS3TestAccount();
  /**
   * Passed as the periodic action when nothing needs to happen between history polls.
   */
  Runnable NO_OPS =
      new Runnable() {
        @Override
        public void run() {}
      };

  /**
   * Cached pool that runs each PushTask so pushing overlaps with history polling.
   */
  final ExecutorService executor = Executors.newCachedThreadPool();

  IngestTester tester;

  final CloseableHttpClient httpClient = IngestTester.createHttpClient();

  /**
   * A null provider selects the default S3 account and connection.
   */
  protected void setUp() throws Exception {
    setUp(null);
  }

  protected void setUp(TargetCloudProviderType cloudProvider) throws Exception {
    if (cloudProvider == null) {
      connection = TestConnectionUtil.getS3Connection();
      tester = new IngestTester(connection, httpClient, accountName);
    } else if (cloudProvider == TargetCloudProviderType.GCP) {
      accountName = TestConnectionUtil.getGCPAccount();
      connection = TestConnectionUtil.getConnection(accountName);
      tester = new IngestTester(connection, httpClient, accountName);
      // The enum name is formatted into the statement, e.g. CLOUD_PROVIDER_OVERRIDE=GCP; tearDown
      // later sets it back to DEFAULT.
      tester.doAdminQuery(
          String.format("ALTER SYSTEM SET CLOUD_PROVIDER_OVERRIDE=%s", cloudProvider));
    } else {
      throw new IllegalStateException(
          String.format("%s TargetCloudProviderType not yet supported.", cloudProvider));
    }

    // TODO remove this check all together ?
    if (TestConnectionUtil.isRegressionEnvironment()) {
      // These three calls run only in a regression environment; tearDown reverses just the ingest
      // service, not the account or key-pair settings.
      IngestTester.enableIngestService();
      IngestTester.enableIngestForAccount(true, accountName);
      IngestTester.enableKeyPairAuthn();
    }
    tester.testSetUp();
  }

  protected void tearDown() throws Exception {
    if (TestConnectionUtil.isRegressionEnvironment()) {
      IngestTester.disableIngestService();
    }
    if (!tester.bucketsToCleanUp.isEmpty()) {
      for (String bucket : tester.bucketsToCleanUp) {
        tester.deleteBucket(bucket);
      }
    }
    tester.testTearDown();
    // The reset runs on every path, including the S3 one where no override was set.
    tester.doAdminQuery(
        String.format("ALTER SYSTEM SET CLOUD_PROVIDER_OVERRIDE=%s", "DEFAULT"));
  }

  void testIngestJson(
      int rowsPerFile, int numOfFiles, int numOfBatches, final Runnable periodic_action)
      throws Exception {
    testIngestSemiStructuredDataType(
        IngestFilesTester.FileFormat.JSON,
        rowsPerFile,
        numOfFiles,
        numOfBatches,
        periodic_action);
  }

  void testIngestJson() throws Exception {
    // 5 rows per file, 10 files per batch and 5 batches, so the wait loop needs 50 ingested files.
    testIngestSemiStructuredDataType(IngestFilesTester.FileFormat.JSON, 5, 10, 5, NO_OPS);
  }

  void testIngestJsonWithTransform() throws Exception {
    // 1000 rows, 1 file per batch, 10 batches and an inter-batch delay of 1000, so the wait needs
    // 10 files.
    testIngestSemiStructuredDataTypeTransform(IngestFilesTester.FileFormat.JSON, 1000, 1, 10, 1000, NO_OPS);
  }

  /**
   * Prints a millisecond timestamp and the thread id before the query; the result set is
   * discarded.
   */
  void logAndRunQuery(Statement st, String query) throws Exception {
    System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() + "  " + query);
    st.executeQuery(query);
  }

  /* Returns the number of leftover commit jobs. */
  int checkLeftoverCommitJobs() throws SQLException {
    // Delegates to the tester, which owns the connection used for the count.
    return tester.leftoverCommitJobsCount();
  }

  void testIngestSemiStructuredDataType(
      IngestFilesTester.FileFormat fileFormat,
      int rowsPerFile,
      int numOfFiles,
      int numOfBatches,
      final Runnable periodic_action)
      throws Exception {
    // Same flow with no delay between pushed batches.
    testIngestSemiStructuredDataType(
        fileFormat, rowsPerFile, numOfFiles, numOfBatches, 0, periodic_action);
  }

  void testIngestSemiStructuredDataTypeTransform(
      IngestFilesTester.FileFormat fileFormat,
      int rowsPerFile,
      int numOfFiles,
      int numOfBatches,
      int inter_batch_delay,
      final Runnable periodic_action)
      throws Exception {
    // Sleep between history checks, in milliseconds.
    int history_poll_interval = 5 * 1000; // 5 seconds
    tester.doQuery(
        tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") ");

    tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRANSFORM);
    tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH_TRANSFORM);

    tester.grantPriviOnTableToRole();
    // The transform " select $1 " and column list "(v)" are the same pair later given to
    // checkWithCopyWithTransform, so both loads map data alike.
    tester.createPipeWithTransform(tester.user, accountName, " select $1 ", "(v)");

    // create some temp files locally
    List<List<Path>> batchOfFiles = new ArrayList<List<Path>>();
    for (int i = 0; i < numOfBatches; ++i) {
      Collection<Path> files =
          tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
      // Each batch is copied into its own list because the push task takes a list of lists.
      batchOfFiles.add(new ArrayList<>(files));
    }

    PushTask pusher = newPushTask(batchOfFiles);
    pusher.setInterBatchDelay(inter_batch_delay);
    // The pusher runs asynchronously; the watcher is built right after, so polling starts while
    // files may still be sending.
    executor.submit(pusher);

    WatchTask watcher =
        new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // The target is files per batch times batches, e.g. 1 × 10 = 10; there is no timeout, so the
    // loop keeps polling until that many files show in the history.
    while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
      periodic_action.run();
      Thread.sleep(history_poll_interval);
    }

    // Check query use sfstage to check the result
    assert tester.checkWithCopyWithTransform(tester.getTruthTable(), " select $1 ", "(v)");
  }

  /**
   * Same as the transform variant, but with plain variant tables, a pipe without a transform, and
   * a plain copy check.
   */
  void testIngestSemiStructuredDataType(
      IngestFilesTester.FileFormat fileFormat,
      int rowsPerFile,
      int numOfFiles,
      int numOfBatches,
      int inter_batch_delay,
      final Runnable periodic_action)
      throws Exception {
    int history_poll_interval = 5 * 1000; // 5 seconds
    tester.doQuery(
        tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") ");

    tester.doQuery(tester.CREATE_INGEST_TABLE_VAR);
    tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH);

    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    // create some temp files locally
    List<List<Path>> batchOfFiles = new ArrayList<List<Path>>();
    for (int i = 0; i < numOfBatches; ++i) {
      Collection<Path> files =
          tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
      batchOfFiles.add(new ArrayList<>(files));
    }

    PushTask pusher = newPushTask(batchOfFiles);
    pusher.setInterBatchDelay(inter_batch_delay);
    executor.submit(pusher);

    WatchTask watcher =
        new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
      periodic_action.run();
      Thread.sleep(history_poll_interval);
    }

    // Check query use sfstage to check the result
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  PushTask newPushTask(List<List<Path>> batchOfFiles) {
    // Defaults the expected HTTP status to 200.
    return newPushTask(batchOfFiles, 200);
  }

  /**
   * The expected code is handed to PushTask along with the token, client and pipe name taken from
   * the tester.
   */
  PushTask newPushTask(List<List<Path>> batchOfFiles, int expectHTTPErrorCode) {
    return new PushTask(
        tester.getJwtToken(),
        batchOfFiles,
        tester.getHttpClient(),
        tester.getFqPipeName(),
        expectHTTPErrorCode);
  }

  // ON_ERROR = CONTINUE | SKIP_FILE| SKIP_FILE_<num> | 'SKIP_FILE_<num>%' |
  // ABORT_STATEMENT
  void testIngestOnError(String onErrorOption, int numOfFiles) throws Exception {
    int maxRowsPerFile = 5;
    int history_poll_interval = 5 * 1000; // 5 seconds
    // The option is spliced into the statement unquoted, so the caller must supply valid syntax,
    // including quotes for the percentage form.
    tester.doQuery(
        tester.CREATE_STAGE
            + " file_format=(type=csv)  copy_options=(ON_ERROR = "
            + onErrorOption
            + ")");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);

    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    // create some temp files locally
    List<Path> files = tester.createMalformedCSVs(numOfFiles, maxRowsPerFile);
    List<List<Path>> batchOfFiles = new ArrayList<List<Path>>();
    // All malformed files go into a single batch.
    batchOfFiles.add(files);

    PushTask pusher = newPushTask(batchOfFiles);
    executor.submit(pusher);

    WatchTask watcher =
        new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // Waits for exactly numOfFiles history entries and runs no periodic action.
    while (watcher.getHistoryFilesIngested().size() < numOfFiles) {
      Thread.sleep(history_poll_interval);
    }

    // Check query use sfstage to check the result
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  void testIngestOnErrorAutoInc(
      String onErrorOption, int numOfFiles, Predicate<IngestHistoryResponse> historyCheck)
      throws Exception {
    int maxRowsPerFile = 5;
    int history_poll_interval = 5 * 1000; // 5 seconds
    tester.doQuery(
        tester.CREATE_STAGE
            + " file_format=(type=csv)  copy_options=(ON_ERROR = "
            + onErrorOption
            + ")");
    tester.doQuery(tester.CREATE_INGEST_TABLE_AI);
    tester.doQuery(tester.CREATE_INGEST_TABLE_AI_TRUTH);

    tester.grantPriviOnTableToRole();

    String subspace = "(row_id, row_str, num, src)";
    // A null transform with the column list subspace; the same subspace is used in the truth-table
    // copy below so both tables fill the same columns.
    tester.createPipeWithTransform(tester.user, accountName, null, subspace);

    // create some temp files locally
    List<Path> files = tester.createMalformedCSVs(numOfFiles, maxRowsPerFile);
    List<List<Path>> batchOfFiles = new ArrayList<List<Path>>();
    batchOfFiles.add(files);

    PushTask pusher = newPushTask(batchOfFiles);
    executor.submit(pusher);

    WatchTask watcher =
        new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    while (watcher.getHistoryFilesIngested().size() < numOfFiles) {
      Thread.sleep(history_poll_interval);
    }

    // The report is read once, after the wait ends.
    IngestHistoryResponse report = watcher.getReport();
    // Check query use sfstage to check the result
    if (historyCheck.apply(report)) {

      // This check runs only when the predicate accepts the report; otherwise the method returns
      // without comparing tables.
      tester.doQuery(
          "copy into "
              + tester.getTruthTable()
              + subspace
              + " from @"
              + IngestFilesTester.quote("ingest_stage"));

      // The int returned by doQuery serves as a row count for each table; the assert below runs
      // only when assertions are enabled.
      int cnt1 = tester.doQuery("select * from " + tester.getTruthTable());
      int cnt2 = tester.doQuery("select * from " + IngestFilesTester.quote(tester.getTestTable()));
      assert (cnt1 == cnt2);
    }
  }

  /* Tool for executing queries. */
  static void doQuery(Connection conn, String query) {
    // Static and independent of the tester; the statement is closed by try-with-resources, and any
    // failure, including SQLException, is rethrown as IllegalStateException.
    System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() + "  " + query);
    try (Statement statement = conn.createStatement()) {
      statement.executeQuery(query);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
