/*
 * Integration tests that drive the ingest service end to end against a live account. Each test
 * uses the inherited `tester` to create a stage, a target table (usually with a truth table), the
 * grants and a pipe, in that order, because the pipe and the pushes depend on those objects
 * existing. It then builds batches of file paths and submits a `PushTask` to the inherited
 * `executor`, so the push runs on another thread while the test thread polls a `WatchTask` built
 * from the same JWT token, pipe name and HTTP client. Polling stops once enough files appear in
 * ingest history. Most tests then verify the loaded rows with a `tester.checkWithCopy*` call
 * against the truth table, or by inspecting the history report.
 */
package net.evrerel.client.ingest;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Depends on fields and helpers that are not declared here and come from `IngestTestCommon`:
 * `tester`, `executor`, `connection`, `httpClient`, `accountName`, `NO_OPS`, `newPushTask` and the
 * `testIngest*` helpers. Most tests carry a 600 * 1000 ms (ten minute) JUnit timeout, and several
 * polling loops rely on it as their only upper bound.
 */
public class IngestIT extends IngestTestCommon
{
  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
  }

  /**
   * Reads a base64 service account key fixture from a path relative to the working directory, so
   * GCS tests work only when run from a directory where `../GlobalServices` resolves. The text is
   * pasted as is into the GCS stage credentials clause, and because `readFileToString` is given no
   * charset, the platform default charset decodes it.
   */
  protected static String loadGcsServiceAccountKeyBase64() throws IOException
  {
    return FileUtils.readFileToString(new File("../GlobalServices/src/test/resources/fixtures/gcs_service_account_key_base64"));
  }

  @Override
  @After
  public void tearDown() throws Exception
  {
    super.tearDown();
  }

  /**
   * Reuses the base JSON ingest test unchanged and only adds the ten minute (600,000 ms) timeout.
   */
  @Override
  @Test(timeout=600*1000)
  public void testIngestJson() throws Exception
  {
    super.testIngestJson();
  }

  @Test(timeout=600*1000)
  public void testIngestXml() throws Exception
  {
    // Same base helper that `testPause` calls, here with `NO_OPS` passed where `testPause` passes
    // its periodic pipe action.
    testIngestSemiStructuredDataType(IngestFilesTester.FileFormat.XML, 5, 10, 5, NO_OPS);
  }

  // Also covers the ingest DB service handling multiple
  // types of incoming files: JSON, PARQUET, XML, AVRO etc.
  @Test(timeout=600*1000)
  public void testIngestAvro() throws Exception
  {
    // Identical call to the XML test except for the format, so both formats go through the same
    // push, poll and verify path.
    testIngestSemiStructuredDataType(IngestFilesTester.FileFormat.AVRO, 5, 10, 5, NO_OPS);
  }

  /**
   * Sets up a JSON pipe and forces the first ingest to fail by disabling file retries and
   * injecting a commit error after the lock is taken. It then restores the account settings,
   * empties the stage and ingests again under normal settings. The final truth check is meant to
   * reflect only the second ingest.
   */
  public void testInjectError() throws Exception
  {
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.JSON;
    // The stage's file format comes from the enum's `getFormatName()`, so the stage type always
    // matches the files `doIngest` generates with the same `fileFormat`.
    tester.doQuery(tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") ");
    tester.doQuery(tester.CREATE_INGEST_TABLE_VAR);
    tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);
    // Account-level and instance-level `alter` statements need the admin connection. The outer
    // `finally` closes it only after every restoring statement has run on it.
    Connection adminConnection = IngestFilesTester.getAdminConnection();
    try {
      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set SILENCE_INCIDENTS=true", adminConnection);

      // turn off logging for the errors which we are deliberately injecting in this test
      tester.doQuery("alter gsinstance \"GS_0\" setloglevel \"com.snowflake.ingest.core.BufferingDBFileRegistry=OFF\";", adminConnection);
      tester.doQuery("alter gsinstance \"GS_1\" setloglevel \"com.snowflake.ingest.core.BufferingDBFileRegistry=OFF\";", adminConnection);
      tester.doQuery("alter gsinstance \"GS_0\" setloglevel \"com.snowflake.ingest.core.DeadIngestTaskHandler=OFF\";", adminConnection);
      tester.doQuery("alter gsinstance \"GS_1\" setloglevel \"com.snowflake.ingest.core.DeadIngestTaskHandler=OFF\";", adminConnection);

      try {
        // set to 0 retry and inject a bad error
        tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set INGEST_QUEUE_MAX_FILE_RETRIES=0;", adminConnection);
        tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set INJECT_INGEST_COMMIT_ERROR_AFTER_ACQ_LOCK=true;", adminConnection);

        // `doIngest` waits at most about 100 s and asserts nothing, so a file that never reaches
        // history does not fail the test here.
        doIngest(fileFormat, NO_OPS);
      } finally {
        // restore
        tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set INGEST_QUEUE_MAX_FILE_RETRIES=default;", adminConnection);
        tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set INJECT_INGEST_COMMIT_ERROR_AFTER_ACQ_LOCK=default;", adminConnection);
      }

      // remove bad file from the stage, so that we don't use it anymore
      tester.doQuery("rm @" + tester.quote("ingest_stage") + ";");
      // Grants are issued again after emptying the stage and before the second push, so the pipe's
      // privileges are in place for the retry.
      tester.grantPriviOnTableToRole();

      // This second ingest, under restored settings, supplies the rows that `checkWithCopy`
      // compares against the truth table after the `finally`.
      doIngest(fileFormat, NO_OPS);
    }
    finally {
      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " unset SILENCE_INCIDENTS", adminConnection);

      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set SILENCE_INCIDENTS=true", adminConnection);

      // These four statements mirror the earlier `OFF` settings, setting each class back to `NULL`
      // on both instances.
      tester.doQuery("alter gsinstance \"GS_0\" setloglevel \"com.snowflake.ingest.core.BufferingDBFileRegistry=NULL\";", adminConnection);
      tester.doQuery("alter gsinstance \"GS_1\" setloglevel \"com.snowflake.ingest.core.BufferingDBFileRegistry=NULL\";", adminConnection);
      tester.doQuery("alter gsinstance \"GS_0\" setloglevel \"com.snowflake.ingest.core.DeadIngestTaskHandler=NULL\";", adminConnection);
      tester.doQuery("alter gsinstance \"GS_1\" setloglevel \"com.snowflake.ingest.core.DeadIngestTaskHandler=NULL\";", adminConnection);

      // Closed last, because every statement in this `finally` block runs on this connection.
      adminConnection.close();
    }
    // Runs after cleanup, so the settings are already restored even when the comparison fails.
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  /**
   * Generates `numOfBatches` batches of `numOfFiles` files in the given format, pushes them on the
   * executor and polls history until the count grows by `numOfFiles * numOfBatches` or the retry
   * cap is hit. It returns without asserting, so callers must verify the loaded data themselves.
   */
  private void doIngest(IngestFilesTester.FileFormat fileFormat, Runnable r) throws Exception
  {
    int numOfFiles = 1;
    int rowsPerFile = 5;
    int numOfBatches = 1;
    // Poll period in milliseconds. Combined with the cap of 20 retries below, `doIngest` waits at
    // most 20 * 5000 ms = 100 s.
    int history_poll_interval = 5000;

    int retry = 0;
    List<List<Path>> batchOfFiles = new ArrayList<List<Path>>(); // create empty list
    for (int i = 0; i < numOfBatches; i++) {
      // `rowsPerFile` is passed for both row-count arguments of `createTempFiles`.
      Collection<Path> files = tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
      // Copies the collection into a raw `ArrayList`, because each batch handed to the push task
      // must be a `List<Path>`.
      batchOfFiles.add(new ArrayList(files));
    }

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // Baseline taken before pushing, so files already in this pipe's history from earlier ingests
    // are not counted toward this call. Example: a baseline of 3 with one file and one batch means
    // the loop waits for 4.
    int original_size = watcher.getHistoryFilesIngested().size();
    PushTask pusher = newPushTask(batchOfFiles);
    // Submitting to the executor lets the push run on another thread while this thread polls
    // history.
    executor.submit(pusher);

    // Exits on whichever comes first: the history count reaching baseline plus the number of
    // pushed files, or the retry cap below.
    while (watcher.getHistoryFilesIngested().size() < original_size + numOfFiles * numOfBatches) {
      if (retry >= 20) { // number of retries, 20 times, or wait for 100 seconds
        break;
      }
      Thread.sleep(history_poll_interval);
      retry++;
    }
  }

  public void testIngestParquet() throws Exception
  {
  }

  @Test(timeout=600*1000)
  public void testIngestOnErrorContinue() throws Exception
  {
    // Each `testIngestOnError*` test passes one `ON_ERROR` option string to the shared base helper
    // with the same second argument, 1.
    testIngestOnError("CONTINUE", 1);
  }

  @Test(timeout=600*1000)
  public void testIngestOnErrorSkip() throws Exception
  {
    testIngestOnError("SKIP_FILE", 1);
  }

  @Test(timeout=600*1000)
  public void testIngestOnErrorSkip5() throws Exception
  {
    // `SKIP_FILE_5` is handed to the base helper as a separate option string from plain
    // `SKIP_FILE`.
    testIngestOnError("SKIP_FILE_5", 1);
  }

  public void testIngestOnErrorAbortStatement() throws Exception
  {
    testIngestOnError("ABORT_STATEMENT", 1);
  }

  @Test(timeout=600*1000)
  public void testIngestOnErrorContinueAutoIncrement() throws Exception
  {
    // This predicate accepts any history response, so history contents never fail this test; only
    // the checks inside `testIngestOnErrorAutoInc` apply.
    Predicate<IngestHistoryResponse> historyCheck =  new Predicate<IngestHistoryResponse>()
    {
      @Override
      public boolean apply(IngestHistoryResponse input)
      {
        return true;
      }
    };

    testIngestOnErrorAutoInc("CONTINUE", 1, historyCheck);
  }

  /**
   * Drops the target table while files are still in flight, then polls the history report until
   * its status is no longer 200 and expects exactly 404.
   */
  public void testDropTableWhileIngest() throws Exception
  {
    // create stage, table, pipe, and have ingest row until activate
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(),
                                                          tester.getHttpClient());
    ingestAFileAndWaitTillActive(watcher);
    // Runs only after `ingestAFileAndWaitTillActive` returns, so at least one pushed file is
    // active when the table disappears.
    tester.doQuery("drop table  " + tester.getFqTableName());

    int responseCode;
    // files should time out before response is 404
    while ((responseCode = watcher.getHistoryReportResponse()) == 200) {
      // The loop has no retry cap. Any status other than 200 ends it, and the assertion below then
      // demands that status be 404.
      Thread.sleep(2000);
    }

    // do not expect other exceptions from gate keeper
    Assert.assertEquals(404, responseCode);
  }

  // Add columns while IngestFileProcessorTask is running to ingest inflight files
  @Test(timeout=600*1000)
  public void testAddColumnsWhileIngestingFile() throws Exception
  {
    // ingest rows into table until the first file on the batch is in active state
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(),
                                                                           tester.getHttpClient());
    // The column is added only once a file is active, which is what puts the schema change in the
    // middle of ingestion.
    ingestAFileAndWaitTillActive(watcher);

    // Add columns to the table
    tester.doQuery("alter table  " + tester.getFqTableName() + " add column added_col string");

    // wait until all 20 files on the batch are ingested
    while(watcher.getHistoryFilesIngested().size() < 20){
        // The loop is not capped and is bounded only by the test timeout. The 20 matches the 20
        // files that `ingestAFileAndWaitTillActive` pushed in its single batch.
        Thread.sleep(2000);
    }

    // verify that the added column has only Nulls as values
    try (Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery("select distinct added_col" +
                                                                " from " +  tester.getFqTableName())) {

      // `select distinct` returns one row per distinct value. When every row holds null there is
      // exactly one row, and it is null.
      rs.next();
      // Asserting null on the first distinct value checks that rows ingested after the `alter`,
      // including in-flight ones, did not fill the new column.
      Assert.assertNull(rs.getString(1));
    }
  }

  // ingest rows into table until the first file on the batch is in ACTIVE state
  private void ingestAFileAndWaitTillActive(WatchTask watcher) throws Exception
  {
    // The watcher is built by the caller before any stage or pipe exists. Passing null fails here
    // with an exception, before any database object is created.
    Objects.requireNonNull(watcher);

    // Poll period in milliseconds for the active-file check below.
    int history_poll_interval = 2000;
    // create stage, table and pipe
    // use real stage not internal stage
    tester.doQuery(tester.CREATE_STAGE);
    // The stage is created with no `file_format` clause, unlike most tests; the pipe and the CSV
    // files rely on whatever `CREATE_STAGE` itself defines.
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);


    // A single batch holds all 20 CSV files, generated with 0 and 100 as the row-count arguments.
    List<List<Path>> batchOfFiles = new ArrayList<>();
    // Use 20 files with up to 100 rows each
    batchOfFiles.add(new ArrayList(tester.createTempFiles(20, 0, 100,
                                                         IngestFilesTester.FileFormat.CSV)));

    PushTask pusher = newPushTask(batchOfFiles);
    // The push runs on the executor, so this thread can watch for the first file turning active
    // while the rest are still being sent.
    executor.submit(pusher);

    // wait until there are active files
    while(!watcher.checkForActiveFiles()){
      // The loop has no cap. It returns as soon as `checkForActiveFiles()` is true, leaving the
      // caller to act while ingestion is still under way.
      Thread.sleep(history_poll_interval);
    }
  }

  // Ingest a CSV file with 1000 columns and 10 rows per files
  public void testIngestIntoTableWithWideColumn() throws Exception
  {
    // This column count must be the same value given to both `createTableWithWideColumns` and
    // `createLargeCSV`, so generated rows fit the table.
    int columnNum = 1000;
    int numOfFiles = 10;
    int maxRowsPerFile = 10;
    // 5 batches of 10 files each, so 50 files are pushed; the loop below waits for all 50 to
    // appear in history.
    int numOfBatches = 5;
    int history_poll_interval = 10000;
    tester.doQuery(tester.CREATE_STAGE + " file_format=(type=csv) ");

    // The wide table replaces the standard ingest and truth tables, so this test performs no
    // truth-table comparison.
    tester.createTableWithWideColumns(columnNum);

    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<List<Path>> batchOfFiles = new ArrayList<>();
    for (int i = 0; i < numOfBatches; i++) {
      List<Path> files = new ArrayList<>();
      for (int j = 0; j < numOfFiles; j++) {
        // Each file is generated separately with `maxRowsPerFile` rows across `columnNum` columns.
        files.add(tester.createLargeCSV(maxRowsPerFile, columnNum));
      }
      batchOfFiles.add((files));
    }

    PushTask pusher = newPushTask(batchOfFiles);
    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(),
                                              tester.getHttpClient());

    // No cap besides the test's own timeout; polls every 10 s until 10 * 5 = 50 files show up in
    // history.
    while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
      Thread.sleep(history_poll_interval);
    }

  }

  public void testIngestingAHugeFile() throws Exception
  {

    // Use 10 mil rows
    int rowsPerFile = 10000000;
    // Poll period of 5 s while waiting for the single ten-million-row file.
    int history_poll_interval = 5000;

    tester.doQuery(tester.CREATE_STAGE + " file_format=(type=csv)");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<List<Path>> batchOfFiles = new ArrayList<>();

    Path file = tester.createTempCsv(rowsPerFile);
    // `Arrays.asList` yields a fixed-size one-element list, which is enough because the batch is
    // only read when pushed.
    batchOfFiles.add(Arrays.asList(file));

    PushTask pusher = newPushTask(batchOfFiles);
    executor.submit(pusher);

    // make sure the file has been ingested.
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // Waits for just one history entry, with no check of loaded rows or errors afterwards.
    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }
  }

  // Ingest a few CSV files and do  a SELECT statement transformation
  @Test(timeout=600*1000)
  public void testCopyTransforms() throws Exception
  {
    // Three separate 500-row CSV files, one per batch, go through a pipe whose `COPY` applies a
    // `SELECT` transform.
    int rowsPerFile = 500;
    int history_poll_interval = 2000;
    int batchCnt = 3;

    tester.doQuery(tester.CREATE_STAGE + " file_format=(type=csv)");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    // The transform keeps column 1, takes 10 characters of column 2 starting at position 2,
    // negates column 3 and hex-encodes column 4. The same string is later passed to the check, so
    // the truth table receives the identical transform.
    String transformSelect = "SELECT $1, SUBSTR($2, 2, 10), -$3, HEX_ENCODE($4)";
    // The empty last argument is passed unchanged to `checkWithCopyWithTransform` below, keeping
    // the pipe and the check configured alike.
    tester.createPipeWithTransform(tester.user, accountName, transformSelect, "");

    List<List<Path>> batchOfFiles = new ArrayList<>();
    // One file per batch: `batchCnt` batches of a single file each, so the history target equals
    // `batchCnt`.
    for (int i = 0; i < batchCnt; i++) {
      Path file = tester.createTempCsv(rowsPerFile);
      // wrap file in a list
      batchOfFiles.add(Collections.singletonList(file));
    }

    PushTask pusher = newPushTask(batchOfFiles);
    executor.submit(pusher);

    // make sure the file has been ingested.
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // No cap besides the test timeout; waits until 3 files appear in history.
    while (watcher.getHistoryFilesIngested().size() < batchCnt) {
      Thread.sleep(history_poll_interval);
    }


    // Loads the same files into the truth table through the same transform and reports whether the
    // two tables agree.
    boolean success = tester.checkWithCopyWithTransform(tester.getTruthTable(), transformSelect, "");

    Assert.assertTrue(success);
  }

  // Transform CURRENT_TIMESTAMP to UTC time before ingestion
  @Test(timeout=600*1000)
  public void testCopyTransformsConvertTimeStamp() throws Exception
  {
    int rowsPerFile = 500;
    int history_poll_interval = 2000;
    int batchCnt = 3;

    tester.doQuery(tester.CREATE_STAGE + " file_format=(type=csv)");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    // Replaces column 1 with the current timestamp converted to UTC, cast to `TIMESTAMP_NTZ` and
    // then to string. The other three columns are transformed as in `testCopyTransforms`.
    String transformSelect =
        "SELECT convert_timezone('UTC', CURRENT_TIMESTAMP)::TIMESTAMP_NTZ::string, SUBSTR($2, 2, 10), -$3, HEX_ENCODE($4)";
    tester.createPipeWithTransform(tester.user, accountName, transformSelect, "");

    List<List<Path>> batchOfFiles = new ArrayList<>();
    for (int i = 0; i < batchCnt; i++) {
      Path file = tester.createTempCsv(rowsPerFile);
      // wrap file in a list
      batchOfFiles.add(Collections.singletonList(file));
    }

    PushTask pusher = newPushTask(batchOfFiles);
    executor.submit(pusher);

    // make sure the file has been ingested.
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // As in `testCopyTransforms`, waits for all three single-file batches.
    while (watcher.getHistoryFilesIngested().size() < batchCnt) {
      Thread.sleep(history_poll_interval);
    }

    // The verification gets the same transform text as the pipe, including the timestamp
    // expression.
    boolean success = tester.checkWithCopyWithTransform(tester.getTruthTable(), transformSelect, "");

    Assert.assertTrue(success);
  }

	@Test(timeout = 600 * 1000)
  public void testIngestS3File() throws Exception
  {
    int history_poll_interval = 10000;
		// Credentials come from the standard AWS environment variables and are spliced into the
		// stage `DDL`. If they are unset, the literal text `null` ends up in the statement.
		String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
		String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");
		
		// A read-only stage over an external S3 location with CSV format; the target, truth table,
		// grants and pipe follow in the usual order.
		tester.doQuery(tester.CREATE_STAGE_S3_RO  + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    // The path names a file expected to exist in the stage's location already; no local file is
    // created here.
    list.add(Paths.get("testingest.csv"));
		
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // No cap besides the test timeout; polls every 10 s for one history entry.
    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }

    // Compares the ingested table with the truth table loaded from the same stage file.
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  @Test(timeout = 600 * 1000)
  public void testIngestGCSFile() throws Exception
  {
    int history_poll_interval = 10000;

    // GCS stages need the account flag enabled first. The admin connection closes through
    // try-with-resources before the stage is created.
    try (Connection adminConnection = IngestFilesTester.getAdminConnection()) {
      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set GCS_STORAGE_ENABLED=true", adminConnection);
    }
    // Unlike the S3 tests, the stage credentials come from the fixture read by
    // `loadGcsServiceAccountKeyBase64` rather than from environment variables.
    tester.doQuery(tester.CREATE_STAGE_GCS + " credentials=(GCS_SERVICE_ACCOUNT_KEY_BASE64='" + loadGcsServiceAccountKeyBase64() + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // No cap besides the test timeout; polls every 10 s for one history entry.
    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }

    assert tester.checkWithCopy(tester.getTruthTable());
  }

  @Test(timeout = 600 * 1000)
  public void testIngestClusteredTable() throws Exception
  {
    int history_poll_interval = 10000;
    String AWS_SECRET_KEY = System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID = System.getenv("AWS_ACCESS_KEY_ID");

    tester.doQuery(tester.CREATE_STAGE_S3_RO + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') FILE_FORMAT=(TYPE='CSV')");
    // The only difference from `testIngestS3File` is that the target table comes from
    // `CREATE_INGEST_TABLE_CLUSTER`.
    tester.doQuery(tester.CREATE_INGEST_TABLE_CLUSTER);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }

    // The clustered target must still match the truth table row for row.
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  @Test(timeout = 600 * 1000)
  public void testIngestS3FileSecondFileNotFound() throws Exception
  {
    int history_poll_interval = 10000;
    String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");

    tester.doQuery(tester.CREATE_STAGE_S3_RO  + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));
    // The second path is not expected to exist in the stage. It is pushed in the same batch to
    // check that its failure leaves the first file unaffected.
    list.add(Paths.get("notfound.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // Waits for 2 entries, so a file that failed still counts toward `getHistoryFilesIngested()`
    // once it reaches a final state.
    while (watcher.getHistoryFilesIngested().size() < 2) {
      Thread.sleep(history_poll_interval);
    }

    // The truth comparison covers only the rows from the file that did load.
    assert tester.checkWithCopy(tester.getTruthTable());

    // make sure the first successful file was not affected
    for (IngestHistoryResponse.FileEntry ihr : watcher.getReport().files) {
      // Any entry carrying a first error must belong to the missing file; an error recorded on
      // `testingest.csv` fails the assertion.
      if (ihr.firstError != null) {
        assert ihr.path.endsWith("notfound.csv");
      }
    }
  }

  @Test(timeout = 600 * 1000)
  public void testIngestGCSFileSecondFileNotFound() throws Exception
  {
    int history_poll_interval = 10000;

    try (Connection adminConnection = IngestFilesTester.getAdminConnection()) {
      // Enables GCS storage for the account before the GCS stage is created, as in the other GCS
      // tests.
      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set GCS_STORAGE_ENABLED=true", adminConnection);
    }
    tester.doQuery(tester.CREATE_STAGE_GCS + " credentials=(GCS_SERVICE_ACCOUNT_KEY_BASE64='" + loadGcsServiceAccountKeyBase64() + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));
    // Same two-file batch as the S3 variant, one present and one absent.
    list.add(Paths.get("notfound.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // Waits for both files, the loaded one and the failed one, to appear in history.
    while (watcher.getHistoryFilesIngested().size() < 2) {
      Thread.sleep(history_poll_interval);
    }

    assert tester.checkWithCopy(tester.getTruthTable());

    // make sure the first successful file was not affected
    for (IngestHistoryResponse.FileEntry ihr : watcher.getReport().files) {
      if (ihr.firstError != null) {
        // Only the missing file may report an error.
        assert ihr.path.endsWith("notfound.csv");
      }
    }
  }

  @Test(timeout = 600 * 1000)
  public void testIngestS3FileInternalStage() throws Exception
  {
    int history_poll_interval = 10000;

    // Internal stage. Unlike the external stages, the test writes the source file itself with the
    // `COPY` below.
    tester.doQuery(tester.CREATE_INT_STAGE_S3 + " FILE_FORMAT=(TYPE='CSV')");

    // `SINGLE=TRUE` with no compression writes exactly one uncompressed file under the pushed
    // name. The `'|'` unload delimiter keeps the commas inside the single selected value from
    // being treated as separators, so the file holds the line `1,aaa,2,bbb`, which the CSV stage
    // format then reads as four fields.
    tester.doQuery("copy into @" + tester.getQuotedStageName() + "/testingest.csv from (select '1,aaa,2,bbb') "
      + "SINGLE=TRUE FILE_FORMAT=(COMPRESSION='NONE' FIELD_DELIMITER='|');");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);

    // The internal stage uses its own grant helper in place of `grantPriviOnTableToRole`.
    tester.grantPriviOnTableToRoleInternal();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // No cap besides the test timeout; waits for the single staged file.
    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }

    assert tester.checkWithCopy(tester.getTruthTable());
  }

  @Test(timeout = 600 * 1000)
  public void testIngestS3NotFound() throws Exception
  {
    int history_poll_interval = 10000;
   	
    String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");
		
		// This stage has an encryption clause and no file format.
		tester.doQuery(tester.CREATE_STAGE_S3_RO  + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') encryption=(MASTER_KEY='MASTER_KEY_PLACEHOLDER');");
    // Uses the `MK` table layout and creates no truth table, because this test checks only the
    // error count in the report.
    tester.doQuery(tester.CREATE_INGEST_MK_TABLE);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    // This object path is pushed, and the final assertion expects exactly one error on its history
    // entry.
    list.add(Paths.get("region/region.tbl.gz"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }

    // Reads only the first file entry of the latest report and requires its `errorsSeen` to be
    // exactly 1.
    assert watcher.getReport().files.iterator().next().errorsSeen == 1;
  }

  @Test(timeout = 600 * 1000)
  public void testIngestGCSNotFound() throws Exception
  {
    int history_poll_interval = 10000;

    try (Connection adminConnection = IngestFilesTester.getAdminConnection()) {
      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set GCS_STORAGE_ENABLED=true", adminConnection);
    }
    tester.doQuery(tester.CREATE_STAGE_GCS + " credentials=(GCS_SERVICE_ACCOUNT_KEY_BASE64='" + loadGcsServiceAccountKeyBase64() + "') FILE_FORMAT=(TYPE='CSV')");
    // As in the S3 variant, the `MK` table layout is used and no truth table is created.
    tester.doQuery(tester.CREATE_INGEST_MK_TABLE);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("region/region.tbl.gz"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }
    // The first report entry must show exactly one error, matching the S3 not-found expectation.
    assert watcher.getReport().files.iterator().next().errorsSeen == 1;
  }

  @Test(timeout = 600 * 1000)
  public void testIngestS3MK() throws Exception
  {
    int history_poll_interval = 10000;
  	
    String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
		String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");

		// An encrypted stage with `'|'` as field delimiter and
		// `error_on_column_count_mismatch=false`, so rows whose column count differs from the
		// table are not counted as errors.
		tester.doQuery(tester.CREATE_STAGE_S3_MK + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') encryption=(MASTER_KEY='MASTER_KEY_PLACEHOLDER') file_format=(FIELD_DELIMITER='|' error_on_column_count_mismatch=false);");
    tester.doQuery(tester.CREATE_INGEST_MK_TABLE);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    // Unlike `testIngestS3NotFound`, the path has no `region/` prefix, and this file is expected
    // to load.
    list.add(Paths.get("region.tbl.gz"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }
    // Exactly zero errors on the first report entry means the encrypted, pipe-delimited file
    // loaded cleanly.
    assert watcher.getReport().files.iterator().next().errorsSeen == 0;
  }

  @Test(timeout = 600 * 1000)
  public void testGetHistoryBetweenS3() throws Exception {
    // Used both as the width of each history window and as the sleep between polls.
    int history_poll_interval = 10000;
    String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");

    tester.doQuery(tester.CREATE_STAGE_S3_RO  + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    // Start of polling. It is the basis for the 120 s limit and later serves as a start time that
    // surely precedes the ingestion.
    long history_poll_start_millis = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      // Each window covers the last 10,000 ms. Example: `now` = 500,000 gives a window from
      // 490,000 to 500,000 ms.
      long start = now - history_poll_interval;
      // 1000 * 120 = 120,000 ms; polling longer than two minutes fails the test even if the JUnit
      // timeout has not yet fired.
      if (now - history_poll_start_millis > 1000 * 120) {
        Assert.fail("History poll timeout.");
      }

      // `Instant.toString()` gives ISO-8601 UTC text ending in `Z`, the form the history-range
      // request is sent with here.
      String end_str = Instant.ofEpochMilli(now).toString();
      String start_str = Instant.ofEpochMilli(start).toString();
      // Each poll must succeed with status 200 even when the window contains no files.
      Assert.assertEquals(200L, watcher.getHistoryBetween(start_str, end_str));
      // A window that holds exactly one file means the pushed file has landed in history, and
      // triggers the checks on the range query.
      if (watcher.getFiles().size() == 1) {
        // Filename is case sensitive
        Assert.assertEquals("testingest.csv", watcher.getFiles().get(0).path);
        // A window that ended at the request time must still be reported as complete once the file
        // is found.
        Assert.assertEquals(true, watcher.isCompleteResult());

        // Test start and end time not specified
        Assert.assertEquals(400L, watcher.getHistoryBetween(null, null));

        // Test the case where date format is invalid.
        Assert.assertEquals(400L, watcher.getHistoryBetween("invalid date", null));

        // Test end not specified
        String history_poll_start_str = Instant.ofEpochMilli(history_poll_start_millis).toString();
        // Starting from the poll start, which precedes the push, with no end given must return 200
        // and exactly the one file.
        Assert.assertEquals(200L, watcher.getHistoryBetween(history_poll_start_str, null));
        Assert.assertEquals(1L, watcher.getFiles().size());
        Assert.assertEquals("testingest.csv", watcher.getFiles().get(0).path);

        // Test the case where end time too far in the future
        long now1 = System.currentTimeMillis();
        // The requested end is 20,000 ms past `now1`.
        String future_end_time = Instant.ofEpochMilli(now1 + 1000 * 20).toString();
        Assert.assertEquals(200L, watcher.getHistoryBetween(history_poll_start_str, future_end_time));

        // We must receive a range end time in the response if the history query is
        // successful.
        String rangeEnd = watcher.getHistoryRangeEndTime();
        // The returned range end must be a full ISO timestamp with offset, or
        // `OffsetDateTime.parse` throws and fails the test.
        long rangeEndMilli = OffsetDateTime.parse(rangeEnd).toInstant().toEpochMilli();
        // Requires the reported range end to be less than 5,000 ms after `now1` although an end 20
        // s later was requested, so the server must cap the end rather than echo it.
        Assert.assertTrue(rangeEndMilli - now1 < 5000);
        // The only normal exit from the loop; every other path ends in a sleep or a failed
        // assertion.
        break;
      }

      // In the worst case, we could receive all files at the end time, so the
      // server will not be able to provide a complete result at this
      // time.
      Assert.assertEquals(true, watcher.isCompleteResult());
      // Sleeps a full window width, so the next window starts about where this one ended.
      Thread.sleep(history_poll_interval);
    }
  }

  @Test(timeout = 600 * 1000)
  public void testGetHistoryBetweenGCS() throws Exception {
    // Same window width and sleep as the S3 variant; only the stage set-up differs.
    int history_poll_interval = 10000;

    try (Connection adminConnection = IngestFilesTester.getAdminConnection()) {
      // Enables GCS storage on the account before the stage is created.
      tester.doQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " set GCS_STORAGE_ENABLED=true", adminConnection);
    }
    tester.doQuery(tester.CREATE_STAGE_GCS + " credentials=(GCS_SERVICE_ACCOUNT_KEY_BASE64='" + loadGcsServiceAccountKeyBase64() + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);

    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

    long history_poll_start_millis = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      long start = now - history_poll_interval;
      if (now - history_poll_start_millis > 1000 * 120) {
        // The same 120 s limit as the S3 variant.
        Assert.fail("History poll timeout.");
      }

      String end_str = Instant.ofEpochMilli(now).toString();
      String start_str = Instant.ofEpochMilli(start).toString();
      // Every window query must return 200, whether or not it holds a file.
      Assert.assertEquals(200L, watcher.getHistoryBetween(start_str, end_str));
      if (watcher.getFiles().size() == 1) {
        // Filename is case sensitive
        Assert.assertEquals("testingest.csv", watcher.getFiles().get(0).path);
        Assert.assertEquals(true, watcher.isCompleteResult());
        // Test start and end time not specified
        Assert.assertEquals(400L, watcher.getHistoryBetween(null, null));

        // Test the case where date format is invalid.
        Assert.assertEquals(400L, watcher.getHistoryBetween("invalid date", null));

        // Test end not specified
        String history_poll_start_str = Instant.ofEpochMilli(history_poll_start_millis).toString();
        // An open-ended range from the poll start must return exactly the one file.
        Assert.assertEquals(200L, watcher.getHistoryBetween(history_poll_start_str, null));
        Assert.assertEquals(1L, watcher.getFiles().size());
        Assert.assertEquals("testingest.csv", watcher.getFiles().get(0).path);

        // Test the case where end time too far in the future
        long now1 = System.currentTimeMillis();
        String future_end_time = Instant.ofEpochMilli(now1 + 1000 * 20).toString();
        Assert.assertEquals(200L, watcher.getHistoryBetween(history_poll_start_str, future_end_time));

        // We must receive a range end time in the response if the history query is
        // successful.
        String rangeEnd = watcher.getHistoryRangeEndTime();
        long rangeEndMilli = OffsetDateTime.parse(rangeEnd).toInstant().toEpochMilli();
        // As in the S3 variant, the range end must be less than 5,000 ms after `now1` despite a
        // requested end 20 s later.
        Assert.assertTrue(rangeEndMilli - now1 < 5000);
        break;
      }

      // In the worst case, we could receive all files at the end time, so the
      // server will not be able to provide a complete result at this
      // time.
      Assert.assertEquals(true, watcher.isCompleteResult());
      // Waits one full window before asking for the next.
      Thread.sleep(history_poll_interval);
    }
  }

  /**
   * Twenty minute timeout (1200 * 1000 ms). The test loads files only through explicit `alter pipe
   * ... refresh` statements and counts table rows after each step.
   */
  @Test(timeout = 1200 * 1000)
  public void testRefreshPipeCommand() throws Exception{

    // Fixed, unquoted object names in the current schema; `create or replace` discards any table,
    // stage or pipe left by an earlier run.
    tester.doQuery("create or replace table mytable(c1 string);");
    tester.doQuery("create or replace stage pipe_stage;");

    // Write a file.
    tester.doQuery("copy into @pipe_stage/f1.csv from (select 'f1');");

    // The pipe is created after the first file is written. The refresh below is what queues that
    // file.
    tester.doQuery( "create or replace pipe mypipe as copy into mytable from @pipe_stage;");

    // Refresh the pipe.
    tester.doQuery( "alter pipe mypipe refresh;");

    // Delay in milliseconds between row-count polls.
    long wait_mills = 1000;
    // We expect to see one row.
    int rows = 0;
    while(rows == 0) {
       // `doQuery`'s `int` result is used as the row count of the `select`; each loop polls until
       // the count changes.
       rows = tester.doQuery("select * from mytable;");
      Thread.sleep(wait_mills);
    }
    // One file written, one refresh, so exactly one row.
    Assert.assertEquals(rows, 1);

    // Write 1 more file.
    tester.doQuery("copy into @pipe_stage/f2.csv from (select 'f2');");
    // The refresh should queue only `f2`, because `f1` has already been loaded through the pipe.
    tester.doQuery( "alter pipe mypipe refresh;");

    while(rows == 1) {
      rows = tester.doQuery("select * from mytable;");
      Thread.sleep(wait_mills);
    }
    // Two rows: `f1` and `f2`.
    Assert.assertEquals(rows, 2);

    // Write two more files, one is a duplicate from before.
    tester.doQuery("copy into @pipe_stage/f3.csv from (select 'f3');");
    tester.doQuery("copy into @pipe_stage/f4.csv from (select 'f4');");
    // Loads `f3` directly, outside the pipe, before the refresh is issued.
    tester.doQuery("copy into mytable from @pipe_stage/f3.csv;");
    tester.doQuery("alter pipe mypipe refresh;");

    // The target of 4 is 2 earlier rows + `f3` from the direct copy + `f4` from the pipe. The
    // equality check below holds only if the refresh does not load `f3` a second time.
    while(rows < 4) {
      rows = tester.doQuery("select * from mytable;");
      Thread.sleep(wait_mills);
    }
    Assert.assertEquals(rows, 4);

    // 2 more files.
    tester.doQuery("copy into @pipe_stage/d1/f5.csv from (select 'f5');");
    tester.doQuery("copy into @pipe_stage/d2/f6.csv from (select 'f6');");
    // The prefix limits the refresh to `d1/`, so only `f5` is queued and `f6` under `d2/` stays
    // unloaded.
    tester.doQuery("alter pipe mypipe refresh prefix='d1/';");

    while(rows < 5) {
      rows = tester.doQuery("select * from mytable;");
      Thread.sleep(wait_mills);
    }
    // Five rows: `f6` must not have been loaded by the prefixed refresh.
    Assert.assertEquals(rows, 5);


    // No files.
    String sync_pipe_query =
        "alter pipe mypipe refresh prefix='d2/' MODIFIED_AFTER='2099-04-11T13:56:46-07:00';";
    // A refresh with a `MODIFIED_AFTER` cut-off later than any staged file's change time returns
    // no rows in its result set, which the assertion treats as no files queued.
    try (Statement statement = connection.createStatement();
         ResultSet result_set = statement.executeQuery(sync_pipe_query);) {
      Assert.assertFalse(result_set.next());
    }

    // One file.
    String sync_pipe_query2 =
        "alter pipe mypipe refresh prefix='d2/' MODIFIED_AFTER='2015-04-11T13:56:46-07:00';";
    // Create a stored procedure which executes pipe refresh.
    String sync_pipe_query2_stored_procedure =
        String.format("create or replace procedure REFRESH_ALL_PIPESSv2()\n"
                          + "returns string\n"
                          + "language javascript\n"
                          + "strict\n"
                          + "as\n"
                          + "$$\n"
                          + "try {\n"
                          + "var sql_query = \"%s\";\n"
                          + "snowflake.execute (\n"
                          + "{\n"
                          + "sqlText: sql_query\n"
                          + "}\n"
                          + ");\n"
                          + "return \"Succeeded.\"; // Return a success/error indicator.\n"
                          + "}\n"
                          + "catch (err) {\n"
                          + "return \"Failed: \" + err; // Return a success/error indicator.\n"
                          + "}\n"
                          + "$$\n"
                          + ";",
                      sync_pipe_query2);
    // The procedure runs the second refresh inside JavaScript. `%s` places the refresh text in a
    // double-quoted JS string, so its single quotes need no escaping.
    tester.doQuery(sync_pipe_query2_stored_procedure);
    // Calling the procedure triggers the refresh for `d2/`. That lets the wait below reach 6 only
    // if a refresh issued from a procedure queues `f6`.
    tester.doQuery("call REFRESH_ALL_PIPESSv2();");

    // Polls until `f6` has been loaded.
    while(rows < 6) {
      rows = tester.doQuery("select * from mytable;");
      Thread.sleep(wait_mills);
    }
    Assert.assertEquals(rows, 6);
  }

  @Test(timeout = 600 * 1000)
  public void testHistoryTableFunction() throws Exception{
    // Runs the whole S3 ingest test first, so exactly one load of `testingest.csv` exists for the
    // history table function to report.
    testIngestS3File();
    // The table name is wrapped in double quotes inside the string literal, so the function
    // matches it case-sensitively. The start time covers the last hour.
    String historyTableFuncSql = "select * from table(information_schema.copy_history(TABLE_NAME=>'\"" + tester.getTestTable() + "\"', START_TIME=> DATEADD(hours, -1, CURRENT_TIMESTAMP())))";

    // A separate connection for `accountName`. The session settings below apply only to it, and it
    // is closed at the end.
    Connection connection = TestConnectionUtil.getConnection(accountName);
    Statement st = connection.createStatement();
    // Enables the copy history scan for this session before the history query runs.
    st.execute("alter session set enable_copy_history_scan = true ");
    st.execute("use role accountadmin");
    st.execute("use database " + tester.getTestDatabase());
    st.execute("use schema " + tester.getTestSchema());
    try {
      // Any exception from resuming is swallowed; the next statement selects the warehouse
      // regardless.
      st.execute("alter warehouse " + "ingest_regress_test_wh" + " resume");
    } catch (Exception e) {}
    st.execute("use warehouse " + "ingest_regress_test_wh");
    ResultSet resultSet = st.executeQuery(historyTableFuncSql);
    // Only the first row is read. The expected values describe the single load from
    // `testIngestS3File`: one row loaded and parsed from a 12-byte file, no error, error limit 1,
    // status `LOADED`.
    resultSet.next();
    Assert.assertEquals("testingest.csv", resultSet.getString("FILE_NAME"));
    Assert.assertEquals("s3://ingest-test-bucket.example/ingest/", resultSet.getString("STAGE_LOCATION"));
    Assert.assertEquals(1, resultSet.getInt("ROW_COUNT"));
    Assert.assertEquals(1, resultSet.getInt("ROW_PARSED"));
    Assert.assertEquals(12, resultSet.getInt("FILE_SIZE"));
    Assert.assertNull(resultSet.getString("FIRST_ERROR_MESSAGE"));
    Assert.assertNull(resultSet.getObject("FIRST_ERROR_LINE_NUMBER"));
    Assert.assertNull(resultSet.getObject("FIRST_ERROR_CHARACTER_POS"));
    Assert.assertNull(resultSet.getString("FIRST_ERROR_COLUMN_NAME"));
    Assert.assertEquals(0, resultSet.getInt("ERROR_COUNT"));
    Assert.assertEquals(1, resultSet.getInt("ERROR_LIMIT"));
    Assert.assertEquals("LOADED", resultSet.getString("STATUS"));
    Assert.assertEquals(tester.getTestDatabase(), resultSet.getString("TABLE_CATALOG_NAME"));
    Assert.assertEquals(tester.getTestSchema(), resultSet.getString("TABLE_SCHEMA_NAME"));
    Assert.assertEquals(tester.getTestTable(), resultSet.getString("TABLE_NAME"));
    Assert.assertEquals(tester.getTestDatabase(), resultSet.getString("PIPE_CATALOG_NAME"));
    Assert.assertEquals(tester.getTestSchema(), resultSet.getString("PIPE_SCHEMA_NAME"));
    Assert.assertEquals("ingest_pipe", resultSet.getString("PIPE_NAME"));
    Assert.assertNotNull(resultSet.getString("PIPE_RECEIVED_TIME"));
    // Closed by hand rather than with try-with-resources, so a failed assertion above leaves the
    // result set and connection open.
    resultSet.close();
    connection.close();
  }

  // test pause pipe execution
  @Test(timeout = 1200 * 1000)
  public void testPause() throws Exception
  {
    // 100 batches of one one-row JSON file each, pushed one second apart, spread the pushes over
    // about 100 s, which covers the pause window.
    int numOfFiles = 1;
    int numOfBatches = 100;
    int rowsPerFile = 1;

    // trigger next file ingest every second
    int inter_batch_delay = 1000;

    // start the "pause" at 40 sec after starting to ingest files
    long start = System.currentTimeMillis();

    // stop "pausing" at 80 sec of ingesting files
    long pause_on  = start + 40 * 1000;
    // Pause window bounds: 40,000 to 80,000 ms after `start`, which is taken before set-up, so
    // set-up time eats into the first 40 s.
    long pause_off = start + 80 * 1000;

    // Passed as the periodic action to the base helper. Each run sets the pipe's paused flag
    // according to the current time.
    Runnable periodic_action = new Runnable() {
      @Override
      public void run()
      {
        try {
          // this runs in a different thread, so it opens its own connection
          try (Connection user_conn = TestConnectionUtil.getConnection(tester.user, accountName)) {

            // A fresh `IngestFilesTester` bound to this thread's own connection, reusing the
            // shared HTTP client.
            IngestFilesTester user_tester = new IngestFilesTester(user_conn, tester.httpClient);

            long now = System.currentTimeMillis();
            // Strict comparisons: at `start` + 50,000 `pause` is `true`, at `start` + 85,000 it is
            // `false`, and exactly at either bound it is `false`.
            boolean pause = now > pause_on && now < pause_off;
            // The flag is sent on every run, so the pipe is set to unpaused again at each run
            // after the window.
            user_tester.doQuery("alter pipe " + tester.fqPipeName +
                                          " set PIPE_EXECUTION_PAUSED=" + pause);
          }
        } catch (Exception e) {
          // `Throwables.propagate` rethrows the failure unchecked on the action's thread; how that
          // surfaces depends on how the base helper runs the action.
          Throwables.propagate(e);
        }
      }
    };
    // This overload takes an inter-batch delay in milliseconds and the periodic action, unlike the
    // five-argument calls used by the XML and Avro tests.
    testIngestSemiStructuredDataType(IngestFilesTester.FileFormat.JSON, numOfFiles, rowsPerFile, numOfBatches, inter_batch_delay, periodic_action);
  }

  private static void say(String arg)
  {
    // Prefixes each message with epoch milliseconds and the thread id so output from concurrent
    // threads can be ordered.
    System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() + "  " + arg);
  }

  private ResultSet sayAndExecuteQuery(Statement statement, String query) throws SQLException
  {
    say(query);
    // Callers ignore the returned `ResultSet`; it closes together with the statement in their
    // try-with-resources block.
    return statement.executeQuery(query);
  }

  // Ingest a few csv files into a table with pipe's fully qualified table name and clone the schema.
  // Verify that table inside the cloned schema can continue being ingested after the cloned.
  @Test(timeout = 600 * 1000)
  public void testCloneWithFullyQualifiedTable() throws Exception
  {
    // Used as the sleep between history polls below.
    int history_poll_interval = 10000;

    int rowsPerFile = 500;
    int numOfFiles = 10;
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.CSV;
    int numOfBatches = 1;

    String bucketName = "sfc-dev-ingestnotifications-tb-" + tester.RND_PAD;
    // Truncates the name to at most 55 characters. Example: a 60-character prefix-plus-pad name
    // loses its last 5 characters. Shorter names pass through unchanged.
    bucketName = bucketName.substring(0, Math.min(bucketName.length(), 55));

    // The bucket must exist before the stage pointing at it is created.
    tester.createBucket(bucketName);

    String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");

    tester.doQuery(tester.getCreateStageTextForBucket(bucketName) + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);

    tester.grantPriviOnTableToRole();
    // The pipe names its target table fully qualified. The test relies on this when the schema is
    // cloned below.
    tester.createPipeWithFullyQualifiedTable(tester.user, accountName);

    // Create a new schema which is cloned from the original schema
    String newSchema = "cloneOf" + tester.getSCHEMA();
    try (Statement statement = connection.createStatement()) {
        // The clone is taken from the original schema, after the pipe exists, so the new schema
        // receives its own copy of the stage, tables and pipe.
        sayAndExecuteQuery(statement, "use schema " + tester.getSCHEMA());
        sayAndExecuteQuery(statement, "create schema " + newSchema + " clone " + tester.getSCHEMA());
        // Runs after the clone, with the session still in the original schema, setting
        // `pipe_execution_paused = false` on the pipe named by `getQuotedConfigurablePipeName()`.
        sayAndExecuteQuery(statement, "alter pipe " + tester.getQuotedConfigurablePipeName() + " set pipe_execution_paused = false");
    }

    // Use the cloned schema instead of original schema in this IngestTest, and
    // We are going to ingest the original table in the new cloned schema
    IngestTester anotherTester = new IngestTester( connection, httpClient, accountName,
                                                   newSchema,
                                                   tester.getConfigurablePipeName(), tester.RND_PAD );
    // A second user is set up for the cloned schema with the `accountadmin` role argument. Its JWT
    // token is what the push and watch below authenticate with.
    anotherTester.setupUser("another_user" + tester.RND_PAD, "accountadmin");

    List<List<Path>> batchOfFiles = new ArrayList<>();
    for (int i = 0; i < numOfBatches; i++) {
      // Files are generated by the original tester but pushed through the cloned schema's pipe.
      Collection<Path> files = tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
      batchOfFiles.add(new ArrayList(files));
    }

    // Built directly instead of through `newPushTask`, so the push uses `anotherTester`'s token,
    // client and pipe name.
    PushTask pusher = new PushTask(anotherTester.getJwtToken(), batchOfFiles, anotherTester.getHttpClient(), anotherTester.getFqPipeName(), 200);
    executor.submit(pusher);

    WatchTask watcher = new WatchTask(anotherTester.getJwtToken(), anotherTester.getFqPipeName(),
      anotherTester.getHttpClient());

    // No cap besides the test timeout; waits for 10 * 1 = 10 files in the cloned pipe's history.
    while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
        Thread.sleep(history_poll_interval);
    }

    // Returns the session to the original schema before the truth comparison runs.
    tester.doQuery("use schema " + tester.getSCHEMA());

    assert tester.checkWithCopy(tester.getTruthTable());
  }

  // Ingest through a pipe created with copy options
  @Test(timeout = 600 * 1000)
  public void testIngestWithCopyOptions() throws Exception {
    int history_poll_interval = 10000;

    // getResource returns a URL. Extract the full path here
    URL resource = IngestIT.class.getResource("variant_test_1.parquet");
    // `getResource` resolves relative to the package of `IngestIT`. If the file is absent it
    // returns null, and `getFile()` throws here.
    String parquetFile = resource.getFile();

    // Pass copy option to pipe using MATCH_BY_COLUMN_NAME=CASE_INSENSITIVE
    HashMap<String, String> copyOptions = new HashMap<String, String>();
    // One copy option mapping Parquet fields to table columns by name, ignoring case. The same map
    // goes to both the pipe and the check.
    copyOptions.put("MATCH_BY_COLUMN_NAME", "CASE_INSENSITIVE");

    tester.doQuery(tester.CREATE_STAGE + " file_format=(type='parquet')");
    // Uploads the local Parquet file to the stage, so the pushed name refers to a file that
    // actually exists there.
    tester.doQuery("put file://" + parquetFile + " @" + tester.getQuotedStageName() );
    // Both tables get the same two columns, a `varchar` and a `variant`, for the name-based match
    // to fill.
    tester.doQuery("create or replace table \"" + tester.INGEST_TBL + "\"(continent varchar, country variant)");
    tester.doQuery("create or replace table \"" + tester.truthTable + "\"(continent varchar, country variant)");
    tester.grantPriviOnTableToRole();
    // Passes the copy options into the pipe definition.
    tester.createPipe(tester.user, accountName, copyOptions);

    List<Path> list = new ArrayList<>();
    // notice the file name and case insensitivity features of snowflake for object names
    list.add( Paths.get("variant_test_1.parquet") );

    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);
    executor.submit(pusher);

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());
    while (watcher.getHistoryFilesIngested().size() < 1) {
        // No cap besides the test timeout; polls every 10 s for the single Parquet file.
        Thread.sleep(history_poll_interval);
    }

    // Validate
    boolean success = tester.checkWithCopyOptions(tester.getTruthTable(), copyOptions, "");
    // The truth table is loaded with the same copy options, so both tables should hold the same
    // name-matched rows.
    Assert.assertTrue(success);
  }

  // Ingest files with some special characters in path/filename
  @Test(timeout = 600*1000)
  public void testIngestSpecialCharactersInFileName() throws Exception
  {
      String AWS_SECRET_KEY =  System.getenv("AWS_SECRET_ACCESS_KEY");
      String AWS_KEY_ID =  System.getenv("AWS_ACCESS_KEY_ID");
      // Declared but unused; the loop below sleeps a literal 10 * 1000 ms, the same value.
      int history_poll_interval = 10000;
      int maxRetries = 20;
      int rowsPerFile = 1;

      List<Path> paths = Arrays.asList("testingest.csv", "test ingest.csv", "test:ingest-\u00e5.csv", "folder/testingest.csv", "folder with space/test:ingest-\u00e5.csv",
              "folder-\u00e5/test ingest.csv")
              .stream().map(x -> Paths.get(x)).collect(Collectors.toList());

      // All six paths go in one batch.
      List<List<Path>> listOfPaths = Arrays.asList(paths);

      final int fileCount = paths.size();

      tester.doQuery(tester.CREATE_STAGE_S3_SPECIAL_CHAR + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID
        + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') FILE_FORMAT=(TYPE='CSV')");
      tester.doQuery(tester.CREATE_INGEST_TABLE);
      tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
      tester.grantPriviOnTableToRole();
      tester.createPipe(tester.user, accountName);

      // Built with the eight-argument constructor instead of `newPushTask`.
      PushTask pusher = new PushTask(tester.getJwtToken(), listOfPaths, tester.getHttpClient(), tester.getFqPipeName(), 200, false, true, null);

      executor.submit(pusher);

      WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

      int retries = 0;
      // Capped at 20 polls of 10 s, about 200 s, unlike most tests here, which wait without a cap.
      while (watcher.getHistoryFilesIngested().size() < fileCount && retries < maxRetries) {
          Thread.sleep(10 * 1000);
          retries++;
      }
      // Because the loop can end at the cap, this assertion is where a shortfall below six files
      // surfaces.
      assert watcher.getHistoryFilesIngested().size() == fileCount;

      // make sure none of the files had errors
      for (IngestHistoryResponse.FileEntry ihr : watcher.getReport().files) {
          // Every reported entry must be error-free, so no name failed to resolve in the stage.
          assert ihr.firstError == null;
      }

      // The final truth comparison covers the rows from all six files.
      assert tester.checkWithCopy(tester.getTruthTable());
  }

}
