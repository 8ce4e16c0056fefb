/*
 * Integration tests that drive file ingestion through a pipe against a running service and check
 * the results. Each test sets system parameters over an admin connection, creates a stage, tables
 * and pipe through the shared tester, and pushes generated files with a PushTask, either in the
 * background on the executor or synchronously through call(). A WatchTask polls the pipe's load
 * history until every pushed file appears, and the test then checks row counts, table file stats,
 * load-history scans or leftover commit jobs. Most tests reset the parameters they changed in a
 * finally block by passing null.
 */
package net.evrerel.client.ingest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Relies on the base class for the tester, executor, accountName and helpers such as newPushTask,
 * doQuery and logAndRunQuery.
 */
public class IngestSystemIT extends IngestTestCommon {

  /**
   * Only delegates, so the base class setup runs under this class's JUnit annotation.
   */
  @Before
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
  }

  @After
  @Override
  public void tearDown() throws Exception {
    super.tearDown();
  }

  @Test(timeout=10 * 60 * 1000)
  public void testCleanDPOs() throws Exception
  {
    // The first pass of the polling loop below sleeps 0 ms. Every later pass waits this long
    // before reading the history again.
    int history_poll_interval = 10 * 1000; // 10 seconds, use a lower value to reduce test running time
    int min_rows_per_file = 5;
    int max_rows_per_file = 10;
    int batch_size = 10;
    // Each non-empty scan is followed by one 15-second sleep, so each of the two scans can wait up
    // to 10 × 15 s = 150 s. Both together fit inside the 10-minute timeout.
    int wait_between_dpo_scan_retry_interval = 15000; //15 seconds
    int max_num_dpo_scan_retries = 10;

    try (Connection connection = IngestTester.getAdminConnection();)
    {
      Statement st = connection.createStatement();
      // A 70-second retention and a cleaner that runs every 30 seconds let load-history entries be
      // removed while the test is still running. The dposcan checks below wait for that removal.
      logAndRunQuery(st, "alter system set ingest_load_history_retention_seconds=70");
      logAndRunQuery(st, "alter system set BG_CLEANER_INGEST_LOAD_HISTORY_FREQUENCY=30");
    }

    // The truth table name is wrapped in double quotes so it is passed as a quoted identifier.
    tester.setupTables(IngestFilesTester.FileFormat.CSV, "\"" + tester.truthTable + "\"");
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    WatchTask watcher = new WatchTask(
      tester.getJwtToken(),
      tester.getFqPipeName(),
      tester.getHttpClient());

    Collection<Path> batchFiles = tester.createTempFiles(
      batch_size,
      min_rows_per_file,
      max_rows_per_file,
      IngestFilesTester.FileFormat.CSV);

    // All ten files go into one batch, so the pusher sends them together.
    List<Path> list = new ArrayList<>();
    list.addAll(batchFiles);
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);
    // The push runs in the background while the loop below watches the history.
    executor.submit(pusher);

    // Holds file names only, not full paths, because the watcher reports names. A name is removed
    // once it shows up, and the loop ends when the set is empty. The only deadline is the test
    // timeout.
    Set<String> batchFilesSet = new TreeSet<>();
    for(Path path: batchFiles)
    {
      batchFilesSet.add(path.getFileName().toString());
    }

    // Check that the history works
    long sleep = 0;
    while (batchFilesSet.size() > 0)
    {
      Thread.sleep(sleep);

      Set<String> receivedFiles =
        new TreeSet<String>();
      receivedFiles.addAll(watcher.getHistoryFilesIngested());

      batchFilesSet.removeAll(receivedFiles);
      sleep = history_poll_interval;
    }

    List<String> dpoScanQueries = new ArrayList<>();
    // Scans two slices of the load-history data, one keyed by table and one by account. Both must
    // come back empty.
    dpoScanQueries.add("select * from table(dposcan('{\"slices\":[{\"name\":\"IngestLoadHistoryDPO:tableCompletedTime2\"}]}'))");
    dpoScanQueries.add("select * from table(dposcan('{\"slices\":[{\"name\":\"IngestLoadHistoryDPO:accountCompletedTime2\"}]}'))");
    // Wait sometime for cleaner to run. DPO cleaner frequency is 30 secs
    try (Connection connection = IngestTester.getAdminConnection();)
    {

      Statement st = connection.createStatement();
      // A dedicated warehouse runs the dposcan queries and is dropped once they pass.
      logAndRunQuery(st, "create warehouse testDPOsWH");
      logAndRunQuery(st, "use warehouse testDPOsWH");
      for (String dpoScanString: dpoScanQueries)
      {
        int retryCount;
        for (retryCount = 0; retryCount < max_num_dpo_scan_retries; retryCount++)
        {
          System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() +
                             "  " + dpoScanString);
          ResultSet r = st.executeQuery(dpoScanString);
          // Any row means history entries are still present, so the test sleeps and scans again.
          // An empty result means the cleaner removed them.
          if (r.next()) {
            String val = r.getString(1);
            System.out.println("Got result " + val);
            // Wait and try again
            System.out.println("retrying..");
            Thread.sleep(wait_between_dpo_scan_retry_interval);
          } else {
            System.out.println("verified..");
            break;
          }
        }
        // retryCount reaches the maximum only when every attempt returned rows and the loop never
        // hit break.
        if (retryCount >= max_num_dpo_scan_retries)
        {
          System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() +
                             "  Retry count exceeded. Cleaner did not complete.");
          // Failure.. last dposcan has non empty result
          Assert.assertTrue(false);
        }

      }
      // Reached only when both scans came back empty, since the assertion above throws otherwise.
      logAndRunQuery(st, "drop warehouse testDPOsWH");
      logAndRunQuery(st, "alter system unset ingest_load_history_retention_seconds");
      logAndRunQuery(st, "alter system unset BG_CLEANER_INGEST_LOAD_HISTORY_FREQUENCY");
    }
  }

  /**
   * Runs the rate-limit update on each GS instance returned for the connection, redirecting the
   * session to that instance before each call. An IllegalStateException on one instance is logged
   * and the loop moves on, so one failing instance does not stop the others.
   */
  private void updateRateLimits(Connection connection) throws SQLException
  {
    List<String> gsInstances = IngestFilesTester.getGsInstances(connection);
    for (String gsInstance : gsInstances) {
      try {
        // Point the session at each GS instance so every instance picks up the new rate limits.
        doQuery(connection, "alter session set redirect_target='" + gsInstance + "'");
        doQuery(connection, "select SYSTEM$INGEST_UPDATE_ACCOUNT_RATE_LIMITS('all')");
      } catch (IllegalStateException ex) {
        IngestFilesTester.say("ex: " + ex.getMessage());
      }
    }
  }

  @Test(timeout=10 * 60 * 1000)
  public void testPipeRefreshThrottleBackoffAndRetry() throws Exception {
    // Builds the internal stage with a CSV format, the ingest and truth tables, the privileges and
    // the pipe before the rate limits are lowered.
    tester.doQuery(tester.CREATE_INT_STAGE_S3 + " FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRoleInternal();
    tester.createPipe(tester.user, accountName);

    try {
      try (Connection connection = IngestTester.getAdminConnection()) {
        // Set rate limit to 1 file pushed in average
        doQuery(connection, "alter system set INGEST_PUSH_FILES_RATE_LIMITER_TOKEN_BUCKET_CAPACITY=1");
        doQuery(connection, "alter system set INGEST_PUSH_FILES_RATE_LIMITER_TIME_TO_REFILL_PER_TOKEN=3000");
        // The new limits are pushed to every GS instance, so whichever instance serves a refresh
        // applies them.
        updateRateLimits(connection);
      }

      tester.doQuery("create or replace table mytable(c1 int);");

      tester.doQuery("create or replace stage pipe_stage;");

      // Each file goes under its own prefix, d1/ to d4/, so each refresh below picks up exactly
      // one file.
      tester.doQuery("copy into @pipe_stage/d1/f1.csv from (select 'f1');");
      tester.doQuery("copy into @pipe_stage/d2/f2.csv from (select 'f1');");
      tester.doQuery("copy into @pipe_stage/d3/f3.csv from (select 'f1');");
      tester.doQuery("copy into @pipe_stage/d4/f4.csv from (select 'f1');");

      tester.doQuery("create or replace pipe mypipe as copy into mytable from @pipe_stage;");

      tester.doQuery("alter pipe mypipe refresh prefix='d1/';");
      tester.doQuery("alter pipe mypipe refresh prefix='d2/';");
      tester.doQuery("alter pipe mypipe refresh prefix='d3/';");
      tester.doQuery("alter pipe mypipe refresh prefix='d4/';");

      int rows = 0;
      // Polls copy_history with no sleep between queries until four loads are recorded. Only the
      // test timeout ends the wait if the retries never finish.
      while (rows < 4)
      {
        rows = tester.doQuery(
          "select *from table(information_schema.copy_history(table_name=>'MYTABLE', " +
          "start_time=> dateadd(hours, -1, current_timestamp())));");
      }
      // This is a Java assert, so it checks only when assertions are enabled in the JVM.
      assert (rows == 4);
    } finally {
      // Runs whether the test passes or fails, passing null for both rate-limit parameters set
      // above.
      IngestFilesTester.setSystemParam("INGEST_PUSH_FILES_RATE_LIMITER_TOKEN_BUCKET_CAPACITY", null);
      IngestFilesTester.setSystemParam("INGEST_PUSH_FILES_RATE_LIMITER_TIME_TO_REFILL_PER_TOKEN", null);
    }
  }

  @Test(timeout=10 * 60 * 1000)
  public void testFilesThrottleBackoffAndRetry() throws Exception
  {
    tester.doQuery(tester.CREATE_INT_STAGE_S3 + " FILE_FORMAT=(TYPE='CSV')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRoleInternal();
    tester.createPipe(tester.user, accountName);

    try (Connection connection = IngestTester.getAdminConnection();) {
      // A capacity of 500 tokens means a single request of 501 files is over the limit, while a
      // single file afterwards is not.
      doQuery(connection, "alter system set INGEST_PUSH_FILES_RATE_LIMITER_TOKEN_BUCKET_CAPACITY=500");
      doQuery(connection, "alter system set INGEST_PUSH_FILES_RATE_LIMITER_TIME_TO_REFILL_PER_TOKEN=1000");
      updateRateLimits(connection);
    }

    // A single file is enough; it is replicated below to exceed the rate limit.
    Collection<Path> batchFiles = tester.createTempFiles(1,10,20, IngestFilesTester.FileFormat.CSV);

    Path firstFile = batchFiles.iterator().next();
    // nCopies gives an immutable list of 501 references to one path. It is copied into an
    // ArrayList below so it can be cleared and refilled for the retry.
    Collection<Path> replicatedBatchFiles = Collections.nCopies(501, firstFile);

    // Convert to a non-immutable list.
    List<Path> list = new ArrayList<>(replicatedBatchFiles);
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);

    // Pushing 501 files exceeds the bucket capacity of 500 and is expected to get 429.
    PushTask pusher = newPushTask(lists, 429);
    // Runs on the test thread instead of the executor, so the expected 429 is checked before the
    // retry starts.
    pusher.call();

    // Retry with the original file only.
    lists.clear();
    // The same list objects are reused. Both are emptied, the list is refilled with the one
    // original file, and it becomes the only batch again.
    list.clear();
    list.addAll(batchFiles);
    lists.add(list);

    // Now retrying should succeed
    pusher = newPushTask(lists);
    pusher.call();
  }

  @Test(timeout=10 * 60 * 1000)
  public void testIngestGCWithConflict() throws Exception
  {
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.CSV;
    int numOfFiles = 10;
    int rowsPerFile = 5;
    int numOfBatches = 10;
    int history_poll_interval = 5 * 1000; // in milliseconds; use a low value to improve test perf

    try
    {
      // One rowset per file, a 60-second task age, GC enabled and a low size multiplier are the
      // same GC settings testClusteredTableIngestGC uses.
      IngestFilesTester.setSystemParam("FDN_ONE_ROWSET_PER_FILE", true);
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", 60);
      IngestFilesTester.setSystemParam("ENABLE_INGEST_SERVICE_GC", true);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_FDN_SIZE_MULTIPLIER", 0.0005);
      tester.doQuery(tester.CREATE_STAGE +" file_format=(type=" + fileFormat.getFormatName() + ") ");
      tester.doQuery(tester.CREATE_INGEST_TABLE_CLUSTER);
      tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
      tester.grantPriviOnTableToRole();
      tester.createPipe(tester.user, accountName);

      // Ten batches of ten files with exactly five rows each give 100 files and 500 rows before
      // any deletes.
      List<List<Path>> batchOfFiles = new ArrayList<>();
      for (int i = 0; i < numOfBatches; i++) {
        Collection<Path> files = tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
        batchOfFiles.add(new ArrayList<>(files));
      }
      PushTask pusher = newPushTask(batchOfFiles);
      // A 5-second pause between batches spreads loading over time, which leaves room for the
      // deletes to overlap with loads.
      pusher.setInterBatchDelay(5 * 1000);

      executor.submit(pusher);
      WatchTask watcher = new WatchTask(
        tester.getJwtToken(),
        tester.getFqPipeName(),
        tester.getHttpClient());

      // Keep deleting rows with $1=0 while files are loaded, so the deletes conflict
      // with the ingest transactions updating the table.
      String delStmt = "delete from " + IngestFilesTester.quote(tester.getTestTable()) + " where $1=0";
      // Each pass runs ten deletes spaced 5000 / 10 = 500 ms apart, then checks the history again.
      // The loop ends once all 100 files are reported.
      while (watcher.getHistoryFilesIngested().size() < numOfFiles*numOfBatches) {
        int slices = 10;
        for (int i = 0; i < slices; i++) {
          tester.doQuery(delStmt);
          Thread.sleep(history_poll_interval / slices);
        }
      }
      // One more delete after all files are loaded, for rows inserted after the last delete.
      tester.doQuery(delStmt);

      // 10 files × (5 − 1) rows × 10 batches = 400. The expected count assumes exactly one row in
      // each file matches $1=0 and is deleted.
      final int totalRows = numOfFiles * (rowsPerFile-1) * numOfBatches;
      Thread.sleep(5000); //wait 5 seconds to make sure table counter updates in metastore
      Assert.assertEquals(totalRows, tester.doQuery(tester.SELECT_INGEST_TABLE));
    }
    finally
    {
      IngestFilesTester.setSystemParam("FDN_ONE_ROWSET_PER_FILE", null);
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", null);
      IngestFilesTester.setSystemParam("ENABLE_INGEST_SERVICE_GC", null);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_FDN_SIZE_MULTIPLIER", null);
    }
  }

  /*
   * Test three scenarios of triggering GC for cleaning up small files:
   *
   * 1) Leverage the size-based trigger (low size multiplier)
   * 2) Leverage the count-based trigger (file count over a chosen threshold
   *    while the size multiplier is too high to trigger)
   * 3) Disable the count-based trigger with a high size multiplier and
   *    expect no compaction
   */
  @Test(timeout=10 * 60 * 1000)
  public void testIngestGC() throws Exception
  {
    // Size multiplier 0.0005 with count threshold 0 exercises the size-based trigger and expects
    // compaction.
    testIngestGCInternal(0.0005, 0, true);
  }

  @Test(timeout=10 * 60 * 1000)
  public void testIngestGCManySmallFiles() throws Exception
  {
    // A multiplier of 1,000,000 keeps the size trigger from firing, so compaction has to come from
    // the count threshold of 10.
    testIngestGCInternal(1000000, 10, true);
  }

  @Test(timeout=10 * 60 * 1000)
  public void testIngestGCManySmallFilesCountThresholdDisabled() throws Exception
  {
    // The same high multiplier with a threshold of 0 leaves no trigger active, so no compaction is
    // expected.
    testIngestGCInternal(1000000, 0, false);
  }

  /**
   * Pushes 100 JSON files into a variant table, waits until all are in the history, asserts the
   * row count, then uses table stats to decide whether the data files were compacted. The three
   * arguments choose the trigger settings and the expected outcome.
   */
  private void testIngestGCInternal(double sizeMultiplier, int countThreshold, boolean expectGCCompaction)
          throws Exception
  {
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.JSON;
    int numOfFiles = 10;
    int rowsPerFile = 5;
    int numOfBatches = 10;
    int history_poll_interval = 5 * 1000; // in milliseconds; use a low value to improve test perf

    try
    {
      // The count threshold is the only parameter here that testIngestGCWithConflict and
      // testClusteredTableIngestGC do not set. It is reset in the finally block with the rest.
      IngestFilesTester.setSystemParam("FDN_ONE_ROWSET_PER_FILE", true);
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", 60);
      IngestFilesTester.setSystemParam("ENABLE_INGEST_SERVICE_GC", true);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_FDN_SIZE_MULTIPLIER", sizeMultiplier);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_SMALL_FILES_COUNT", countThreshold);
      tester.doQuery(tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") ");
      tester.doQuery(tester.CREATE_INGEST_TABLE_VAR);
      tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH);
      tester.grantPriviOnTableToRole();
      tester.createPipe(tester.user, accountName);

      List<List<Path>> batchOfFiles = new ArrayList<>();
      for (int i = 0; i < numOfBatches; i++)
      {
        Collection<Path> files =
          tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
        batchOfFiles.add(new ArrayList<>(files));
      }
      PushTask pusher = newPushTask(batchOfFiles);
      pusher.setInterBatchDelay(5 * 1000);

      executor.submit(pusher);
      WatchTask watcher = new WatchTask(
        tester.getJwtToken(),
        tester.getFqPipeName(),
        tester.getHttpClient());

      // No deletes run here, unlike testIngestGCWithConflict. The loop only sleeps between history
      // checks.
      while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches)
      {
        Thread.sleep(history_poll_interval);
      }

      // 10 files × 5 rows × 10 batches = 500 rows, since nothing is deleted.
      final int totalRows = numOfFiles * rowsPerFile * numOfBatches;
      Thread.sleep(5000); //wait 5 seconds to make sure table counter updates in metastore
      Assert.assertEquals(totalRows, tester.doQuery(tester.SELECT_INGEST_TABLE));
      // Run a query to determine if the table data files were compacted.
      // This indicates the GC trigger was effective.
      int result =
              tester.doQuery("select parse_json(system$table_stats('" +
                      IngestFilesTester.quote(tester.INGEST_TBL) +
                      "')):files as num_files where num_files < " +
                      (numOfFiles * numOfBatches) + ";");

      // The stats query returns one row only when the table has fewer than 100 data files. With
      // one rowset per file and no compaction there would be 100, so 1 means compaction happened
      // and 0 means it did not.
      if (expectGCCompaction) {
        Assert.assertEquals(
                "Small FDN files did not get compacted as expected.", 1, result);
      } else {
        Assert.assertEquals(
                "Small FDN files were unexpectedly compacted.", 0, result);
      }
    }
    finally
    {
      IngestFilesTester.setSystemParam("FDN_ONE_ROWSET_PER_FILE", null);
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", null);
      IngestFilesTester.setSystemParam("ENABLE_INGEST_SERVICE_GC", null);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_FDN_SIZE_MULTIPLIER", null);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_SMALL_FILES_COUNT", null);
    }
  }

  @Test(timeout=10 * 60 * 1000)
  public void testClusteredTableIngestGC() throws Exception
  {
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.CSV;
    int numOfFiles = 10;
    int rowsPerFile = 5;
    int numOfBatches = 10;
    int history_poll_interval = 5 * 1000; // in milliseconds; use a low value to improve test perf

    try
    {
      IngestFilesTester.setSystemParam("FDN_ONE_ROWSET_PER_FILE", true);
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", 60);
      IngestFilesTester.setSystemParam("ENABLE_INGEST_SERVICE_GC", true);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_FDN_SIZE_MULTIPLIER", 0.0005);
      // ENCRYPT_TMK_ROTATION_PERIOD is set only by this test and is reset in the finally block.
      IngestFilesTester.setSystemParam("ENCRYPT_TMK_ROTATION_PERIOD", 0);
      tester.doQuery(tester.CREATE_STAGE +" file_format=(type=" + fileFormat.getFormatName() + ") ");
      // Uses the clustered ingest table. Otherwise the flow matches the size-trigger case of
      // testIngestGCInternal, but with CSV files.
      tester.doQuery(tester.CREATE_INGEST_TABLE_CLUSTER);
      tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
      tester.grantPriviOnTableToRole();
      tester.createPipe(tester.user, accountName);

      List<List<Path>> batchOfFiles = new ArrayList<>();
      for (int i = 0; i < numOfBatches; i++) {
        Collection<Path> files = tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
        batchOfFiles.add(new ArrayList<>(files));
      }
      PushTask pusher = newPushTask(batchOfFiles);
      pusher.setInterBatchDelay(5 * 1000);

      executor.submit(pusher);
      WatchTask watcher = new WatchTask(
        tester.getJwtToken(),
        tester.getFqPipeName(),
        tester.getHttpClient());

      while (watcher.getHistoryFilesIngested().size() < numOfFiles*numOfBatches) {
        Thread.sleep(history_poll_interval);
      }

      // 10 × 5 × 10 = 500 rows, since nothing is deleted.
      final int totalRows = numOfFiles * rowsPerFile * numOfBatches;
      Thread.sleep(5000); //wait 5 seconds to make sure table counter updates in metastore
      Assert.assertEquals(totalRows, tester.doQuery(tester.SELECT_INGEST_TABLE));
      // Run a query to determine if the table data files were compacted. This indicates the GC trigger was effective.
      Assert.assertEquals(
        "Small FDN files did not get compacted.", 1,
            tester.doQuery(
              "select parse_json(system$table_stats('" +
                              IngestFilesTester.quote(tester.INGEST_TBL) +
                              "')):files as num_files where num_files < " +
                              numOfFiles * numOfBatches + ";"));
    }
    finally
    {
      IngestFilesTester.setSystemParam("FDN_ONE_ROWSET_PER_FILE", null);
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", null);
      IngestFilesTester.setSystemParam("ENABLE_INGEST_SERVICE_GC", null);
      IngestFilesTester.setSystemParam("INGEST_TRIGGER_GC_FDN_SIZE_MULTIPLIER", null);
      IngestFilesTester.setSystemParam("ENCRYPT_TMK_ROTATION_PERIOD", null);
    }
  }

  /*
    At the end of the test, make sure there is <= 1 leftover job
   */
  @Test(timeout=10 * 60 * 1000)
  public void testLeftoverCommitJobs() throws Exception
  {
    // Runs a full JSON ingest first so there are commit jobs to count afterwards.
    testIngestJson();
    int retry = 0;
    final int MAX_RETRY = 10;
    int cnt = 0;

    // Checks the count every 2 seconds, up to ten times, and stops early once it is 1 or less.
    do {
      // Sleep 2 seconds.
      Thread.sleep(2 * 1000);
      // The final assertion passes only if the loop exited by count on one of the first nine
      // checks. An exit on the tenth check leaves retry equal to MAX_RETRY.
      cnt = checkLeftoverCommitJobs();
      retry += 1;
    } while ( cnt > 1 && retry < MAX_RETRY);

    // Assert number of leftover jobs is <= 1
    Assert.assertTrue(retry < MAX_RETRY);
  }

  @Test(timeout=10 * 60 * 1000)
  public void testReassignVnodeWhileIngestingFile() throws Exception
  {
    try
    {
      int num_files = 20;

      // A small data file size and 128 rows per rowset make each 1000-row file produce several
      // rowsets while it loads.
      IngestFilesTester.setSystemParam("FDN_FILE_SIZE", 4);
      IngestFilesTester.setSystemParam("ROWS_PER_ROWSET", 128);

      WatchTask watcher = new WatchTask(
              tester.getJwtToken(),
              tester.getFqPipeName(),
              tester.getHttpClient());
      Objects.requireNonNull(watcher);

      int history_poll_interval = 5 * 1000;

      tester.doQuery(tester.CREATE_STAGE);
      tester.doQuery(tester.CREATE_INGEST_TABLE);
      tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
      tester.grantPriviOnTableToRole();
      tester.createPipe(tester.user, accountName);

      List<List<Path>> batchOfFiles = new ArrayList<>();
      batchOfFiles.add(new ArrayList<>(
              tester.createTempFiles(num_files, 1000, 1000, IngestFilesTester.FileFormat.CSV)));
      PushTask pusher = newPushTask(batchOfFiles);

      executor.submit(pusher);

      // Raise the maximum task age as time passes while files are still being ingested
      long start_time = System.currentTimeMillis();
      while (watcher.getHistoryFilesIngested().size() < num_files)
      {
        long elapsed = System.currentTimeMillis() - start_time;
        // Long division raises the allowed task age by one second every five seconds of elapsed
        // time. For example, 0 ms gives 1 and 12,000 ms gives 12000 / 5000 + 1 = 3.
        IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", elapsed / 5000 + 1);
        Thread.sleep(history_poll_interval);
      }

      // Only successful loads are counted here, so a file that finished with an error makes the
      // count fall short of 20.
      int loaded = watcher.getHistoryFilesIngestedSuccess().size();
      // A Java assert that reports the loaded count as its message, checked only with assertions
      // enabled.
      assert loaded == num_files : loaded;
    }
    finally
    {
      IngestFilesTester.setSystemParam("FDN_FILE_SIZE", null);
      IngestFilesTester.setSystemParam("ROWS_PER_ROWSET", null);
    }
    // Runs after the finally block has reset the file and rowset sizes, and compares the loaded
    // table against the truth table.
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  @Test (timeout=10 * 60 * 1000)
  public void testRandomlyAssignVnodeJson() throws Exception
  {
    try
    {
      // The same small file and rowset sizes as testReassignVnodeWhileIngestingFile, applied to
      // the JSON transform ingest.
      IngestFilesTester.setSystemParam("FDN_FILE_SIZE", 4);
      IngestFilesTester.setSystemParam("ROWS_PER_ROWSET", 128);
      testIngestJsonWithTransform();
    }
    finally
    {
      // Also resets INGEST_TASK_MAX_AGE_SECONDS, which this method does not set itself.
      IngestFilesTester.setSystemParam("INGEST_TASK_MAX_AGE_SECONDS", null);
      IngestFilesTester.setSystemParam("FDN_FILE_SIZE", null);
      IngestFilesTester.setSystemParam("ROWS_PER_ROWSET", null);
    }
  }

}
