package net.evrerel.client.ingest;

import com.google.common.base.Predicate;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IngestAdvancedIT extends IngestTestCommon {

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
  }

  @Override
  @After
  public void tearDown() throws Exception {
    super.tearDown();
  }

  @Test(timeout = 600000L)
  /* test that the same files pushed twice by one user are ingested as expected */
  public void testShowSkippedFile() throws Exception {
    tester.doQuery(tester.CREATE_STAGE);
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    try {
      int numOfFilesPerUser = 10;
      String jwt = tester.createUserAndAuthenticate("user_skipfile");
      List<Path> files = tester.createCsvs(numOfFilesPerUser, 10);
      List<List<Path>> batchOfFiles = new ArrayList<>();
      batchOfFiles.add(files);

      // first push, expecting an empty result
      List<List<Path>> emptyResult = new ArrayList<>();
      emptyResult.add(new ArrayList<>());
      PushTask pusher =
          new PushTask(
              jwt,
              batchOfFiles,
              tester.getHttpClient(),
              tester.getFqPipeName(),
              200,
              true,
              false,
              emptyResult);
      executor.submit(pusher);

      // push the same files again, expecting them back as the result
      PushTask pusher2 =
          new PushTask(
              jwt,
              batchOfFiles,
              tester.getHttpClient(),
              tester.getFqPipeName(),
              200,
              true,
              false,
              batchOfFiles);
      executor.submit(pusher2);

      WatchTask watcher = new WatchTask(jwt, tester.getFqPipeName(), tester.getHttpClient());
      while (true) {
        // wait for history to show all pushed files
        int totalFilesIngested = 0;

        totalFilesIngested += watcher.getHistoryFilesIngested().size();

        if (totalFilesIngested >= numOfFilesPerUser) {
          break;
        }

        Thread.sleep(5000);
      }

      assert tester.checkWithCopy(tester.getTruthTable());
    } finally {
      Statement statement = connection.createStatement();
      statement.executeQuery("drop user if exists user_skipfile");
    }
  }

  @Test(timeout = 600000L)
  public void testHugeUsersIngestingFile() throws Exception {
    tester.doQuery(tester.CREATE_STAGE);
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    int numOfUsers = 5;
    try {
      // push from numOfUsers using the same table/stage
      int numOfFilesPerUser = 2;

      List<String> jwtList = new ArrayList<>();
      for (int i = 0; i < numOfUsers; i++) {
        String user = "user_" + i;
        jwtList.add(tester.createUserAndAuthenticate(user));
      }

      // push a new list of files for each user asynchronously
      for (String jwt : jwtList) {
        List<Path> files = tester.createCsvs(numOfFilesPerUser, 10);
        List<List<Path>> batchOfFiles = new ArrayList<>();
        batchOfFiles.add(files);

        PushTask pusher = new PushTask(jwt, batchOfFiles, tester.getHttpClient(), tester.getFqPipeName());
        executor.submit(pusher);
      }

      // wait till files have been ingested from all users
      List<WatchTask> watchList = new ArrayList<>();
      for (int i = 0; i < numOfUsers; i++) {
        WatchTask watcher = new WatchTask(jwtList.get(i), tester.getFqPipeName(), tester.getHttpClient());
        watchList.add(watcher);
      }

      while (true) {
        int totalFilesIngested = 0;
        for (int i = 0; i < numOfUsers; i++) {
          totalFilesIngested += watchList.get(i).getHistoryFilesIngested().size();
        }

        if (totalFilesIngested >= numOfFilesPerUser * numOfUsers) {
          break;
        }

        Thread.sleep(5000);
      }

      assert tester.checkWithCopy(tester.getTruthTable());
    } finally {
      Statement statement = connection.createStatement();
      for (int i = 0; i < numOfUsers; i++)
        statement.executeQuery("drop user if exists user_" + i);
    }
  }

  @Test(timeout = 600000L)
  public void testEncryptErrorMessage() throws Exception {
    // load error
    testIngestOnError("CONTINUE", 1);

    // check the first error reported in the ingest history
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());
    watcher.getHistoryFilesIngested();
    IngestHistoryResponse res = watcher.getReport();
    String firstError = res.files.get(0).firstError;
    Pattern p = Pattern.compile(
        "Numeric value 'row.*' is not recognized"
    );
    Matcher m = p.matcher(firstError);
    Assert.assertTrue(m.matches());
  }

  /**
   * test parquet files on stage whose names don't end with .parquet
   */
  @Test(timeout = 300000L)
  public void testIngestParquetFiles() throws Exception
  {
    // prepare a stage has parquet files but no extensions
    this.tester.doQuery("create or replace stage mystage;");
    this.tester.doQuery("copy into @mystage/1 from (select '123') file_format=(type=parquet);");
    this.tester.doQuery("copy into @mystage/2 from (select '123') file_format=(type=parquet);");
    this.tester.doQuery("copy into @mystage/3 from (select '123') file_format=(type=parquet);");
    this.tester.doQuery("create or replace table mytable(v variant);");
    this.tester.doQuery("create or replace pipe mypipe as copy into mytable from @mystage file_format=(type=parquet);");
    this.tester.doQuery("alter pipe mypipe refresh;");

    // check if pipe has ingested files
    for (int rows = 0; rows == 0; rows = this.tester.doQuery("select * from table(information_schema.copy_history(table_name=>'MYTABLE', start_time=> dateadd(hours, -1, current_timestamp())));"))
      ;
    // make sure 3 rows ingested in the end
    int rows = this.tester.doQuery("select * from mytable;");
    assert (rows == 3);

  }

  /**
   * Test pipe_name returned from copy_history
   */
  @Test(timeout = 300000L)
  public void testCopyHistory() throws Exception
  {
    // prepare the parquet file
    this.tester.doQuery("create or replace stage mystage;");
    this.tester.doQuery("copy into @mystage/1 from (select '123') file_format=(type=parquet);");
    this.tester.doQuery("create or replace table mytable(v variant);");
    this.tester.doQuery("create or replace pipe mypipe as copy into mytable from @mystage file_format=(type=parquet);");
    this.tester.doQuery("alter pipe mypipe refresh;");

    // check if pipe has ingested files
    for (int rows = 0; rows == 0; rows = this.tester.doQuery("select * from table(information_schema.copy_history(table_name=>'MYTABLE', start_time=> dateadd(hours, -1, current_timestamp())));"))
      ;
    // make sure 1 row ingested
    int rows = this.tester.doQuery("select * from mytable;");
    assert (rows == 1);

    // grant limited permissions to another role who has no ownership over pipe
    this.tester.doQuery("create or replace role testrole;");
    this.tester.doQuery("grant role testrole to user snowman;");
    this.tester.doQuery("grant all on database " + this.tester.getDATABASE() + " to role testrole;");
    this.tester.doQuery("grant all on schema " + this.tester.getSCHEMA() + " to role testrole;");
    this.tester.doQuery("grant all on warehouse " + "ingest_regress_test_wh" + " to role testrole;");
    this.tester.doQuery("grant all on table mytable to role testrole;");
    this.tester.doQuery("use role testrole;");
    this.tester.doQuery("use warehouse " + "ingest_regress_test_wh" + ";");
    this.tester.doQuery("use database " + this.tester.getDATABASE() + ";");
    this.tester.doQuery("use schema " + this.tester.getSCHEMA() + ";");

    ResultSetTester copyHistoryTester = new ResultSetTester(resultSet -> {
      try {
        // we should get PIPE_NAME null with TABLE_NAME valid
        resultSet.next();
        Object tableName = resultSet.getObject("TABLE_NAME");
        Object pipeName = resultSet.getObject("PIPE_NAME");
        return pipeName == null && tableName.toString().equalsIgnoreCase("mytable");
      } catch (SQLException ex) {
        return false;
      }
    });
    // check copy history as the limited role
    this.tester.doQuery("select * from table(information_schema.copy_history(table_name=>'MYTABLE', start_time=> dateadd(hours, -1, current_timestamp())));", copyHistoryTester);
    this.tester.doQuery("use role accountadmin");
    this.tester.doQuery("drop role testrole");
  }

  /** test out S3 billing
   */
  @Test(timeout = 1200000L)
  public void testIngestS3FileAndBilling() throws Exception {
    int history_poll_interval = 10000;
    int totalFiles = 10;
    // prepare the csv files
    tester.doQuery(tester.CREATE_INT_STAGE_S3 + " FILE_FORMAT=(TYPE='CSV')");
    for (int i = 0; i < totalFiles; i++)
    {
      tester.doQuery(
          "copy into @" + tester.getQuotedStageName() + "/testingest"
              + i + ".csv from (select '" + i
              + ",aaa,2,bbb') SINGLE=TRUE FILE_FORMAT=(COMPRESSION='NONE' FIELD_DELIMITER='|');");
    }

    // prepare everything
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRoleInternal();
    tester.createPipe(tester.user, accountName);

    // prepare the file list to be ingested
    List<Path> list = new ArrayList<>();
    for (int i = 0; i < totalFiles; i++) {
      list.add(Paths.get("testingest" + i + ".csv"));
    }
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);

    PushTask pusher = newPushTask(lists);
    executor.submit(pusher);

    // wait for ingest
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());
    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }

    // check if ingest is proper
    assert tester.checkWithCopy(tester.getTruthTable());

    // wait for monitoring data to show up
    Thread.sleep(240000);

    // check if billing is proper
    assert tester.testBilling(totalFiles);
  }

  @Test(timeout = 600000L)
  public void testAuditEventLog() throws Exception {
    testIngestJson();
    int cnt = tester.queryAuditEventLog();
    Assert.assertTrue(cnt >= 2);
  }

  @Test(timeout = 600000L)
  /* test the error on ingester side when ingest files more than limitation */
  public void testIngestTooManyFiles() throws Exception {

    int history_poll_interval = 10000;

    String AWS_SECRET_KEY = System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID = System.getenv("AWS_ACCESS_KEY_ID");

    tester.doQuery(
        tester.CREATE_STAGE_S3_MK + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID
            + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY
            + "') encryption=(MASTER_KEY='<MASTER_KEY>') file_format=(FIELD_DELIMITER='|' error_on_column_count_mismatch=false);");

    tester.doQuery(tester.CREATE_INGEST_MK_TABLE);

    tester.grantPriviOnTableToRole();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    for (int i=0; i<6000; i++)
    {
      list.add(Paths.get(String.valueOf(i)));
    }
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);

    PushTask pusher = newPushTask(lists, 429);
    executor.submit(pusher);
    Thread.sleep(history_poll_interval);

    assert pusher.getResult() == 429;
  }

  @Test(timeout = 600000L)
  /* test the error code is returned when trying to ingest nonexistant pipe */
  public void testIngestNonexistantPipe() throws Exception {
    int history_poll_interval = 10000;

    String AWS_SECRET_KEY = System.getenv("AWS_SECRET_ACCESS_KEY");
    String AWS_KEY_ID = System.getenv("AWS_ACCESS_KEY_ID");

    tester.doQuery(
      tester.CREATE_STAGE_S3_MK + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID
          + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY
          + "') encryption=(MASTER_KEY='<MASTER_KEY>') file_format=(FIELD_DELIMITER='|' error_on_column_count_mismatch=false);");

    tester.doQuery(tester.CREATE_INGEST_MK_TABLE);

    // no pipe is created here
    tester.grantPriviOnTableToRole();

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("testingest.csv"));
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);

    PushTask pusher = newPushTask(lists, 404);
    executor.submit(pusher);
    Thread.sleep(history_poll_interval);

    assert pusher.getResult() == 404;
  }

  @Test(timeout = 600000L)
  /* test more bad files being ingested than the failed files buffer size
  * to see bad files quantity is not limited by it */
  public void testIngestBadFiles() throws Exception
  {
    try {
      IngestFilesTester.setSystemParam("INGEST_FAILED_EXTERNAL_FILES_BUFFER_SIZE", 1);

      this.tester.doQuery("create or replace table mytable(c1 int);");
      this.tester.doQuery("create or replace stage pipe_stage;");
      this.tester.doQuery("copy into @pipe_stage/f1.csv from (select 'f1');");
      this.tester.doQuery("copy into @pipe_stage/f2.csv from (select 'f1');");
      this.tester.doQuery("copy into @pipe_stage/f3.csv from (select 'f1');");
      this.tester.doQuery("copy into @pipe_stage/f4.csv from (select 'f1');");

      this.tester.doQuery("create or replace pipe mypipe as copy into mytable from @pipe_stage;");
      this.tester.doQuery("alter pipe mypipe refresh;");

      // check if 4 files are skipped
      int rows;
      for (rows = 0; rows == 0; rows = this.tester.doQuery(
              "select *"
                      + "from table(information_schema.copy_history("
                      + "table_name=>'MYTABLE', "
                      + "start_time=> dateadd(hours, -1, current_timestamp())));"))
        ;

      assert (rows == 4);
    } finally {
      IngestFilesTester.setSystemParam("INGEST_FAILED_EXTERNAL_FILES_BUFFER_SIZE", null);
    }
  }

  @Test(timeout = 600000L)
  /* test an ingest while transaction rollback
   * rows inserted inside a rolled back transaction should not be counted */
  public void testIngestWithRollBack() throws Exception {
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.JSON;
    final int numOfFiles = 10;
    final int rowsPerFile = 5;
    final int numOfBatches = 10;
    int history_poll_interval = 5000;

    // do mixed rollback and commit on the same table ingest to
    final int insertNum = 50;
    try {
      // set fdn one rowset per file to true
      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set FDN_ONE_ROWSET_PER_FILE=true;");
      // set the max register queue size to 32
      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set INGEST_MAX_REGISTER_QUEUE_SIZE=32;");

      // prepare a stage
      tester.doQuery(
          tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") " );
      tester.doQuery(tester.CREATE_INGEST_TABLE_VAR);
      tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH);
      tester.grantPriviOnTableToRole();

      // start a pipe
      tester.createPipe(tester.user, accountName);

      List<List<Path>> batchOfFiles = new ArrayList<>();
      for (int i = 0; i < numOfBatches; i++) {
        Collection<Path> files =
            tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
        batchOfFiles.add(new ArrayList(files));
      }
      PushTask pusher = newPushTask(batchOfFiles);
      executor.submit(pusher);

      // watch the ingest history
      WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

      // mixed commit and rollback
      for (int i = 0; i < insertNum; i++) {
        tester.doQuery("begin transaction;");
        // insert files to table
        tester.doQuery(String.format(tester.INSERT_INGEST_TABLE, i));
        tester.doQuery("rollback;");

        tester.doQuery("begin transaction;");
        tester.doQuery(String.format(tester.INSERT_INGEST_TABLE, i));
        tester.doQuery("commit;");
      }

      // wait for all files to be ingested
      while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
        Thread.sleep(history_poll_interval);
      }

      // number of tuples in table equal with number of tuple ingested
      // and number of tuple committed to table
      Assert.assertEquals(
          numOfFiles * rowsPerFile * numOfBatches + insertNum,
          tester.doQuery(tester.SELECT_INGEST_TABLE));
    } finally {
      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set INGEST_MAX_REGISTER_QUEUE_SIZE=default;");

      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set FDN_ONE_ROWSET_PER_FILE=default;");
    }
  }

  @Test(timeout = 600000L)
  /* test ingest while the table is truncated repeatedly */
  public void testIngestWithTruncate() throws Exception {
    IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.JSON;
    final int numOfFiles = 10;
    final int rowsPerFile = 5;
    final int numOfBatches = 10;
    int history_poll_interval = 5000;

    try {
      // set fdn one rowset per file to true
      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set FDN_ONE_ROWSET_PER_FILE=true;");
      // set the max register queue size to 32
      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set INGEST_MAX_REGISTER_QUEUE_SIZE=32;");

      // prepare a stage
      tester.doQuery(
          tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") " );
      tester.doQuery(tester.CREATE_INGEST_TABLE_VAR);
      tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH);
      tester.grantPriviOnTableToRole();

      // start a pipe
      tester.createPipe(tester.user, accountName);

      List<List<Path>> batchOfFiles = new ArrayList<>();
      for (int i = 0; i < numOfBatches; i++) {
        Collection<Path> files =
            tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
        batchOfFiles.add(new ArrayList(files));
      }
      PushTask pusher = newPushTask(batchOfFiles);
      executor.submit(pusher);

      // watch the ingest history
      WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

      // truncate multiple times, then wait for 1/10 interval
      // to let some files be added and committed to table
      while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
        int re = 10;
        for (int i = 0; i < re; i++) {
          // files are ingested at the same time truncate happens
          tester.doQuery(tester.TRUNCATE_INGEST_TABLE);
          Thread.sleep(history_poll_interval / re);
        }
      }
    } finally {
      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set INGEST_MAX_REGISTER_QUEUE_SIZE=default;");

      tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() + " "
          + "set FDN_ONE_ROWSET_PER_FILE=default;");
    }
  }

  @Test(timeout = 600000L)
  /* test errors on GS side are not X-P-Error-Type: internal
   * Other than internal, other errors are deemed as bad files
   */
  public void testNonInternalXPError() throws Exception {

    try{

      // set ENABLE_FIX_35712 to false for this account
      tester.doAdminQuery(
        "alter account " + TestConnectionUtil.getS3TestAccount() + " set ENABLE_FIX_35712=false"
      );

      int numOfFiles = 10;
      Predicate<IngestHistoryResponse> historyCheck = new Predicate<IngestHistoryResponse>() {
        @Override
        public boolean apply(IngestHistoryResponse h) {
          /*
            - count files with and without errors
            - there is one error in full history
           */
          int err_cnt = 0;
          int ok_cnt = 0;

          List<IngestHistoryResponse.FileEntry> files = h.files;
          for(IngestHistoryResponse.FileEntry file: files) {
            // hard coded, firstError != nil implies it's a bad file
            if (file.firstError != null) {
              assert (file.errorsSeen > 0);
              err_cnt += 1;
            } else {
              ok_cnt += 1;
            }
          }
          // hard coded, based on testIngestOnErrorAutoInc
          Assert.assertTrue(err_cnt == 1);
          // 9 = total file ingested - num of rows that throw error
          Assert.assertTrue(ok_cnt == 9);
          return false;
        }
      };

      testIngestOnErrorAutoInc("CONTINUE", 10, historyCheck);
    } finally {
      tester.doAdminQuery(
        "alter account " + TestConnectionUtil.getS3TestAccount() + " unset ENABLE_FIX_35712"
      );
    }
  }

  public class ResultSetTester implements IngestFilesTester.Invokable<ResultSet> {
    private Predicate<ResultSet> predicate;

    public ResultSetTester(Predicate<ResultSet> predicate)
    {
      this.predicate = predicate;
    }

    @Override
    public void invoke(ResultSet resultSet) throws SQLException {
      Assert.assertTrue(predicate.test(resultSet));
    }
  }
}
