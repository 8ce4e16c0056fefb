/*
 * Test helper for an ingest service: it extends a base file tester with SQL text for stages,
 * tables and streams, and with helpers that set up a database, schema, warehouse, role and a
 * key-pair user, generate CSV files and PUT them to a stage, and tear it all down. A test first
 * calls testSetUp (or setupUser/copyUser) so that user and jwtToken are filled in. It then runs
 * the string constants through doQuery, grants privileges with the grant helpers, and creates data
 * files, which some helpers also upload. testTearDown drops the account objects, removes the local
 * stage directory and shuts down the S3 client. The user, jwtToken, s3Client and bucketsToCleanUp
 * fields are shared across these calls.
 */
package net.evrerel.client.ingest;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FileUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.Assert;

public class IngestTester extends IngestFilesTester {
  public static final String JENKINS_USER_S3_BUCKET_PREFIX =
      "sfc-dev-ingestnotifications-tb-";
  public static final String JENKINS_USER_AZURE_CONTAINER_PREFIX =
      "sfc-dev-tc-";
  /**
   * Starts as "user" plus the random pad; setupUser and copyUser overwrite it, and testTearDown
   * drops only whichever user is held here at that time.
   */
  String user = "user" + RND_PAD;
  /**
   * Held unquoted; getTruthTable and the create statements below wrap it with quote.
   */
  public final String truthTable = INGEST_TBL + "_TRUTH";

  public final String CREATE_STAGE = "create or replace stage "+quote("ingest_stage");
  public final String PUT_TO_STAGE = "put file://" + tmpIngestStage + "/";

  /**
   * Same as CREATE_STAGE but with a trailing space, so stage options can be appended directly.
   */
  public final String CREATE_INTERNAL_STAGE = "create or replace stage "+quote("ingest_stage")+" ";
  public final String CREATE_STAGE_S3_RO = "create or replace stage "+quote("ingest_stage")+" url='s3://example-stage-bucket/ingest/'";
  public final String CREATE_STAGE_S3_SPECIAL_CHAR = "create or replace stage "+quote("ingest_stage")+" url='s3://example-stage-bucket/specialChars/'";
  public final String CREATE_STAGE_GCS = "create or replace stage "+quote("ingest_stage")+" url='gcs://example-gcs-store/ingest/'";
  public final String CREATE_STAGE_S3_MK = "create or replace stage "+quote("ingest_stage")+" url='s3://example-stage-bucket/tpch/sf1_encrypted/region/'";
  public final String CREATE_INT_STAGE_S3 = "create or replace stage "+quote("ingest_stage");
  /**
   * The name is used exactly as passed, with no quoting, unlike the INGEST_TBL constants.
   */
  public String getCreateTableSQL(String tableName) {
    return "create or replace table "+tableName+" (row_id int, row_str string, num int, src string)";
  }

  /**
   * Records the bucket in bucketsToCleanUp, the only place in this class that adds to that list;
   * no method here deletes the listed buckets.
   */
  public void createBucket(String bucket) throws Exception {
    Assert.assertTrue(s3Client != null);
    System.out.println("Create bucket " + bucket);
    s3Client.createBucket(bucket);
    // Remember the bucket so it can be deleted after the test.
    bucketsToCleanUp.add(bucket);
    System.out.println("Created  bucket " + bucket);
  }

  // Delete bucket after deleting every objects in the bucket
  public void deleteBucket(String bucketName) throws Exception {
    // The bucket has to be emptied first, so keys are listed and deleted page by page before
    // deleteBucket runs.
    ObjectListing objectListing = s3Client.listObjects(bucketName);

    while(true) {
      for (S3ObjectSummary summary : objectListing.getObjectSummaries()) {
        System.out.println("deleteObject s3://" + bucketName + "/" + summary.getKey());
        s3Client.deleteObject(bucketName, summary.getKey());
      }

      // A truncated listing means more keys remain; listNextBatchOfObjects continues from the
      // previous page until a listing is not truncated.
      if(objectListing.isTruncated()) {
        objectListing = s3Client.listNextBatchOfObjects(objectListing);
      } else {
        break;
      }
    }
    System.out.println("s3 deleteBucket s3://" + bucketName);
    s3Client.deleteBucket(bucketName);
  }

  public final String CREATE_INGEST_TABLE = "create or replace table "+quote(INGEST_TBL)+" (row_id int, row_str string, num int, src string)";
  public final String CREATE_INGEST_TABLE_AI = "create or replace table "+quote(INGEST_TBL)+" (id int autoincrement, row_id int, row_str string, num int, src string)";
  public final String CREATE_INGEST_TABLE_AI_TRUTH = "create or replace table "+quote(truthTable)+" (id int autoincrement, row_id int, row_str string, num int, src " +
          "string)";
  public final String CREATE_INGEST_TABLE_CLUSTER = "create or replace table "+quote(INGEST_TBL)+" (row_id int, row_str string, num int, src string) cluster by (num)";
  public final String CREATE_INGEST_MK_TABLE = "create or replace table "+quote(INGEST_TBL)+"(r_regionkey bigint, r_name char(25), r_comment varchar(152))";
  public final String CREATE_INGEST_TABLE_TRUTH = "create or replace table "+quote(truthTable)+" (row_id int, row_str string, num int, src string)";
  public final String CREATE_INGEST_TABLE_VAR = "create or replace table "+quote(INGEST_TBL)+"(v variant)";
  public final String CREATE_INGEST_TABLE_VAR_TRUTH = "create or replace table "+quote(truthTable)+"(v variant)";
  public final String CREATE_INGEST_TABLE_VAR_TRANSFORM = "create or replace table "+quote(INGEST_TBL)+
          "(v variant, c2 int)";
  public final String CREATE_INGEST_TABLE_VAR_TRUTH_TRANSFORM = "create or replace table "+quote(truthTable)+
          "(v variant, c2 int)";
  public final String TRUNCATE_INGEST_TABLE = "truncate table "+quote(INGEST_TBL)+";";

  /**
   * A String.format template for a single variant column such as CREATE_INGEST_TABLE_VAR creates,
   * e.g. 5 gives parse_json('{"dml_target": 5}').
   */
  public final String INSERT_INGEST_TABLE = "insert into "+quote(INGEST_TBL)+" select parse_json('{\"dml_target\": %d}');";
  public final String SELECT_INGEST_TABLE = "select * from "+quote(INGEST_TBL)+";";

  // Create stream
  public final String CREATE_INGEST_TABLE_STREAM = "create stream ingest_stream on table"+quote(INGEST_TBL);
  public final String DROP_INGEST_TABLE_STREAM = "drop stream ingest_stream";

  // Create table that receives the rows read from the stream
  public final String CREATE_INGEST_TABLE_FOR_STREAM = "create or replace table "+quote(INGEST_TBL_FOR_STREAM)
          +" (row_id int, row_str string, num int, src string)";
  public final String DROP_INGEST_TABLE_FOR_STREAM = "drop table "+quote(INGEST_TBL_FOR_STREAM);
  public final String INGEST_COUNT_COLUMN = "TOTAL_ROWS";
  /**
   * The alias lets callers read the count by the INGEST_COUNT_COLUMN name instead of by position.
   */
  public final String SELECT_COUNT_FROM_INGEST_TABLE_STREAM = "select count(*) as " + INGEST_COUNT_COLUMN +" from ingest_stream";
  /**
   * Copies the four stream columns into the table from CREATE_INGEST_TABLE_FOR_STREAM in the same
   * column order.
   */
  public final String ADVANCE_INGEST_TABLE_STREAM = "insert into "+quote(INGEST_TBL_FOR_STREAM)+
          " select row_id, row_str, num, src from ingest_stream";


  /**
   * Null until testSetUp, setupUser or copyUser assigns it.
   */
  private String jwtToken;
  private String accountName;
  /**
   * Every constructor builds this client for us-west-2; testTearDown shuts it down.
   */
  AmazonS3 s3Client = null;
  final List<String> bucketsToCleanUp = new ArrayList<>();

  public IngestTester(Connection connection, CloseableHttpClient httpClient, String accountName) {
    super(connection, httpClient);
    this.accountName = accountName;
    s3Client = AmazonS3ClientBuilder.standard().withRegion(Regions.fromName("us-west-2")).build();
  }

  public IngestTester(Connection connection, CloseableHttpClient httpClient, String accountName,
      String configurablePipeName, String randomPad) {
    // The constructors differ only in what they pass to the base class; this one supplies the
    // fixed "ing" argument together with the pipe name and random pad.
    super(connection, httpClient, "ing", configurablePipeName, randomPad);
    this.accountName = accountName;
    s3Client = AmazonS3ClientBuilder.standard().withRegion(Regions.fromName("us-west-2")).build();
  }

  public IngestTester(Connection connection, CloseableHttpClient httpClient, String accountName,
                      String schemaName, String configurablePipeName, String randomPad) {
    super(connection, httpClient, schemaName, "ing",
        configurablePipeName, randomPad);
    this.accountName = accountName;
    s3Client = AmazonS3ClientBuilder.standard().withRegion(Regions.fromName("us-west-2")).build();
  }

  /**
   * Create database and schema
   */
  public void testSetUp() throws Exception {
    // Database and schema are created and made current first, so the unqualified names in later
    // statements resolve inside them.
    doQuery("create database " + DATABASE);
    doQuery("use database " + DATABASE);
    doQuery("create schema " + SCHEMA);
    doQuery("use schema " + SCHEMA);
    // AUTO_SUSPEND=900 suspends the warehouse after 900 seconds idle.
    doQuery("create or replace warehouse ingest_regress_test_wh WAREHOUSE_SIZE=MEDIUM AUTO_SUSPEND=900");

    // create test user
    doQuery("use role accountadmin");
    doQuery("create or replace role " + INSERT_ROLE);

    jwtToken = createUserAndAuthenticate(user);
  }

  /**
   * Setup a second user
   */
  public void setupUser(String user) throws Exception {
    doQuery("use database " + DATABASE);
    doQuery("use schema " + SCHEMA);
    doQuery("use role accountadmin");

    this.user = user;
    jwtToken = createUserAndAuthenticate(user);
  }

  public void setupUser(String user, String role) throws Exception {
    doQuery("use database " + DATABASE);
    doQuery("use schema " + SCHEMA);
    doQuery("use role accountadmin");

    this.user = user;
    jwtToken = createUserAndAuthenticate(user, role);
  }

  /**
   * No user is created; both testers then hold the same user and token, and each one's teardown
   * drops that same user.
   */
  public void copyUser(IngestTester anotherTester) throws Exception {
    this.user = anotherTester.user;
    this.jwtToken = anotherTester.jwtToken;
  }

  /**
   * (re)create IngestUser and set up security on his account
   */
  public String createUserAndAuthenticate(String userName) throws Exception {
    return createUserAndAuthenticate(userName, INSERT_ROLE);
  }

  /**
   * The user is created with a password and default role and granted that role; then a key pair is
   * made for the account and user, its public key is set on the user, and the token from the same
   * SecurityState is returned.
   */
  public String createUserAndAuthenticate(String userName, String role) throws Exception {
    // create test user with keypair authentication
    doQuery("create user " + userName + " default_role = " + role + " password=\"" + TestConnectionUtil.getPassword() + "\"");
    doQuery("grant role " + role + " to user " + userName);

    String account = accountName;

    say("begin setup security");

    SecurityState securityState = SecurityState.create(account, userName);

    say("end setup security");

    String pk = securityState.getPublicKeyString();

    // These assert statements only run when the JVM has assertions enabled.
    assert(pk != null);
    assert(!pk.isEmpty());

    doQuery("alter user " + userName + " set RSA_PUBLIC_KEY='" + pk + "'");

    return securityState.getJwtToken();
  }

  /**
   * Names are put into the SQL as passed, so callers supply already quoted names, as
   * grantPriviOnTableToRole does.
   */
  public void grantPriviOnTableAndStageToRole(String tableName, String stageName) throws SQLException  {
    doQuery("grant INSERT on "+ tableName + " to ROLE " + INSERT_ROLE);
    doQuery("grant SELECT on "+ tableName + " to ROLE " + INSERT_ROLE);
    doQuery("grant ALL on DATABASE " + DATABASE + " to ROLE " + INSERT_ROLE);
    doQuery("grant ALL on SCHEMA " + SCHEMA + " to ROLE " + INSERT_ROLE);
    doQuery("grant ALL on STAGE "+ stageName +" to ROLE " + INSERT_ROLE);
  }

  public void grantUsageOnIntegrationToRole(String integration) throws SQLException {
    doQuery("grant usage on integration " + integration + " to ROLE " + INSERT_ROLE);
  }

  public void grantPriviOnTableToRole() throws SQLException {
    grantPriviOnTableAndStageToRole(quote(INGEST_TBL), quote("ingest_stage"));
  }

  /**
   * Unlike grantPriviOnTableToRole, the stage gets only READ and WRITE instead of ALL.
   */
  public void grantPriviOnTableToRoleInternal() throws SQLException {
    doQuery("grant INSERT on "+quote(INGEST_TBL)+" to ROLE " + INSERT_ROLE);
    doQuery("grant SELECT on "+ quote(INGEST_TBL) + " to ROLE " + INSERT_ROLE);
    doQuery("grant ALL on DATABASE " + DATABASE + " to ROLE " + INSERT_ROLE);
    doQuery("grant ALL on SCHEMA " + SCHEMA + " to ROLE " + INSERT_ROLE);
    doQuery("grant READ on STAGE "+ quote("ingest_stage") +" to ROLE " + INSERT_ROLE);
    doQuery("grant WRITE on STAGE "+ quote("ingest_stage") +" to ROLE " + INSERT_ROLE);
  }

  /**
   * Calls the base method directly, bypassing the override below, so the files are only written
   * locally and not PUT to the stage.
   */
  public Collection<Path> createTempFilesInExtStage(int num_files, int min_rows, int max_rows, FileFormat fileFormat) throws Exception {
    return super.createTempFiles(num_files, min_rows, max_rows, fileFormat);
  }

  /**
   * Sends the base signature through the uploading variant with an empty prefix, so calls through
   * the base type also PUT the files.
   */
  @Override
  public Collection<Path> createTempFiles(int num_files, int min_rows, int max_rows, FileFormat fileFormat) throws Exception {
    return createTempFiles(num_files, min_rows, max_rows, "",fileFormat);
  }

  /**
   * stagePathPrefix is appended right after the quoted stage name with no separator, so a
   * subfolder prefix like "/dir1" must carry its own leading slash.
   */
  public Collection<Path> createTempFiles(int num_files, int min_rows, int max_rows, String stagePathPrefix, FileFormat fileFormat) throws Exception {
    Collection<Path> files = super.createTempFiles(num_files, min_rows, max_rows, fileFormat);

    for (Path file : files) {
      // AUTO_COMPRESS=FALSE uploads each file unchanged under its local name.
      doQuery(PUT_TO_STAGE + file.getFileName().toString() + " @" + quote("ingest_stage") + stagePathPrefix +" AUTO_COMPRESS=FALSE");
    }
    return files;
  }

  /**
   * Builds matching data and truth tables of varchar columns named col0 to colN-1; e.g. columnNum
   * 3 gives "(col0 varchar,col1 varchar,col2 varchar)", with the last column written outside the
   * loop to close the parenthesis without a trailing comma.
   */
  public void createTableWithWideColumns(int columnNum) throws Exception {
    StringBuilder createIngestTableStr = new StringBuilder("create or replace table "+quote(INGEST_TBL)+"(");
    StringBuilder createIngestTableTruthStr = new StringBuilder("create or replace table "+quote(truthTable)+"(");
    for(int i=0; i<columnNum-1; ++i) {
      createIngestTableStr.append("col" + i + " varchar,");
      createIngestTableTruthStr.append("col" + i + " varchar,");
    }
    createIngestTableStr.append("col" + (columnNum-1) + " varchar)");
    createIngestTableTruthStr.append("col" + (columnNum-1) + " varchar)");
    doQuery(createIngestTableStr.toString());
    doQuery(createIngestTableTruthStr.toString());
  }

  /**
   * Switches to accountadmin before dropping, then removes the database with everything in it, the
   * role, the current user and the warehouse; the local stage directory and the S3 client are
   * cleaned up last.
   */
  public void testTearDown() throws SQLException, IOException {
    // clean up the database
    doQuery("use role accountadmin");
    doQuery("drop database if exists " + DATABASE);
    doQuery("drop role if exists " + INSERT_ROLE);
    doQuery("drop user if exists " + user);
    doQuery("drop warehouse if exists ingest_regress_test_wh");


    FileUtils.deleteDirectory(new File(tmpIngestStage.toString()));

    if (s3Client != null) {
      s3Client.shutdown();
    }
  }

  /**
   * The URL has no path after the bucket name, so the stage points at the bucket root.
   */
  public String getCreateStageTextForBucket(String bucketName) {
    return "create or replace stage "+quote("ingest_stage")+
        " url = 's3://" + bucketName + "'";
  }

  /**
   * Uses stageName as given; the one-argument overload passes the quoted default stage name.
   */
  public String getCreateStageTextForAzureContainer(String containerURL, String stageName) {
    return "create or replace stage "+ stageName +
            " url = 'azure://" + containerURL + "'";
  }

  public String getCreateStageTextForAzureContainer(String containerURL) {
    return getCreateStageTextForAzureContainer(containerURL, quote("ingest_stage"));
  }

  /**
   * Builds SQL text for an outbound queue notification integration; the queue and role ARNs are
   * placed inside single quotes.
   */
  public String getCreateNotificationIntegrationAWS(String integrationName, String queueARN, String roleARN) {
    return "create or replace notification integration " + integrationName +
            " TYPE=QUEUE" +
            "\n NOTIFICATION_PROVIDER=AWS_SQS" +
            " DIRECTION=OUTBOUND" +
            " ENABLED=true" +
            " AWS_SQS_ARN = '" + queueARN + "'" +
            " AWS_SQS_ROLE_ARN = '" + roleARN + "'";
  }

  /**
   * Creates a CSV file in the local stage with one malformed row
   *
   * @param rows Number of rows in the file
   */
  private Path createMalformedCSV(int rows) throws IOException {
    // rows must be positive, since nextInt(rows) throws IllegalArgumentException for zero or a
    // negative bound.
    ThreadLocalRandom rnd = ThreadLocalRandom.current();
    Path csv = Files.createTempFile(tmpIngestStage, "data", ".csv");

    String fileName = csv.getFileName().toString();

    // a random row with mess up data
    int malformedRowIndex = rnd.nextInt(rows);

    // Each row has following format,
    // <row_id,row_str,num,src>
    try (Writer w = Files.newBufferedWriter(csv, StandardCharsets.UTF_8)) {
      for (int i = 0; i < rows; i++) {
        w.write(String.valueOf(i));
        w.write(",");

        w.write("row-");
        w.write(String.valueOf(i));
        w.write(",");

        // Prefixing "row-" makes this one num value non-numeric, e.g.
        // "3,row-3,row-8812,data1.csv", so only that row fails to load into the int column.
        if (i == malformedRowIndex) {
          w.write("row-"); // mess up data
        }
        w.write(String.valueOf(rnd.nextLong()));
        w.write(",");

        // The src column holds the file name, so loaded rows can be traced back to their file.
        w.write(fileName);

        w.write("\n");
      }
    }

    return csv;
  }

  /**
   * Creates a random work load in the file system and puts it to the stage
   *
   * @param numOfFiles Number of files that will be created
   * @param rows       Number of rows. The higher the rows the higher is the file size and
   *                   consequently the upload time
   */
  public List<Path> createMalformedCSVs(int numOfFiles, int rows) throws Exception {
    ThreadLocalRandom rnd = ThreadLocalRandom.current();
    // numOfFiles must be positive for nextInt; exactly one file is malformed, e.g. numOfFiles 4
    // and index 2 makes the third file bad.
    int malformedFileIndex = rnd.nextInt(numOfFiles);
    List<Path> files = new ArrayList<>();
    for (int i = 0; i < numOfFiles; i++) {
      if (i == malformedFileIndex) {
        files.add(createMalformedCSV(rows));
      } else {
        files.add(createTempCsv(rows));
      }

    }

    // All files, the malformed one included, are PUT only after every file has been written.
    for (Path file : files) {
      doQuery(PUT_TO_STAGE + file.getFileName().toString() + " @" + quote("ingest_stage") + " AUTO_COMPRESS=FALSE");
    }
    return files;
  }

  /**
   * Files are only written locally; nothing is uploaded.
   */
  public List<Path> createCsvs(int numOfFiles, int rows) throws IOException {
    List<Path> files = new ArrayList<>();
    for (int i = 0; i < numOfFiles; i++) {
      files.add(createTempCsv(rows));
    }
    return files;
  }

  /**
   * Each row has numCol fields separated by ", ", so fields after the first begin with a space;
   * e.g. rows 1 and numCol 3 give "row-0 col-0, row-0 col-1, row-0col-end". Nothing is uploaded.
   */
  public Path createLargeCSV(int rows, int numCol) throws IOException {
    Path csv = Files.createTempFile(tmpIngestStage, "data", ".csv");
    try (Writer w = Files.newBufferedWriter(csv, StandardCharsets.UTF_8)) {
      for (int i = 0; i < rows; i++) {
        for(int j = 0; j < numCol - 1; ++j) {
          w.write("row-" + i + " col-" + j + ", ");
        }
        w.write("row-" + i + "col-end\n");
      }
    }
    return csv;
  }

  public String getJwtToken() {
    return jwtToken;
  }

  public CloseableHttpClient getHttpClient() { return httpClient; }

  public String getFqTableName() {
    return fqTableName;
  }

  public String getFqPipeName() { return fqPipeName; }

  /**
   * Returns the quoted form, unlike the truthTable field itself.
   */
  public String getTruthTable() { return quote(truthTable); }

  public String getQuotedStageName() { return quote("ingest_stage");}

  public String getTestDatabase()
  {
    return DATABASE;
  }

  public String getTestSchema()
  {
    return SCHEMA;
  }

  public String getTestTable()
  {
    return INGEST_TBL;
  }

  public String getQuotedTestTable()
  {
    return quote(INGEST_TBL);
  }

  /**
   * Reads the current user's login history, keeps only RSA key-pair logins and numbers them by
   * event time; the int is whatever doQuery returns.
   */
  public int queryAuditEventLog() throws SQLException {
    return doQuery("select row_number() over (order by event_timestamp) row_num, event_type, user_name,"
            + " client_ip, reported_client_type, first_authentication_factor, second_authentication_factor,"
            + " is_success, error_code, error_message"
            + " from table(information_schema.login_history_by_user('" + user + "'))"
            + " where first_authentication_factor='RSA_KEYPAIR' order by 1;");
  }

  /**
   * Each credential clause value is replaced before printing; the lazy .+? stops at the first
   * closing quote, e.g. AWS_KEY_ID='abc' becomes AWS_KEY_ID='!!!'.
   */
  public static void logQuery(String userName, String query){
    query = query.replaceAll("AWS_KEY_ID='(.+?)'", "AWS_KEY_ID='!!!'");
    query = query.replaceAll("AWS_SECRET_KEY='(.+?)'", "AWS_SECRET_KEY='!!!'");
    query = query.replaceAll("MASTER_KEY='(.+?)'", "MASTER_KEY='!!!'");
    query = query.replaceAll("RSA_PUBLIC_KEY='(.+?)'", "RSA_PUBLIC_KEY='!!!'");
    say("query (as " + userName + "): " + query);
  }

}
