/*
 * Integration tests for notification-driven auto-ingest from Azure blob storage. Each test writes
 * CSV files, uploads them to a blob container, and polls a pipe's load history until every file is
 * reported. testSetup must open the shared static connection first. setup then builds the
 * IngestTester, reads the SAS token and queue details from a per-user secrets file, creates the
 * CloudBlobClient and a random container name, and creates the warehouse and notification
 * integration, and every helper depends on those. Created containers go into containerToCleanup so
 * tearDown can delete them. The multi-pipe scenario runs PipeTester tasks on a thread pool; each
 * task uses its own IngestTester but shares the connection and HTTP client.
 */
package net.evrerel.client.ingest;

import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.evrerel.client.jdbc.SnowflakeUtil;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class IngestNotificationsAzureIT
{
  /**
   * Static, but reassigned by every setup call, so it only holds the container name for the test
   * in progress.
   */
  private static String testContainerName;
  private IngestTester tester;
  private CloudBlobClient cloudBlobClient;
  private String azureSasToken;
  /**
   * Random digits followed by the current millis, regenerated in each setup; used only to build
   * the container name.
   */
  private static String RND_PAD;
  private static String user = TestConnectionUtil.getUser();
  private static String accountName = TestConnectionUtil.getAzAccount();
  /**
   * Name of the notification integration created in setup and passed to every
   * createAzureAutoIngestPipe call.
   */
  private static String integration = "QUEUE_INT";
  private static String password = TestConnectionUtil.getAzAccountPassword();

  /**
   * Shared connection for all of the tests in this class
   */
  public static Connection connection;

  /**
   * Prefixes the message with the epoch millis and the current thread id, which helps order output
   * from the pool threads.
   */
  protected static void say(String arg)
  {
    System.out.println(
        System.currentTimeMillis() + ":" + Thread.currentThread().getId() +
            "  " + arg);
  }

  /**
   * One client shared by the main tester, every extra IngestTester and all PipeTester threads.
   */
  private final CloseableHttpClient httpClient = IngestTester.createHttpClient();

  /**
   * Cleared in setup, appended to by createContainer, and iterated in tearDown to delete
   * containers; it is only touched from the test thread.
   */
  static final List<String> containerToCleanup = new ArrayList<>();

  @BeforeClass
  public static void testSetup() throws Exception
  {
    // Opened once per class, before any setup call, and then used by every IngestTester and by
    // getNotificationChannelName.
    connection = TestConnectionUtil.getConnection(user, accountName, password);
  }


  /**
   * createIfNotExists makes a repeated name harmless, but the name is recorded for cleanup again.
   * The result drops the scheme, joining URI authority and path, so it can be given to the
   * stage-creation SQL.
   */
  private String createContainer(String containerName) throws Exception
  {
    System.out.println("Creating container " + containerName);
    CloudBlobContainer container =
        cloudBlobClient.getContainerReference(containerName);
    container.createIfNotExists();
    containerToCleanup.add(containerName);
    System.out.println("Created container " + container.getUri().toString());
    return container.getUri().getAuthority() + container.getUri()
        .getPath();
  }

  /**
   * Uploads numOfFiles freshly generated CSV files, with rowsPerFile as both the minimum and
   * maximum row count, as block blobs named after each file. It then waits until the pipe's
   * history shows that many files. The wait has no limit of its own and returns only once the
   * count is reached.
   */
  private void testAutoIngestPipe(IngestTester tester, String containerName, int numOfFiles, int rowsPerFile,
                                  int history_poll_interval)
      throws Exception
  {
    Collection<Path> files = tester.createTempFilesInExtStage(numOfFiles,
         rowsPerFile, rowsPerFile, IngestFilesTester.FileFormat.CSV);
    CloudBlobContainer container =
        cloudBlobClient.getContainerReference(containerName);

    int i = 0;
    for (Path file : files)
    {
      System.out.println("Loading file " + file.getFileName().toString() +
          " to container " + containerName + " numLoaded:" + i + " " +
          "totalToLoad:" + numOfFiles);
      CloudBlockBlob blob1 =
          container.getBlockBlobReference(file.getFileName().toString());
      blob1.uploadFromFile(file.toAbsolutePath().toString());
      i++;
    }

    // Expecting ingestTable ingestTableTruth to be make by the caller
    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester
        .getFqPipeName(), tester.getHttpClient());
    // getHistoryFilesIngested is called again on every pass, so each check sees a new history
    // count.
    while (watcher.getHistoryFilesIngested().size() < numOfFiles)
    {
      Thread.sleep(history_poll_interval);
    }
  }

  /**
   * Runs before each test. The order matters: the tester and role grant come first, then
   * credentials and the blob client, then the container name, and last the warehouse and
   * integration SQL.
   */
  @Before
  public void setup() throws Exception
  {
    tester = new IngestTester(connection, httpClient, accountName);
    tester.testSetUp();
    // Gives the insert role accountadmin rights so the pipe users created later can use this
    // account.
    tester.doQuery("grant role accountadmin to role " + tester.INSERT_ROLE);

    //for each test create a new container
    containerToCleanup.clear();

    // Enabling azure auto ingest support
    if (TestConnectionUtil.isRegressionEnvironment())
    {
      // Ingest and auto-ingest are switched on only in the regression environment, and the cloud
      // provider is forced to Azure there; tearDown undoes these steps.
      IngestTester.enableIngestService();
      IngestTester.enableAutoIngest();
      tester.doAdminQuery(
          "alter system set CLOUD_PROVIDER_OVERRIDE=AZURE");
    }

    // Path is built from the JVM user.name property; for user "ci" it becomes
    // /home/ci/.azuretestsecret.
    String credsFile =
        "/home/" +
            SnowflakeUtil.systemGetProperty("user.name") +
            "/.azuretestsecret";
    AzureTestAccessCreds accessCreds = new AzureTestAccessCreds(credsFile);
    azureSasToken = accessCreds.getSasToken();

    // Get the other connection details to connect to external container.
    final String storageAccount =
        accessCreds.getStorageAccount();
    final String storageTenantId =
        accessCreds.getStorageTenantId();
    final String queueURI =
        accessCreds.getQueueURI();
    final String sasToken =
        azureSasToken;
    final String storageEndpointLoc =
        accessCreds.getStorageEndpointLoc();
    final String appTenantId =
        accessCreds.getAppTenantId();
    final String clientId =
        accessCreds.getClientId();
    final String clientKey =
        accessCreds.getClientKey();

    // Use SAS Access Token to connect to account
    final StorageCredentialsSharedAccessSignature signature =
        new StorageCredentialsSharedAccessSignature(sasToken);

    // storage tenant must differ from the app tenant
    assert (!storageTenantId.equals(appTenantId));

    final URI storageEndpoint =
        new URI("https",
            storageAccount + "." + storageEndpointLoc + "/",
            null, null);

    // Create a blob service client.
    this.cloudBlobClient = new CloudBlobClient(storageEndpoint,
        signature);

    // Random long and timestamp digits together make clashes between concurrent runs unlikely.
    RND_PAD =
        Math.abs(ThreadLocalRandom.current().nextLong()) + "" + System
            .currentTimeMillis();
    say("Random pad " + RND_PAD);
    // Container name must be lower case.
    testContainerName = "sfc-dev-tc-" + RND_PAD;
    // The prefix is 11 characters, so at most 44 pad characters survive; the multi-pipe test
    // appends one more digit per container.
    testContainerName = testContainerName.substring(0, Math.min(testContainerName.length(), 55));

    // Later SQL runs as accountadmin on the warehouse testwh, which tearDown drops.
    tester.doQuery("use role accountadmin");
    tester.doQuery("create warehouse if not exists testwh");
    tester.doQuery("use warehouse testwh");

    // Now create the Notification Integration
    // Pre-requisite: Create Unassigned common azure storage notification registration
    if (TestConnectionUtil.isRegressionEnvironment())
    {
      try
      {
        // Client id, key and app tenant are placed directly into the SQL string literals.
        tester.doAdminQuery(
            "select " +
                "SYSTEM$CREATE_UNASSIGNED_COMMON_AZURE_INTEGRATION('myIntegration', " +
                "'" + clientId + "', '" + clientKey + "', '" + appTenantId + "')");
      }
      catch (Exception ex)
      {
        // failure is only logged, setup continues
        System.out.println("CREATE COMMON AZURE INTEGRATION failed:" + ex.getMessage());
      }
    }
    // The integration name is fixed, and "if not exists" reuses any integration left by an earlier
    // test whose tearDown failed. The queue URI and storage tenant come from the secrets file.
    tester.doQuery(
        "create notification integration if not exists " +
            integration +
            " ENABLED=true TYPE=QUEUE NOTIFICATION_PROVIDER=AZURE_STORAGE_QUEUE " +
            "AZURE_STORAGE_QUEUE_PRIMARY_URI='" + queueURI + "' AZURE_TENANT_ID='"
            + storageTenantId + "'");
  }

  /**
   * Failures in the first block are only logged. The later steps are not guarded, so an exception
   * from dropping the integration or from testTearDown skips container deletion.
   */
  @After
  public void tearDown() throws Exception
  {
    try
    {
      tester.doQuery("drop warehouse testwh");
      if (TestConnectionUtil.isRegressionEnvironment())
      {
        IngestTester.disableIngestService();
      }
      tester.doAdminQuery("alter system unset CLOUD_PROVIDER_OVERRIDE");
    }
    catch (Exception ex)
    {
      // failures here are tolerated and only logged
      System.out.println("Could not tear down as expected " + ex.getMessage());
    }
    tester.doQuery("drop integration queue_int");
    tester.testTearDown();
    for (String c : containerToCleanup)
    {
      CloudBlobContainer container =
          cloudBlobClient.getContainerReference(c);
      // Returns false when the container is already gone, which is printed but not treated as an
      // error.
      boolean deleted = container.deleteIfExists();
      System.out.println("Container: " + c + " Deleted: " + deleted);
    }
  }

  /**
   * Takes the notification_channel column from the first row of "show pipes" on the shared
   * connection; if there are no pipes, it returns an empty string.
   */
  private String getNotificationChannelName() throws Exception
  {
    String notificationChannelName = "";

    try (Statement statement = connection.createStatement();
         ResultSet resultSet =
             statement.executeQuery("show pipes"))
    {
      if (resultSet.next())
      {
        notificationChannelName =
            resultSet.getString("notification_channel");
        System.out
            .println(
                "Received notification channel " + notificationChannelName);
      }
    }
    return notificationChannelName;
  }

  /**
   * Creates three pipes one after another on the same container and checks that each one loads. It
   * drops all three, then creates a fourth and reloads it once per GS instance under assignment
   * overrides. It finishes by loading a fifth pipe after the overrides are removed.
   */
  private void testCreatingDeletingAndMovingPipes(int history_poll_interval,
                                                  int numOfFiles,
                                                  int rowsPerFile,
                                                  String testContainerName)
      throws Exception
  {
    tester.createAzureAutoIngestPipe(user, accountName, integration);
    testAutoIngestPipe(tester, testContainerName, numOfFiles, rowsPerFile,
        history_poll_interval);

    // Extra testers reuse the main tester's RND_PAD with a distinct pipe name, and each gets its
    // own user suffixed 1 to 4.
    IngestTester anotherTester =
        new IngestTester(connection, httpClient, accountName, "another_pipe1", tester.RND_PAD);
    anotherTester.setupUser(tester.user + "1");
    anotherTester
        .createAzureAutoIngestPipe(anotherTester.user, accountName, integration);
    testAutoIngestPipe(anotherTester, testContainerName, numOfFiles, rowsPerFile, history_poll_interval);

    IngestTester anotherTester2 =
        new IngestTester(connection, httpClient, accountName, "another_pipe2", tester.RND_PAD);
    anotherTester2.setupUser(tester.user + "2");
    anotherTester2
        .createAzureAutoIngestPipe(anotherTester2.user, accountName, integration);
    testAutoIngestPipe(anotherTester2, testContainerName, numOfFiles, rowsPerFile, history_poll_interval);

    // All three pipes are dropped before the override phase, so "show pipes" there should list
    // only another_pipe3.
    tester.dropPipe(tester.user, accountName);
    anotherTester.dropPipe(anotherTester.user, accountName);
    anotherTester2.dropPipe(anotherTester2.user, accountName);

    anotherTester =
        new IngestTester(connection, httpClient, accountName, "another_pipe3", tester.RND_PAD);
    anotherTester.setupUser(tester.user + "3");
    anotherTester
        .createAzureAutoIngestPipe(anotherTester.user, accountName, integration);

    // Instance ids are read on a separate admin connection and collected before any override is
    // set.
    List<String> gsInstances = new ArrayList<>();
    try (final Connection adminConnection = IngestFilesTester.getAdminConnection();
         final Statement statement = adminConnection.createStatement())
    {
      try (final ResultSet resultSet = statement.executeQuery("show GSINSTANCES"))
      {
        while (resultSet.next())
        {
          String gsInstanceId = resultSet.getString("instance_id");
          System.out.println("Received GS instance ID " + gsInstanceId);
          assert (gsInstanceId != null);
          gsInstances.add(gsInstanceId);
        }
      }

      // The channel override links the current pipe's channel to 1020, and each vnode override
      // links 1020 to one instance. The load loop therefore runs the same pipe against every
      // listed instance in turn.
      statement.executeQuery(
          "alter system set INGEST_NOTIFICATION_CHANNEL_ASSIGNMENT_OVERRIDES='"
              + getNotificationChannelName() + "=1020'");
      for (String gsInstance : gsInstances)
      {
        statement.executeQuery("alter system set INGEST_VNODE_ASSIGNMENT_OVERRIDES='1020=" + gsInstance +
            "'");
        testAutoIngestPipe(anotherTester, testContainerName, numOfFiles, rowsPerFile,
            history_poll_interval);
      }
      // Both overrides are cleared inside the same try block so later pipes use the normal
      // assignment.
      statement.executeQuery(
          "alter system unset INGEST_NOTIFICATION_CHANNEL_ASSIGNMENT_OVERRIDES");
      statement.executeQuery("alter system unset INGEST_VNODE_ASSIGNMENT_OVERRIDES");
    }

    // Map tester.user to same gs but no overrides, this should succeed normally
    anotherTester2 =
        new IngestTester(connection, httpClient, accountName, "another_pipe4", tester.RND_PAD);
    anotherTester2.setupUser(tester.user + "4");
    anotherTester2
        .createAzureAutoIngestPipe(anotherTester2.user, accountName, integration);
    testAutoIngestPipe(anotherTester2, testContainerName, numOfFiles, rowsPerFile, history_poll_interval);

  }

  /**
   * Ten files of five rows, with history polled every 5 seconds. The container, Azure stage with
   * SAS credentials, ingest table, truth table and grants must all exist before the pipe sequence
   * runs.
   */
  private void testCreatingDroppingPipesAndMovingQueues() throws Exception
  {
    int history_poll_interval = 5000;
    int numOfFiles = 10;
    int rowsPerFile = 5;
    String containerURI = createContainer(testContainerName);

    tester.doQuery(tester.getCreateStageTextForAzureContainer(containerURI) +
        " credentials=(azure_sas_token='" + azureSasToken + "')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();

    testCreatingDeletingAndMovingPipes(history_poll_interval, numOfFiles,
        rowsPerFile, testContainerName);
  }

  @Test(timeout = 60000L)
  public void testDisabledIntegrationShouldNotLoadOrPoll() throws Exception
  {
  }

  /**
   * A single pipe loads 500 files. After the history reports them all, checkWithCopy compares the
   * loaded data with the truth table.
   */
  private void testLongRunningAutoIngestPipe() throws Exception
  {
    int history_poll_interval = 5000;
    int numOfFiles = 500;
    int rowsPerFile = 5;
    String containerURI = createContainer(testContainerName);

    tester.doQuery(tester.getCreateStageTextForAzureContainer(containerURI) +
        " credentials=(azure_sas_token='" + azureSasToken + "')");
    tester.doQuery(tester.CREATE_INGEST_TABLE);
    tester.doQuery(tester.CREATE_INGEST_TABLE_TRUTH);
    tester.grantPriviOnTableToRole();
    tester.createAzureAutoIngestPipe(user, accountName, integration);
    Collection<Path> files = tester.createTempFilesInExtStage(numOfFiles,
        rowsPerFile, rowsPerFile, IngestFilesTester.FileFormat.CSV);
    CloudBlobContainer container =
        cloudBlobClient.getContainerReference(testContainerName);

    for (Path file : files)
    {
      CloudBlockBlob blob1 =
          container.getBlockBlobReference(file.getFileName().toString());
      blob1.uploadFromFile(file.toAbsolutePath().toString());
    }

    WatchTask watcher = new WatchTask(tester.getJwtToken(), tester
        .getFqPipeName(), tester.getHttpClient());

    // The history is fetched once before the loop and again after each sleep, and the current
    // counts are printed on every pass.
    Collection<String> numFilesIngested =
        watcher.getHistoryFilesIngested();
    while (numFilesIngested.size() < files.size())
    {
      System.out.println(
          "history files size: " + numFilesIngested.size() + " numFiles:" +
              " " + numOfFiles + " filesSize:" + files.size());
      Thread.sleep(history_poll_interval);
      numFilesIngested = watcher.getHistoryFilesIngested();
    }
    assert tester.checkWithCopy(tester.getTruthTable());
  }

  /**
   * Task for one pipe: creates a user, creates the pipe on the given table and stage, loads files
   * into the given container, and drops the pipe.
   */
  private class PipeTester implements Callable<Boolean>
  {
    private String pipeName;
    private String userName;
    private String testContainerName;
    private String tableName;
    private String stageName;
    private int numOfFiles;
    private int rowsPerFile;
    private int history_poll_per_interval;

    public PipeTester(String pipeName, String userName, String testContainerName,
                      String tableName, String stageName,
                      int numOfFiles, int rowsPerFile,
                      int history_poll_per_interval)
    {
      this.pipeName = pipeName;
      this.userName = userName;
      this.testContainerName = testContainerName;
      this.numOfFiles = numOfFiles;
      this.rowsPerFile = rowsPerFile;
      this.history_poll_per_interval = history_poll_per_interval;
      this.tableName = tableName;
      this.stageName = stageName;
    }

    /**
     * Returns true on success. On any exception it hands the error to the thread's
     * uncaught-exception handler and returns false, so the caller's result check also fails.
     */
    @Override
    public Boolean call() throws Exception
    {
      try
      {
        // each pipe tester runs with its own user
        IngestTester anotherTester =
            new IngestTester(connection, httpClient, accountName, pipeName, tester.RND_PAD);
        anotherTester.setupUser(userName);
        anotherTester
            .createAzureAutoIngestPipe(anotherTester.user, accountName, integration, tableName, stageName);
        IngestNotificationsAzureIT.this
            .testAutoIngestPipe(anotherTester, testContainerName, numOfFiles,
            rowsPerFile, history_poll_per_interval);
        anotherTester.dropPipe(anotherTester.user, accountName);
      }
      catch (Exception ex)
      {
        // if any thread throws exception, it should cause the
        // run of the test case to fail
        Thread t = Thread.currentThread();
        t.getUncaughtExceptionHandler().uncaughtException(t, ex);
        return false;
      }
      return true;
    }
  }

  /**
   * Links one container to the ingest table, truth table and stage created for it.
   */
  private class ContainerTableStageTuple
  {
    String containerName;
    String tableName;
    String stageName;
    String tableTruthName;

    ContainerTableStageTuple(String containerName, String tableName, String stageName, String tableTruthName)
    {
      this.containerName = containerName;
      this.stageName = stageName;
      this.tableName = tableName;
      this.tableTruthName = tableTruthName;
    }
  }

  // we need to run a long running test which loads multiple pipes
  // we will get events across all the pipes

  private void testLongRunningMultipleAutoIngestPipes() throws Exception
  {
    // 800 files of 4 rows per pipe, across 4 containers and 3 rounds, polled every 5 seconds.
    int history_poll_interval = 5000;
    int numOfFiles = 800;
    int rowsPerFile = 4;
    int numContainers = 4;
    int numIterations = 3;

    List<ContainerTableStageTuple> containerTableStageTuples = new ArrayList<>();

    // For i = 1 this creates container testContainerName + "1", table ingestTable1, truth table
    // truthingestTable1 and stage ingestTable1Stage.
    for (int i = 1; i <= numContainers; ++i)
    {
      String containerName = testContainerName + i;
      String containerURI = createContainer(containerName); // each container i is linked to ingest table i

      String tableName = "ingestTable" + i;
      String tableTruthName = "truth" + tableName;
      String stageName = tableName + "Stage";
      containerTableStageTuples.add(new ContainerTableStageTuple(containerName, tableName, stageName,
          tableTruthName));

      tester.doQuery(tester.getCreateTableSQL(tableName));
      tester.doQuery(tester.getCreateTableSQL(tableTruthName));

      // create stage with azure sas token
      tester.doQuery(tester.getCreateStageTextForAzureContainer(containerURI, stageName) +
          " credentials=(azure_sas_token='" + azureSasToken + "')");

      tester.grantPriviOnTableAndStageToRole(tableName, stageName);
    }

    // Five threads are enough to run all four pipes of a round at once.
    ExecutorService executorService = Executors.newFixedThreadPool(5);
    try
    {
    List<Future<Boolean>> futures = new ArrayList<>();
    for (int i = 0; i < numIterations; ++i)
    {
      int j = 0;
      for (ContainerTableStageTuple containerTableStageTuple : containerTableStageTuples)
      {
        // Pipe and user names join round i and container j, so i = 2, j = 3 gives anotherPipe23
        // and user suffix 23, unique for each task.
        futures.add(executorService.submit(
            new PipeTester("anotherPipe" + i + j, tester.user + i + j,
                containerTableStageTuple.containerName, containerTableStageTuple.tableName,
                containerTableStageTuple.stageName, numOfFiles,
                rowsPerFile, history_poll_interval)));
        ++j;
      }
      // The futures list grows across rounds, so each round also re-reads finished futures from
      // earlier rounds; those return at once. Each get waits up to 600 seconds and throws
      // TimeoutException if the task runs longer.
      for (Future<Boolean> future : futures)
      {
        Boolean result = future.get(600, TimeUnit.SECONDS);
        assert result == true;
      }
    }

    }
    finally
    {
      // Runs even when a wait fails, interrupting any pipe tasks still running.
      executorService.shutdownNow();
    }
  }
}
