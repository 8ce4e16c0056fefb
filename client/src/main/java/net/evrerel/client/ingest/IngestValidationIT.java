/*
 * Integration tests that check how load errors from a pipe are reported. Each test stages local
 * resource files, creates a target table, a pipe and grants, then loads the files and queries the
 * validate_pipe_load table function for the error rows. The first two tests push file names
 * through PushTask on the executor and poll a WatchTask until the load history lists every pushed
 * file. The third test triggers the load with a pipe refresh and waits a fixed time instead. The
 * validation queries run only after the insert role is granted and made current.
 */
package net.evrerel.client.ingest;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IngestValidationIT extends IngestTestCommon {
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

  /**
   * The 600000 ms (ten minute) timeout is the only bound on the history polling loop below.
   */
  @Test(timeout = 600000)
  public void testBasicFunctionality() throws Exception {
    // basic test flow:
    //   create stage
    //   put incomplete_object.json in stage
    //   ingest it into the table => should report an error
    URL resource = IngestValidationIT.class.getResource("incomplete_object.json");
    // getFile turns the classpath resource into a local file path for the PUT command.
    String errorJsonPath = resource.getFile();

    final int history_poll_interval = 10000;
    // The stage is given a JSON file format, so the staged object is parsed as JSON and its
    // incomplete object becomes a load error.
    tester.doQuery(tester.CREATE_STAGE + " file_format=(type='json')");
    tester.doQuery("put file://" + errorJsonPath + " @" + tester.getQuotedStageName());
    // The table has one variant column, C1, which is the COLUMN_NAME asserted on the validation
    // row further down.
    tester.doQuery("create or replace table \"" + tester.INGEST_TBL + "\"(c1 variant)");
    tester.grantPriviOnTableToRoleInternal();
    tester.createPipe(tester.user, accountName);

    List<Path> list = new ArrayList<>();
    // Staged files are named with a .gz suffix, which matches the FILE values the validation rows
    // report in the next test.
    list.add(Paths.get("incomplete_object.json.gz"));
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    // A single batch holding a single file, so the history should list exactly one entry.
    PushTask pusher = newPushTask(lists);
    executor.submit(pusher);
    WatchTask watcher =
        new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());
    // Polls every 10 seconds until the history reports at least one ingested file.
    while (watcher.getHistoryFilesIngested().size() < 1) {
      Thread.sleep(history_poll_interval);
    }
    IngestHistoryResponse response = watcher.getReport();
    // The one broken file must show exactly one error in its history entry.
    Assert.assertEquals(Long.valueOf(1), response.files.get(0).errorsSeen);
    Statement statement = tester.connection.createStatement();
    try {
      // Before the role changes below, this validation query must throw; if it returns, the
      // assertTrue on false fails the test.
      statement.executeQuery(
          "select * from table(validate_pipe_load(pipe_name=>'\""
                  + "ingest_pipe"
              + "\"', start_time=>dateadd(hour, -1, current_timestamp())))");
      Assert.assertTrue("Exception expected", false);
    } catch (SQLException e) {
      // 3001 is the vendor error code the test expects for the query that is refused.
      Assert.assertEquals(3001, e.getErrorCode());
    }
    // Granting the insert role and making it current is what lets the same validation query
    // succeed below.
    tester.doQuery("grant role " + tester.INSERT_ROLE + " to user snowman");
    tester.doQuery("grant usage on warehouse " + "ingest_regress_test_wh" + " to role " + tester.INSERT_ROLE);
    tester.doQuery("use role " + tester.INSERT_ROLE);
    ResultSet resultSet =
        statement.executeQuery(
            "select * from table(validate_pipe_load(pipe_name=>'\""
                    + "ingest_pipe"
                + "\"', start_time=>dateadd(hour, -1, current_timestamp())))");
    // Only the first row is read; it must carry the JSON parse error, its code, category, SQL
    // state and column.
    resultSet.next();
    Assert.assertEquals("Error parsing JSON: incomplete object value", resultSet.getString("ERROR"));
    Assert.assertEquals("100069", resultSet.getString("CODE"));
    Assert.assertEquals("parsing", resultSet.getString("CATEGORY"));
    Assert.assertEquals("22P02", resultSet.getString("SQL_STATE"));
    Assert.assertEquals("C1", resultSet.getString("COLUMN_NAME"));

    // The window ends 30 minutes ago, so the load made moments earlier falls outside it and no
    // rows come back.
    resultSet =
        statement.executeQuery(
            "select * from table(validate_pipe_load(pipe_name=>'\""
                + "ingest_pipe"
                + "\"', start_time=>dateadd(hour, -1, current_timestamp()),"
                + "end_time=>dateadd(minute, -30, current_timestamp())))");
    Assert.assertFalse("No rows in result set", resultSet.next());
  }

  @Test(timeout = 600000)
  public void testMultiFileValidation() throws Exception {
    String numberCsv = IngestValidationIT.class.getResource("num_3_col.csv").getFile();
    String stringCsv1 = IngestValidationIT.class.getResource("str_3_col.csv").getFile();
    String stringCsv2 = IngestValidationIT.class.getResource("str_2_col.csv").getFile();

    final int history_poll_interval = 10000;
    tester.doQuery(tester.CREATE_STAGE);
    tester.doQuery("put file://" + numberCsv + " @" + tester.getQuotedStageName());
    tester.doQuery("put file://" + stringCsv1 + " @" + tester.getQuotedStageName());
    tester.doQuery("put file://" + stringCsv2 + " @" + tester.getQuotedStageName());
    // A number column, so CSV values that are not numeric fail conversion during the load.
    tester.doQuery("create or replace table \"" + tester.INGEST_TBL + "\"(c1 number)");
    tester.grantPriviOnTableToRoleInternal();
    // The pipe copies through to_number($1), so every non-numeric first field yields error code
    // 100038.
    tester.createPipeWithTransform(tester.user, accountName, "select to_number($1)", " ");

    List<Path> list = new ArrayList<>();
    list.add(Paths.get("num_3_col.csv.gz"));
    list.add(Paths.get("str_3_col.csv.gz"));
    list.add(Paths.get("str_2_col.csv.gz"));
    List<List<Path>> lists = new ArrayList<>();
    lists.add(list);
    PushTask pusher = newPushTask(lists);
    executor.submit(pusher);
    WatchTask watcher =
        new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());
    // Waits until all three pushed files appear in the load history.
    while (watcher.getHistoryFilesIngested().size() < list.size()) {
      Thread.sleep(history_poll_interval);
    }
    Statement statement = tester.connection.createStatement();

    tester.doQuery("grant role " + tester.INSERT_ROLE + " to user snowman");
    tester.doQuery("grant usage on warehouse " + "ingest_regress_test_wh" + " to role " + tester.INSERT_ROLE);
    tester.doQuery("use role " + tester.INSERT_ROLE);
    // Ordering by file and then line makes the row order fixed: str_2_col.csv.gz sorts before
    // str_3_col.csv.gz, and num_3_col rows would sort first but it loads cleanly.
    ResultSet resultSet =
        statement.executeQuery(
            "select * from table(validate_pipe_load(pipe_name=>'\""
                    + "ingest_pipe"
                + "\"', start_time=>dateadd(hour, -1, current_timestamp()))) "
                + "order by file, line");
    resultSet.next();
    Assert.assertEquals("100038", resultSet.getString("CODE"));
    Assert.assertEquals("str_2_col.csv.gz", resultSet.getString("FILE"));
    Assert.assertEquals("Numeric value 'str1' is not recognized", resultSet.getString("ERROR"));

    resultSet.next();
    Assert.assertEquals("100038", resultSet.getString("CODE"));
    Assert.assertEquals("str_2_col.csv.gz", resultSet.getString("FILE"));
    Assert.assertEquals("Numeric value 'str3' is not recognized", resultSet.getString("ERROR"));

    resultSet.next();
    Assert.assertEquals("100038", resultSet.getString("CODE"));
    Assert.assertEquals("str_3_col.csv.gz", resultSet.getString("FILE"));
    Assert.assertEquals("Numeric value 'ab' is not recognized", resultSet.getString("ERROR"));

    resultSet.next();
    Assert.assertEquals("100038", resultSet.getString("CODE"));
    Assert.assertEquals("str_3_col.csv.gz", resultSet.getString("FILE"));
    Assert.assertEquals("Numeric value 'gh' is not recognized", resultSet.getString("ERROR"));

    resultSet.next();
    Assert.assertEquals("100038", resultSet.getString("CODE"));
    Assert.assertEquals("str_3_col.csv.gz", resultSet.getString("FILE"));
    Assert.assertEquals("Numeric value 'mn' is not recognized", resultSet.getString("ERROR"));

    // Exactly five errors in total: two from str_2_col and three from str_3_col.
    Assert.assertFalse(resultSet.next());

    // Removing a file that had errors changes what validation can report for it on the next query.
    statement.execute("rm @" + tester.getQuotedStageName() + "/str_2_col.csv.gz");

    resultSet =
        statement.executeQuery(
            "select * from table(validate_pipe_load(pipe_name=>'\""
                    + "ingest_pipe"
                + "\"', start_time=>dateadd(hour, -1, current_timestamp()))) "
                + "order by file, line");

    // The removed file still sorts first, so its row must be a not-found error; a total of 4
    // equals one row for the removed file plus the three str_3_col rows.
    int errorEntryCnt = 0;
    while (resultSet.next()) {
      if (errorEntryCnt == 0) {
        String fileNotFoundError = resultSet.getString("ERROR");
        Assert.assertTrue(fileNotFoundError.matches("Remote file (.*) was not found. (.*)"));
      }
      errorEntryCnt++;
    }
    Assert.assertEquals(4, errorEntryCnt);
  }

  @Test(timeout = 600000)
  public void testValidationWithRefresh() throws Exception {
    String numberCsv = IngestValidationIT.class.getResource("num_3_col.csv").getFile();
    String stringCsv1 = IngestValidationIT.class.getResource("str_3_col.csv").getFile();
    String stringCsv2 = IngestValidationIT.class.getResource("str_2_col.csv").getFile();

    tester.doQuery(tester.CREATE_STAGE);
    tester.doQuery("put file://" + numberCsv + " @" + tester.getQuotedStageName());
    tester.doQuery("put file://" + stringCsv1 + " @" + tester.getQuotedStageName());
    tester.doQuery("put file://" + stringCsv2 + " @" + tester.getQuotedStageName());
    tester.doQuery("create or replace table \"" + tester.INGEST_TBL + "\"(c1 number)");
    tester.grantPriviOnTableToRoleInternal();
    tester.createPipeWithTransform(tester.user, accountName, "select to_number($1)", " ");

    tester.doQuery("grant role " + tester.INSERT_ROLE + " to user snowman");
    tester.doQuery("grant usage on warehouse " + "ingest_regress_test_wh" + " to role " + tester.INSERT_ROLE);
    tester.doQuery("use role " + tester.INSERT_ROLE);
    // Refresh loads the files already on the stage without any REST push, so no history polling is
    // done.
    tester.doQuery("alter pipe \"" + "ingest_pipe" + "\" refresh");
    // A fixed 90 second wait stands in for polling before the errors are read.
    Thread.sleep(90000);
    Statement statement = connection.createStatement();
    ResultSet resultSet =
        statement.executeQuery(
            "select * from table(validate_pipe_load(pipe_name=>'\""
                    + "ingest_pipe"
                + "\"', start_time=>dateadd(hour, -1, current_timestamp()))) "
                + "order by file, line");

    int errorEntryCount = 0;
    while (resultSet.next()) {
      errorEntryCount++;
    }
    // Same five conversion errors as the pushed case: two from str_2_col plus three from
    // str_3_col.
    Assert.assertEquals(5, errorEntryCount);
  }

}
