/*
 * Drives an end-to-end ingest test against a database service. Static admin helpers change system
 * and account parameters through short-lived admin connections. Each instance owns one JDBC
 * connection, one HTTP client and a local stage directory. fullTest enables the service, builds a
 * tester and calls doTest, which creates a uniquely named database, schema, role, key-pair user,
 * tables, stage and pipe. runTest then pushes generated files over HTTP from pusher threads while
 * a watcher polls the insert report until every pushed name is seen, and checkWithCopy loads the
 * same files into a truth table to compare hashes. The static currentTester and currentTableId are
 * set during a run and read by the static hooks, so those hooks only act once fullTest or doTest
 * has set them.
 */
package net.evrerel.client.ingest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.evrerel.client.ingest.avro.Row;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.Assert;

public class IngestFilesTester {
  /**
   * Random suffix appended to the user, schema, database and role names so concurrent or repeated
   * runs do not collide; the sharing constructor takes it from the caller so several testers land
   * in the same database.
   */
  public final String RND_PAD;

  protected final String SCHEMA;
  protected final String USER;
  protected final String DATABASE;

  public String getSCHEMA() {
    return SCHEMA;
  }

  public String getDATABASE() {
    return DATABASE;
  }

  protected final String WAREHOUSE = "ingest_regress_test_wh";

  public final String INGEST_TBL;
  public final String INGEST_TBL_FOR_STREAM;

  protected final String PIPE_NAME = "ingest_pipe";

  public final String INGEST_STREAM = "ingest_stream";
  /**
   * Name of the pipe that the DDL helpers, dropPipe, testBilling and the quoted getter use. The
   * first two constructors set it to PIPE_NAME; the sharing constructors take it from the caller.
   */
  protected final String configurablePipeName;

  public String getQuotedConfigurablePipeName() {
    return quote(configurablePipeName);
  }

  public String getConfigurablePipeName() {
    return configurablePipeName;
  }

  public final String STAGE_NAME = "ingest_stage";

  /**
   * Built as DATABASE.SCHEMA."name" with only the last part double-quoted, for example
   * TESTDB42.TESTSCHEMA42."ingest_pipe"; fqPipeName is embedded in the REST paths and in the pipe
   * status query.
   */
  protected final String fqTableName;
  protected final String fqPipeName;

  protected final Connection connection;
  protected final CloseableHttpClient httpClient;

  /**
   * Local directory that the stage URL points at. Every generated data file is created directly
   * inside it, so the bare file name sent in a push request locates the file within the stage.
   */
  protected Path tmpIngestStage;

  protected final ObjectMapper objectMapper;

  /**
   * Runs the pusher tasks and the watcher task of runTest; a cached pool starts a thread per
   * submitted task, so push_threads pushers and the watcher all run at once.
   */
  private final ExecutorService executorService = Executors.newCachedThreadPool();

  /**
   * Content type for push bodies, the JSON media type with its UTF-8 charset parameter.
   */
  private static final String JSON_UTF8_CT = MediaType.JSON_UTF_8.toString();

  /**
   * Dictionary id of the ingest table from the last doTest, or -1 before one ran; the vnode
   * override helpers refuse to act while it is negative.
   */
  private static volatile long currentTableId = -1;

  /**
   * Prefix for the per-run role; combined with RND_PAD in the constructors to form INSERT_ROLE.
   */
  private final String INSERT_ROLE_PREFIX = "API_INSERT_";
  protected final String INSERT_ROLE;

  public static long getCurrentTableId() {
    return currentTableId;
  }

  public static void setCurrentTableId(long currentTableId) {
    IngestFilesTester.currentTableId = currentTableId;
  }

  /**
   * Static hook into the tester that fullTest stored; throws NullPointerException when called
   * before fullTest has set currentTester.
   */
  static void createOrReplaceTable(FileFormat fileFormat) throws IOException, SQLException {
    Objects.requireNonNull(currentTester).createOrReplaceTableInternal(fileFormat);
  }

  /**
   * Static hook granting (true) or revoking (false) stage USAGE for the current tester's insert
   * role; needs currentTester set, like createOrReplaceTable.
   */
  static void changeStagePermissions(boolean grant) throws IOException, SQLException {
    Objects.requireNonNull(currentTester).doChangeStagePermissions(grant);
  }

  private void doChangeStagePermissions(boolean grant) throws SQLException {
    if (grant) {
      String query = "grant USAGE on STAGE " + quote(STAGE_NAME) + " to ROLE " + INSERT_ROLE;
      doQuery(query);
    } else {
      String query = "revoke USAGE on STAGE " + quote(STAGE_NAME) + " from ROLE " + INSERT_ROLE;
      doQuery(query);
    }
  }

  /**
   * CSV gets the four-column table and every other format the single variant column. The database
   * and schema are selected before the DDL so the unqualified table name resolves inside this
   * run's namespace, and the table grants are issued again afterwards.
   */
  private void createOrReplaceTableInternal(FileFormat fileFormat) throws SQLException {
    String sql;
    if (fileFormat == FileFormat.CSV) {
      sql = createCsvTableSql();
    } else {
      sql = createJsonTableSql();
    }
    say("will use database");
    doQuery("use database " + DATABASE);
    say("will use schema");
    doQuery("use schema " + SCHEMA);
    say("will issue sql");
    doQuery(sql);

    doTableGrants();
  }

  /**
   * Kind of generated file; getFormatName gives the lowercase form name, and createTempFiles and
   * setupTables branch on the constant.
   */
  public enum FileFormat {
    CSV("csv"),
    JSON("json"),
    AVRO("avro"),
    XML("xml");

    private final String formatNameString;

    FileFormat(String formatString) {
      formatNameString = formatString;
    }

    public String getFormatName() {
      return formatNameString;
    }
  }

  /**
   * Uses the table prefix "ing"; the static admin helpers build throwaway testers through this
   * constructor only to reach doQuery.
   */
  protected IngestFilesTester(Connection connection, CloseableHttpClient httpClient) {
    this(connection, httpClient, "ing");
  }

  /**
   * Ensures the shared parent directory exists, then creates a fresh uniquely named subdirectory
   * under it whose prefix is the current RND_PAD followed by an underscore. I/O failures become
   * IllegalStateException, so constructors never declare IOException.
   */
  protected Path createTempStageDir() {

    Path top_base = Paths.get("/tmp/ingest_stage");
    Path base = top_base;
    try {
      base = Files.createDirectories(base);
      base = Files.createTempDirectory(base, RND_PAD + "_");
      return base;
    } catch (IOException ex) {
      throw new IllegalStateException("create temp dir failed", ex);
    }
  }

  /**
   * Fresh namespace per instance: all run-specific names derive from a newly drawn RND_PAD.
   */
  protected IngestFilesTester(Connection connection, CloseableHttpClient httpClient, String tablePrefix) {
    // Concatenation of a non-negative-looking random long and the current millis as decimal text;
    // RND_PAD is assigned before createTempStageDir runs because that method uses it as the
    // directory prefix.
    RND_PAD = Math.abs(ThreadLocalRandom.current().nextLong()) + "" + System.currentTimeMillis();

    tmpIngestStage = createTempStageDir();
    USER = "user" + RND_PAD;
    SCHEMA = "testschema".toUpperCase() + RND_PAD;
    DATABASE = "testdb".toUpperCase() + RND_PAD;
    INSERT_ROLE = INSERT_ROLE_PREFIX + RND_PAD;

    this.connection = connection;
    this.httpClient = httpClient;
    this.objectMapper = new ObjectMapper();

    configurablePipeName = PIPE_NAME;

    INGEST_TBL = tablePrefix;
    INGEST_TBL_FOR_STREAM = tablePrefix + "_FOR_STREAM";

    // Table and pipe names are double-quoted so their case is kept, while the database and schema
    // parts stay unquoted.
    fqTableName = DATABASE + "." + SCHEMA + "." + quote(INGEST_TBL);
    fqPipeName = DATABASE + "." + SCHEMA + "." + quote(PIPE_NAME);
  }

  /*
   * Uses same DB/SCHEMA for different tables
   */
  protected IngestFilesTester(
      Connection connection,
      CloseableHttpClient httpClient,
      String tablePrefix,
      String configurablePipeName,
      String RND_PAD) {
    // Shares the caller's RND_PAD, so DATABASE, USER and INSERT_ROLE match those of an earlier
    // tester, and derives the schema name the same way the fresh-namespace constructor does.
    this(connection, httpClient, "testschema".toUpperCase() + RND_PAD, tablePrefix, configurablePipeName, RND_PAD);
  }

  /**
   * Full sharing constructor: database, user and role derive from the given RND_PAD while the
   * schema, table prefix and pipe name come from the caller.
   */
  protected IngestFilesTester(Connection connection, CloseableHttpClient httpClient, String schema, String tablePrefix,
      String configurablePipeName, String RND_PAD) {

    tmpIngestStage = createTempStageDir();
    this.RND_PAD = RND_PAD;
    USER = "user" + RND_PAD;
    DATABASE = "testdb".toUpperCase() + RND_PAD;
    INSERT_ROLE = INSERT_ROLE_PREFIX + RND_PAD;

    SCHEMA = schema;
    this.configurablePipeName = configurablePipeName;

    this.connection = connection;
    this.httpClient = httpClient;
    this.objectMapper = new ObjectMapper();

    INGEST_TBL = tablePrefix;
    INGEST_TBL_FOR_STREAM = tablePrefix + "_FOR_STREAM";

    fqTableName = DATABASE + "." + SCHEMA + "." + quote(INGEST_TBL);
    // Unlike the fresh-namespace constructor, the pipe part here uses configurablePipeName, so
    // REST endpoints and pipe status target the caller's pipe.
    fqPipeName = DATABASE + "." + SCHEMA + "." + quote(configurablePipeName);
  }

  /**
   * New default client per call; callers close it through try-with-resources.
   */
  static public CloseableHttpClient createHttpClient() {
    return HttpClientBuilder.create().build();
  }

  /**
   * Standalone run with fixed settings: 480 batches of one file with two or more rows each, pushed
   * by two threads with about 250 ms between batches, history polled every 3 seconds, encryption
   * enabled.
   */
  static public void main(String[] args) throws Exception {
    final int inter_batch_delay = 250;
    final int history_poll_interval = 3000;
    final int batch_size = 1;
    final int min_rows_per_file = 2;
    final int max_rows_per_file = 5;
    final int push_threads = 2;
    final int batch_count = 480;
    fullTest(inter_batch_delay, history_poll_interval, batch_size, min_rows_per_file, max_rows_per_file, push_threads,
        batch_count, true);
    say("System.exit(0)");
    // Exit status is 0 whatever fullTest returned.
    System.exit(0);
  }

  /**
   * Tester of the run in progress, published by fullTest for the static hooks; volatile so other
   * threads see the assignment.
   */
  static volatile IngestFilesTester currentTester;

  static boolean fullTest(
      final int inter_batch_delay,
      final int history_poll_interval,
      final int batch_size,
      final int min_rows_per_file,
      final int max_rows_per_file,
      final int push_threads,
      final int batch_count,
      final boolean encrypt_fdn_files) throws Exception {
    // Convenience form without a forced vnode and with table prefix "ing_t".
    return fullTest(inter_batch_delay, history_poll_interval, batch_size, min_rows_per_file, max_rows_per_file, push_threads,
        batch_count, encrypt_fdn_files, null, "ing_t");
  }

  /**
   * Admin-side setup (service instances, account feature, key-pair auth) runs before the account
   * connection is opened; the connection and HTTP client are closed after doTest returns or
   * throws.
   */
  static boolean fullTest(
      final int inter_batch_delay,
      final int history_poll_interval,
      final int batch_size,
      final int min_rows_per_file,
      final int max_rows_per_file,
      final int push_threads,
      final int batch_count,
      final boolean encrypt_fdn_files,
      final Integer forced_vnode,
      final String tablePrefix) throws Exception {
    boolean success = false;

    // Account name used both for the account-level setting and as the token issuer prefix.
    final String accountStr = TestConnectionUtil.getAccount();

    enableIngestService();
    enableIngestForAccount(true, accountStr);
    enableKeyPairAuthn();
    try (final Connection connection = getConnection(accountStr);
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient, tablePrefix);
      // Published before doTest so the static hooks can reach this tester while the test runs.
      currentTester = test;
      success = test.doTest(FileFormat.CSV, accountStr, inter_batch_delay, history_poll_interval, batch_size,
          min_rows_per_file, max_rows_per_file, push_threads, batch_count, encrypt_fdn_files, forced_vnode);
    }
    say("test complete");
    return success;
  }

  /**
   * Holds an RSA key pair and a JWT token signed with its private key.
   */
  protected static final class SecurityState implements AutoCloseable {
    /**
     * Key pair whose public half is registered on the user and whose private half signs the token.
     */
    private final KeyPair pair;
    /**
     * Used only to convert the public key into its X.509 encoding.
     */
    private final KeyFactory keyFactory;
    private final String jwtToken;

    private static final String ALGORITHM = "RSA";

    /**
     * Render security state components like keys and tokens
     *
     * @param account : account used in the token issuer
     * @param user    : user used in the token issuer
     * @param pair    : key pair used to sign the token
     * @throws NoSuchAlgorithmException
     */
    SecurityState(String account, String user, KeyPair pair) throws NoSuchAlgorithmException {
      // A null pair fails here with NullPointerException before anything else is built.
      this.pair = Preconditions.checkNotNull(pair);

      keyFactory = KeyFactory.getInstance(ALGORITHM);

      // The token is generated once at construction and carries a one-hour expiry from that
      // moment; getJwtToken always returns this same string.
      this.jwtToken = generateJwtToken(account, user, pair);
    }

    /**
     * Render the Security State with a freshly generated 2048-bit RSA key pair
     *
     * @param account : account used in the token issuer
     * @param user    : user used in the token issuer
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static SecurityState create(String account, String user) throws NoSuchAlgorithmException, NoSuchProviderException {
      // Key size 2048 with a SHA1PRNG source from the SUN provider; NoSuchProviderException
      // surfaces if that provider is absent.
      final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
      final SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
      keyGen.initialize(2048, random);
      final KeyPair pair = keyGen.generateKeyPair();

      return new SecurityState(account, user, pair);
    }

    @Override
    public void close() throws RuntimeException {

    }

    /**
     * Returns the key's X.509 SubjectPublicKeyInfo bytes as standard Base64 without line breaks;
     * doTest stores this string as the user's RSA_PUBLIC_KEY.
     */
    public String getPublicKeyString() throws InvalidKeySpecException {
      PublicKey pk = pair.getPublic();
      X509EncodedKeySpec spec = this.keyFactory.getKeySpec(pk, X509EncodedKeySpec.class);
      return Base64.encodeBase64String(spec.getEncoded());
    }

    public String getJwtToken() {
      return jwtToken;
    }

    /**
     * Builds an RS256-signed compact JWT with issuer, issue time and expiry claims only.
     */
    public static String generateJwtToken(String account, String user, KeyPair pair) {

      final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
      // Issuer is ACCOUNT.USER in upper case, for example account "acme" and user "user7" give
      // "ACME.USER7".
      final String issuer = (account + "." + user).toUpperCase();
      final Date iat = new Date(System.currentTimeMillis());
      // 60 * 60 * 1000 = 3,600,000 ms, one hour after iat.
      final Date exp = new Date(iat.getTime() + 60 * 60 * 1000); // 1h expiration

      final JWTClaimsSet claimsSet = builder.issuer(issuer).issueTime(iat).expirationTime(exp).build();

      final JWSSigner signer = new RSASSASigner(pair.getPrivate());
      final SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claimsSet);
      try {
        // Signing errors become an unchecked RuntimeException so callers need not handle
        // JOSEException.
        signedJWT.sign(signer);
      } catch (JOSEException ex) {
        throw new RuntimeException("failed to generate JWT token", ex);
      }

      return signedJWT.serialize();
    }
  }

  public static void enableIngestServiceOld() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      test.doQuery("ALTER system SET INGEST_ACTIVE_CLUSTER=\"default\"");
    }
  }

  /**
   * Marks every instance listed by "show gsinstances" as an active ingest instance, then sets the
   * desired executor latency.
   */
  public static void enableIngestService() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      Set<Long> gs_ids = getGsIds(test);
      // Ids are comma-joined and wrapped in double quotes, for example ids 3 and 7 give "3,7"; set
      // iteration order decides the order of ids.
      String ids = quote(Joiner.on(',').join(gs_ids));
      test.doQuery("alter system set INGEST_ACTIVE_INSTANCES_OVERRIDE=" + ids);
      // set desired ingest latency to 20 sec
      test.doQuery("alter system set INGEST_EXECUTOR_DESIRED_LATENCY_SECONDS=20.0");
    }
  }

  /**
   * enable the auto ingest feature and make stages visible in the session.
   * @throws SQLException
   * @throws IOException
   */
  public static void enableAutoIngest() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);
      // The first statement changes a system parameter; the second changes only this admin
      // session, which is closed when the try block ends.
      test.doQuery("alter system set enable_auto_ingest_feature=true");
      test.doQuery("alter session set SHOW_STAGES_VISIBLE_LEVEL=2");
    }
  }

  /**
   * set arbitrary system param by name to value; a null value unsets it.
   * @param name
   * @param value
   * @throws SQLException
   * @throws IOException
   */
  public static void setSystemParam(String name, Object value) throws SQLException, IOException {
    // Opens and closes its own admin connection per call.
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);
      if (value != null) {
        // Numbers and booleans are inserted verbatim and anything else is double-quoted, so 20.0
        // gives "=20.0" and a string x gives "=\"x\"".
        String val_str = (value instanceof Number || value instanceof Boolean)? value.toString() : quote(value.toString());
        test.doQuery("alter system set " + name + "=" + val_str);
      } else {
        test.doQuery("alter system unset " + name);
      }
    }
  }

  /**
   * Same override as enableIngestService but limited to a random non-empty subset of the instance
   * ids.
   */
  public static void enableIngestServiceOnRandomNodes() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);
      Set<Long> gs_ids = getGsIds(test);
      Set<Long> random_set = new HashSet<>();
      while (random_set.isEmpty()) {
        random_set = chooseRandomSubset(gs_ids);
      }
      String ids = quote(Joiner.on(',').join(random_set));
      test.doQuery("alter system set INGEST_ACTIVE_INSTANCES_OVERRIDE=" + ids);
    }
  }

  /**
   * Returns false and changes nothing until doTest has recorded a table id; otherwise maps the
   * vnode to a randomly chosen instance and the table to that vnode.
   */
  public static boolean randomlyAssignVnode(final int vnode) throws SQLException, IOException {
    if (currentTableId < 0) {
      say("currentTableId not set, skipping randomlyAssignVnode");
      return false;
    }

    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      // randomly assign vnode to GS
      final Set<Long> gs_ids = getGsIds(test);
      final ImmutableList<Long> ids = ImmutableList.copyOf(gs_ids);
      // Uniform index over the instance ids; nextInt throws IllegalArgumentException if the query
      // returned no ids.
      final int idx = ThreadLocalRandom.current().nextInt(ids.size());
      final Long gs_id = ids.get(idx);

      // force table ID to custom vnode
      final String tbl_id_str = Long.toString(currentTableId);
      // Each override is a single 'key=value' pair, for example vnode 5, instance 12 and table 900
      // give '5=12' and then '900=5'.
      test.doQuery("alter system set INGEST_VNODE_ASSIGNMENT_OVERRIDES='" + vnode + "=" + gs_id + "'");
      test.doQuery("alter system set INGEST_TABLE_ASSIGNMENT_OVERRIDES='" + tbl_id_str + "=" + vnode + "'");
    }
    return true;
  }

  /**
   * Reads currentTableId once into a local so the check and the statement use the same value even
   * if another thread changes it.
   */
  public static boolean fixTableToVnode(final int vn) throws SQLException, IOException {
    final long table_id = currentTableId;
    if (table_id < 0) {
      say("currentTableId not set, skipping fixTableToVnode");
      return false;
    }

    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      final String tbl_id_str = Long.toString(table_id);
      test.doQuery("alter system set INGEST_TABLE_ASSIGNMENT_OVERRIDES='" + tbl_id_str + "=" + vn + "'");
    }

    // wait a bit after forcing the vnodes before pushing new files
    try {
      // Five-second pause after the override before the caller pushes more files; an interrupt is
      // rethrown as IllegalStateException.
      Thread.sleep(5000);
    } catch (InterruptedException ex) {
      throw new IllegalStateException(ex);
    }

    return true;
  }

  /**
   * Picks a random non-empty subset of items, each item kept with probability 1/2.
   *
   * @param items
   * @param <E>
   * @return
   */
  private static <E> Set<E> chooseRandomSubset(Set<E> items) {
    // Rejection sampling: each attempt keeps every item on a fair coin flip and retries until the
    // result is non-empty. With n items an attempt is empty with probability 1/2^n, so two items
    // need on average 4/3 attempts; an empty input set can never yield a non-empty result and the
    // loop keeps going.
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    while (true) {
      Set<E> result = new HashSet<>(items.size());
      for (E item : items) {
        if (rnd.nextBoolean()) {
          result.add(item);
        }
      }
      if (!result.isEmpty()) {
        return result;
      }
    }
  }

  /**
   * Returns the instance_id column of "show GSINSTANCES" as strings, in result order, printing
   * each one.
   */
  static List<String> getGsInstances(Connection adminConnection) throws SQLException {
    List<String> gsInstances = new ArrayList<>();
    try (final Statement statement = adminConnection.createStatement();
        ResultSet resultSet = statement.executeQuery("show GSINSTANCES")) {
      while (resultSet.next()) {
        String gsInstanceId = resultSet.getString("instance_id");
        System.out.println("Received GS instance ID " + gsInstanceId);
        // Checked only when assertions are enabled; otherwise a null id is added to the list.
        assert gsInstanceId != null;
        gsInstances.add(gsInstanceId);
      }
    }
    return gsInstances;
  }

  /**
   * Resets the instance override and the latency, scan and rate-limiter parameters, then asks each
   * listed instance to reload its rate limits.
   */
  public static void disableIngestService() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      test.doQuery("alter system set INGEST_ACTIVE_INSTANCES_OVERRIDE=\"\"");
      test.doQuery("alter system unset INGEST_EXECUTOR_DESIRED_LATENCY_SECONDS");
      test.doQuery("alter system unset ingest_load_history_scan_max_entries_per_scan");

      // reset all rate limiters
      test.doQuery("alter system unset INGEST_PUSH_FILES_RATE_LIMITER_TOKEN_BUCKET_CAPACITY");
      test.doQuery("alter system unset INGEST_PUSH_FILES_RATE_LIMITER_TIME_TO_REFILL_PER_TOKEN");

      List<String> gsInstances = getGsInstances(connection);
      for (final String gsInstance : gsInstances) {
        try {
          // Redirecting the admin session to one instance at a time makes the following call run
          // on that instance; a failure on one instance is logged and the loop continues with the
          // next.
          test.doQuery("alter session set redirect_target='" + gsInstance + "'");
          test.doQuery("select SYSTEM$INGEST_UPDATE_ACCOUNT_RATE_LIMITS('all')");
        } catch (SQLException ex) {
          say("ex: " + ex.getMessage());
        }
      }
    }
  }

  /**
   * Reads the first column of "show gsinstances" as longs; duplicates collapse because the result
   * is a set.
   */
  private static Set<Long> getGsIds(IngestFilesTester tester) throws SQLException {
    final String sql = "show gsinstances";
    return getLongsFromQuery(tester, sql);
  }

  /**
   * Looks up the dictionary id of the named table; checkState throws IllegalStateException unless
   * the query yields exactly one distinct value.
   */
  private static long getTableId(IngestFilesTester tester, String table) throws SQLException {
    final String sql = "select SYSTEM$DICT_ID_ONLY_ID('TABLE', " + sq(table) + ")";
    final Set<Long> longs = getLongsFromQuery(tester, sql);
    Preconditions.checkState(longs.size() == 1);
    return longs.iterator().next();
  }

  /**
   * Collects column 1 of every row as a long into a set, so row order and duplicates are lost; a
   * SQL NULL is read by getLong as 0.
   */
  private static Set<Long> getLongsFromQuery(IngestFilesTester tester, String sql) throws SQLException {
    Set<Long> gs_ids = new HashSet<>();
    try (Statement statement = tester.connection.createStatement();
        ResultSet resultSet = statement.executeQuery(sql) ) {
      while (resultSet.next()) {
        long gs_id = resultSet.getLong(1);
        gs_ids.add(gs_id);
      }
    }
    return gs_ids;
  }

  /**
   * System-wide switch that lets users authenticate with the registered public key.
   */
  public static void enableKeyPairAuthn() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      test.doQuery("ALTER system SET ENABLE_KEY_PAIR_AUTH=true");

    }
  }

  /**
   * Account-level setting; doTest turns it on before pushing and off again in its finally block.
   */
  protected static void enableEncryption(boolean enabled, String accountName) throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      test.doQuery("alter account " + accountName + " set encrypt_data = " + enabled);
    }
  }

  /**
   * Account-level ingest feature flag, turned on by fullTest before the run.
   */
  public static void enableIngestForAccount(boolean enabled, String accountName) throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      test.doQuery("alter account " + accountName + " set ENABLE_INGEST_FEATURE = " + enabled);
    }
  }

  public static void disableIngestServiceOld() throws SQLException, IOException {
    try (final Connection connection = getAdminConnection();
        final CloseableHttpClient httpClient = createHttpClient()) {
      final IngestFilesTester test = new IngestFilesTester(connection, httpClient);

      test.doQuery("ALTER system SET INGEST_ACTIVE_CLUSTER=default");
    }
  }

  /**
   * Setup order matters: the namespace, role and user must exist before the public key is
   * registered, and tables and grants must exist before the pipe is created over a connection as
   * that user. The finally block drops the whole database, resets the ingest service and turns
   * encryption back off even when pushing or checking fails.
   */
  private boolean doTest(FileFormat fileFormat, String account, final int inter_batch_delay,
      final int history_poll_interval, final int batch_size, final int min_rows_per_file, final int max_rows_per_file,
      final int push_threads, final int batch_count, final boolean encrypt_fdn_files, final Integer forced_vnode)
      throws Exception {
    doQuery("create database " + DATABASE);
    doQuery("use database " + DATABASE);
    doQuery("create schema " + SCHEMA);
    doQuery("use schema " + SCHEMA);

    // Remaining setup statements run as accountadmin in this session.
    doQuery("use role accountadmin");

    doQuery("create or replace role " + INSERT_ROLE);

    // create the user with the insert role as default role
    doQuery("create user " + USER + " default_role = " + INSERT_ROLE + " password=\"" + TestConnectionUtil.getPassword() + "\"");
    doQuery("grant role " + INSERT_ROLE + " to user " + USER);

    // generate an RSA key pair and a JWT token for the user
    say("begin setup security");
    final SecurityState securityState = SecurityState.create(account, USER);
    say("end setup security");

    final String pk = securityState.getPublicKeyString();
    assert pk != null;
    assert !pk.isEmpty();

    // Registers the Base64 public key so tokens signed by securityState's private key are accepted
    // for this user.
    doQuery("alter user " + USER + " set RSA_PUBLIC_KEY='" + pk + "'");

    // Truth table name is the table prefix plus _TRUTH, double-quoted, for example "ing_t_TRUTH".
    final String truthTable = quote(INGEST_TBL + "_TRUTH");
    setupTables(fileFormat, truthTable);

    // The table id is looked up only when the prefix is already upper case; fullTest's default
    // prefix "ing_t" is not, so currentTableId keeps its previous value in that case.
    if (INGEST_TBL.equals(INGEST_TBL.toUpperCase())) {
      final long tableId = getTableId(this, INGEST_TBL);
      say("tableId is " + tableId);
      setCurrentTableId(tableId);
    } else {
      say("not finding tableId due to lowercase in " + INGEST_TBL);
    }

    // Pinning to a vnode needs the table id just recorded; fixTableToVnode returns false without
    // acting when none is set.
    if (forced_vnode != null) {
      fixTableToVnode(forced_vnode);
    }

    doTableGrants();
    // The insert role needs stage USAGE to read the files named in push requests.
    doChangeStagePermissions(true);

    // randomly choose to either use a grant on DB/SCHEMA or GRANT ACCOUNTADMIN
    boolean use_grants = ThreadLocalRandom.current().nextBoolean();

    // On the false branch the role receives ACCOUNTADMIN instead of explicit database and schema
    // grants.
    if (use_grants) {
      grantForDbAndSchema();
    } else {
      doQuery("grant ROLE ACCOUNTADMIN to ROLE " + INSERT_ROLE);
    }

    // Runs as the new user, so it relies on the grants above.
    createPipe(USER, account);
    if (encrypt_fdn_files) {
      enableEncryption(true, account);
    }
    try {
      runTest(fileFormat, inter_batch_delay, batch_count, batch_size, min_rows_per_file, max_rows_per_file,
          securityState.getJwtToken(), push_threads, history_poll_interval);
      // The truth check needs the explicit database and schema grants, so they are added now if
      // the ACCOUNTADMIN branch was taken earlier.
      if (!use_grants) {
        grantForDbAndSchema();
      }

      return checkWithCopy(truthTable);
    } finally {
      doQuery("drop database " + DATABASE);
      disableIngestService();
      if (encrypt_fdn_files) {
        enableEncryption(false, account);
      }
    }
  }

  /**
   * Grants ALL on the run's database and schema to the insert role.
   */
  private void grantForDbAndSchema() throws SQLException {
    doQuery("grant ALL on DATABASE " + DATABASE + " to ROLE " + INSERT_ROLE);
    doQuery("grant ALL on SCHEMA " + SCHEMA + " to ROLE " + INSERT_ROLE);
  }

  /**
   * INSERT and SELECT on the ingest table only; the truth table gets no grants here.
   */
  private void doTableGrants() throws SQLException {
    doQuery("grant INSERT on " + quote(INGEST_TBL) + " to ROLE " + INSERT_ROLE);
    doQuery("grant SELECT on " + quote(INGEST_TBL) + " to ROLE " + INSERT_ROLE);
  }

  /**
   * Create a pipe with autoIngest==true with no snsTopicName specified.
   *
   * @param user
   * @param accountName
   * @throws SQLException
   */
  public void createAutoIngestPipe(String user, String accountName) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, null, true, "", "");
  }

  /**
   * The integration name is inserted unquoted as error_integration; no SNS topic is set.
   */
  public void createAutoIngestPipeWithErrorIntegration(String user, String accountName, String errorIntegration) throws SQLException {
    // Passes a null topic, the default stage, empty subspace and prefix, and an unqualified table
    // name.
    createPipeWithOptionalTransform(user, accountName, null, true, null, quote(STAGE_NAME), "", "", false, errorIntegration);
  }

  public void createAutoIngestPipe(String user, String accountName, String stagePathPrefix) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, null, true, stagePathPrefix, "");
  }

  /**
   * Create a pipe with autoIngest==true with specific snsTopicName specified.
   *
   * @param user
   * @param accountName
   * @param topicName
   * @throws SQLException
   */
  public void createAutoIngestPipeForSns(String user, String accountName, String topicName) throws SQLException {
    // Passes the topic into the aws_sns_topic clause, which is only emitted for auto-ingest pipes.
    createPipeWithOptionalTransform(user, accountName, null, true, topicName, quote(STAGE_NAME), "", "");
  }

  public void createPipe(String user, String accountName) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, null, false, "", "");
  }

  public void createPipe(String user, String accountName, String stagePathPrefix) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, null, false, stagePathPrefix, "");
  }

  /**
   * Copy options are appended after the stage reference as name = value pairs.
   */
  public void createPipe(String user, String accountName, HashMap<String, String> copyOptions) throws SQLException {
    createPipeWithOptionalCopyOptions(user, accountName, copyOptions, false, "", quote(STAGE_NAME), "", "", false);
  }

  /**
   * Uses fqTableName in the COPY target instead of the bare quoted table name.
   */
  public void createPipeWithFullyQualifiedTable(String user, String accountName) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, null, false, null, quote(STAGE_NAME), "", "", true, null);
  }

  public void createPipeWithTransform(String user, String accountName, String transformSelect, String subspace)
      throws SQLException {
    // At least one of transformSelect or subspace must be non-empty, otherwise checkState throws
    // IllegalStateException before any connection is opened.
    Preconditions.checkState(!Strings.isNullOrEmpty(transformSelect) || !Strings.isNullOrEmpty(subspace));
    createPipeWithOptionalTransform(user, accountName, transformSelect, false, "", subspace);
  }

  /**
   * Drops configurablePipeName over a connection as the given user, after selecting this run's
   * database and schema.
   */
  public void dropPipe(String user, String accountName) throws SQLException {
    try (final Connection user_conn = TestConnectionUtil.getConnection(user, accountName)) {
      IngestFilesTester user_tester = new IngestFilesTester(user_conn, httpClient);
      user_tester.doQuery("use database " + DATABASE);
      user_tester.doQuery("use schema " + SCHEMA);
      String query = "drop pipe " + quote(configurablePipeName);
      user_tester.doQuery(query);
    }
  }

  /**
   * Switches to accountadmin on the user connection before creating the pipe; the integration name
   * is upper-cased and single-quoted, and the table and stage names are inserted as given.
   */
  public void createAzureAutoIngestPipe(String user, String accountName, String integrationName, String tableName, String stageName) throws SQLException {
    try (final Connection user_conn = TestConnectionUtil.getConnection(user, accountName)) {
      IngestFilesTester user_tester = new IngestFilesTester(user_conn, httpClient);
      user_tester.doQuery("use role accountadmin");
      user_tester.doQuery("use database " + DATABASE);
      user_tester.doQuery("use schema " + SCHEMA);
      String pipe = quote(configurablePipeName);
      pipe += " auto_ingest=true " + "integration='" + integrationName.toUpperCase() +  "'";

      String query = "create pipe " + pipe + " as COPY into " + tableName + " from @" + stageName;
      user_tester.doQuery(query);
    }
  }

  public void createAzureAutoIngestPipe(String user, String accountName, String integrationName) throws SQLException {
    createAzureAutoIngestPipe(user, accountName, integrationName, quote(INGEST_TBL), quote(STAGE_NAME));
  }

  /**
   * Single place that assembles pipe DDL for the transform and plain variants; the other overloads
   * fill defaults and delegate here. It runs over a connection as the given user, so that user
   * needs the privileges granted in doTest.
   */
  private void createPipeWithOptionalTransform(String user, String accountName, String transformSelect,
      boolean autoIngest, String snsTopicName, String stageName, String subspace, String stagePathPrefix,
      boolean fullyQualifyName, String errorIntegration) throws SQLException {
    try (final Connection user_conn = TestConnectionUtil.getConnection(user, accountName)) {
      IngestFilesTester user_tester = new IngestFilesTester(user_conn, httpClient);
      user_tester.doQuery("use database " + DATABASE);
      user_tester.doQuery("use schema " + SCHEMA);
      String pipe = quote(configurablePipeName);
      if (autoIngest) {
        // The SNS topic clause is only added for auto-ingest pipes and only when the topic is
        // non-empty.
        pipe += " auto_ingest=true ";
        if (snsTopicName != null && !snsTopicName.isEmpty()) {
          pipe += " aws_sns_topic='" + snsTopicName + "' ";
        }
      }

      if (errorIntegration != null && !errorIntegration.isEmpty()) {
        pipe += " error_integration=" + errorIntegration;
      }
      // The fully qualified form already holds the database and schema, and the unqualified form
      // relies on the use statements above.
      String tableName = fullyQualifyName? fqTableName : quote(INGEST_TBL);

      final String query;
      // Without a transform the query reads, for example, create pipe "ingest_pipe" as COPY into
      // "ing_t" from @"ingest_stage"; with one, the select is wrapped as from ( <select> from
      // @stage<prefix>).
      if (Strings.isNullOrEmpty(transformSelect)) {
        query = "create pipe " + pipe + " as COPY into " + tableName + subspace + " from @" + stageName
            + stagePathPrefix;
      } else {
        query = "create pipe " + pipe + " as COPY into " + tableName + subspace + " from ( " + transformSelect
            + " from @" + stageName + stagePathPrefix + ")";
      }

      user_tester.doQuery(query);
    }
  }

  /**
   * Reorders its prefix and subspace arguments into the parameter order of the full method, with
   * an unqualified table and no error integration.
   */
  private void createPipeWithOptionalTransform(String user, String accountName, String transformSelect,
      boolean autoIngest, String snsTopicName, String stageName, String stagePathPrefix, String subspace)
      throws SQLException {
    createPipeWithOptionalTransform(user, accountName, transformSelect, autoIngest, snsTopicName, stageName,
        subspace, stagePathPrefix, false, null);
  }

  /**
   * Adds a null SNS topic.
   */
  private void createPipeWithOptionalTransform(String user, String accountName, String transformSelect,
      boolean autoIngest, String stageName, String stagePathPrefix, String subspace) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, transformSelect, autoIngest, null, stageName,
        stagePathPrefix, subspace);
  }

  /**
   * Uses the default stage, double-quoted.
   */
  private void createPipeWithOptionalTransform(String user, String accountName, String transformSelect,
      boolean autoIngest, String stagePathPrefix, String subspace) throws SQLException {
    createPipeWithOptionalTransform(user, accountName, transformSelect, autoIngest, quote(STAGE_NAME),
        stagePathPrefix, subspace);
  }

  /**
   * Builds the same DDL as the plain pipe variant and then appends copy options; there is no
   * transform or error integration here.
   */
  private void createPipeWithOptionalCopyOptions(String user, String accountName,
      HashMap<String, String> copyOptions, boolean autoIngest, String snsTopicName, String stageName,
      String subspace, String stagePathPrefix, boolean fullyQualifyName) throws SQLException {
    try (final Connection user_conn = TestConnectionUtil.getConnection(user, accountName)) {
      IngestFilesTester user_tester = new IngestFilesTester(user_conn, httpClient);
      user_tester.doQuery("use database " + DATABASE);
      user_tester.doQuery("use schema " + SCHEMA);
      String pipe = quote(configurablePipeName);
      if (autoIngest) {
        pipe += " auto_ingest=true ";
        if (snsTopicName != null && !snsTopicName.isEmpty()) {
          pipe += " aws_sns_topic='" + snsTopicName + "' ";
        }
      }

      // A null map is treated as no options.
      if (copyOptions == null) {
        copyOptions = new HashMap<>();
      }

      String tableName = fullyQualifyName? fqTableName : quote(INGEST_TBL);
      final StringBuilder sb = new StringBuilder();
      sb.append("create pipe ");
      sb.append(pipe);
      sb.append(" as COPY into ");
      sb.append(tableName);
      sb.append(subspace);
      sb.append(" from @");
      sb.append(stageName);
      sb.append(stagePathPrefix);
      // Options follow HashMap iteration order and values are inserted verbatim, so string values
      // must already carry their own quotes.
      for (String optionName : copyOptions.keySet()) {
        sb.append(" ");
        sb.append(optionName);
        sb.append(" = ");
        sb.append(copyOptions.get(optionName));
      }
      String query = sb.toString();
      user_tester.doQuery(query);
    }
  }

  /**
   * Pushes files from several threads, occasionally duplicating requests and files within a batch,
   * and watches the ingest history until every pushed file has been seen.
   *
   * @param fileFormat
   * @throws IOException
   * @throws URISyntaxException
   * @throws InterruptedException
   * @throws ExecutionException
   */
  private void runTest(FileFormat fileFormat, final int inter_batch_delay, final int batch_count,
      final int batch_size, final int min_rows_per_file, final int max_rows_per_file, final String jwtToken,
      final int push_threads, final int history_poll_interval) throws IOException, URISyntaxException, InterruptedException, ExecutionException {
    // Both maps use the file name as key and as value, so equality of the maps means the same set
    // of names; pushed is filled by pushers and seen by the watcher.
    final ConcurrentHashMap<String, String> pushed = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, String> seen = new ConcurrentHashMap<>();
    // Starts at batch_count + 1 so exactly batch_count decrements across all threads yield a
    // positive value. For batch_count 2 the counter goes 3 → 2 and 1 (two batches run) → 0 (stop);
    // further decrements only go more negative.
    final AtomicInteger batchesRemaining = new AtomicInteger(batch_count + 1);
    // The watcher keeps polling while this is above zero, so each pusher decrements it in finally
    // even when it fails.
    final AtomicInteger pushersRunning = new AtomicInteger(push_threads);

    // loop generate batch_count*batch_size csv file names. Then push those files.
    final Callable<Integer> pusher = new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int cnt = 0;
        try {
          while (batchesRemaining.decrementAndGet() > 0) {
            final Collection<Path> files = createTempFiles(batch_size, min_rows_per_file, max_rows_per_file, fileFormat);
            // About one batch in ten is posted an extra time first, testing that a repeated
            // request is absorbed; that extra post's result is ignored.
            if (rnd.nextFloat() < 0.1f) {
              say("pushing duplicate request");
              postFiles(files, jwtToken);
            }
            // postFiles already retries internally and throws after its last attempt, so a false
            // result here is turned into a failure as well.
            final Boolean success = postFiles(files, jwtToken);
            if (!success) {
              throw new IllegalStateException("post failed");
            }
            cnt += files.size();
            for (Path file : files) {
              final String f = file.getFileName().toString();
              // Names are recorded only after a successful post, so the watcher never waits for a
              // file the service was not told about.
              pushed.put(f, f);
            }
            // Delay is the base plus up to a tenth of it, for example 250 gives 250 to 275 ms.
            int sl = inter_batch_delay + rnd.nextInt(1 + inter_batch_delay / 10);
            Thread.sleep(sl);
          }
        } finally {
          pushersRunning.decrementAndGet();
        }
        return cnt;
      }
    };

    List<Future<Integer>> pusher_futures = new ArrayList<>();
    for (int i = 0; i < push_threads; i++) {
      Future<Integer> f = executorService.submit(pusher);
      pusher_futures.add(f);
    }

    // Polls the insert report until all pushers have finished and every pushed name has been seen;
    // a pusher that fails stops contributing names, so the watcher can still finish.
    final Callable<Integer> watcher = new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        String nextBeginMark = null;

        while (pushersRunning.get() > 0 || seen.size() < pushed.size()) {

          try {
            // Passing the mark from the previous reply asks only for entries after it; the first
            // call has no mark.
            HistoryResponse historyResponse = getHistory(jwtToken, nextBeginMark);

            // An error reply yields EMPTY, whose mark is null, so the next poll starts again
            // without a mark.
            nextBeginMark = historyResponse.nextBeginMark;

            final Collection<String> files_seen = historyResponse.filesSeen;

            say("saw " + files_seen.size() + " files from history");
            for (String f : files_seen) {
              // Reduces each reported path to its last segment, for example "dir/data1.csv"
              // becomes "data1.csv", to match the bare names stored in pushed.
              URI file_uri = URI.create(f);
              String p = file_uri.getPath();
              if (p.startsWith("/")) {
                p = p.substring(1);
              }
              String[] bits = p.split("/");
              p = bits[bits.length - 1];
              seen.put(p, p);
            }

            // AssertionError from the status check is an Error, not an Exception, so it escapes
            // the catch below and fails the watcher.
            checkPipeStatus();
          } catch (DuplicateFileException e) {
            throw e;
          } catch (Exception ex) {
            say("got error fetching history: " + ex);
          }

          Thread.sleep(history_poll_interval);

          // Live view of names pushed but not yet seen, logged after each poll.
          Sets.SetView<String> missing = Sets.difference(pushed.keySet(), seen.keySet());
          say("## waiting on " + missing.size() + " files: " + missing);
        }
        return 0;
      }
    };
    Future<Integer> watcher_future = executorService.submit(watcher);

    // Waits for every pusher in turn; a failed pusher makes get() throw ExecutionException here,
    // before the watcher is awaited.
    for (Future<Integer> pusher_future : pusher_futures) {
      Integer _cnt = pusher_future.get();
    }
    say("%%%%%% pushers done. file cnt = " + pushed.size());
    Integer ign = watcher_future.get();

    // Fails if any pushed file was never reported or the report named a file that was not pushed.
    if (!seen.equals(pushed)) {
      say("pushed " + pushed);
      say("seen   " + seen);
      throw new IllegalStateException("mismatch");
    }
    say(pushed.size() + " files ingested");
  }

  /**
   * Asks the server for the pipe's status and requires the reply to be one row with one column
   * holding parseable JSON.
   */
  private void checkPipeStatus() throws SQLException {
    final String query = "select SYSTEM$PIPE_STATUS(" + sq(fqPipeName) + ")";
    final String userName = connection.getMetaData().getUserName();
    IngestTester.logQuery(userName, query);

    // expects a single row with a single JSON column
    try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
      final ResultSetMetaData md = resultSet.getMetaData();
      final int col_cnt = md.getColumnCount();
      // Shape checks apply only with assertions enabled; without them a missing row leaves json
      // null and the parse below fails.
      assert col_cnt == 1;
      String json = null;
      if (resultSet.next()) {
        json = resultSet.getString(1);
      }
      assert !resultSet.next();
      assert json != null;

      try {
        JsonNode jsonNode = OBJECT_MAPPER.readTree(json);
        say("got json: " + jsonNode);
      } catch (Exception ex) {
        say("failed to parse json from pipe_status: " + json);
        // Assert.fail throws AssertionError, which escapes the watcher's exception handler.
        Assert.fail("json parsing error for " + json);
      }
    }
  }

  /**
   * Switches the session to the regress warehouse, then copies every staged file into the ingest
   * table directly, bypassing the pipe.
   */
  public void insertSomething() throws SQLException {
    doQuery("use warehouse regress;");
    doQuery("copy into " + quote(INGEST_TBL) + " from @" + quote(STAGE_NAME));
  }

  /**
   * Loads every file in the stage into the truth table with a plain COPY and compares hash_agg(*)
   * over both tables. The select returns one row only when the hashes are equal, and doQuery
   * returns the row count, so cnt is 1 on a match and 0 otherwise.
   */
  public boolean checkWithCopy(String truthTable, String stageName, String sourceTable) throws SQLException {
    doQuery("copy into " + truthTable + " from @" + stageName);

    final int cnt = doQuery("select 1 where (select hash_agg(*) from " + sourceTable + ")=(select hash_agg(*) from "
        + truthTable + ")");
    final boolean success = (cnt == 1);

    if (success) {
      say("*** SUCCESS ***  no diff");
    } else {
      say("!!! FAILURE !!! wrong hash_aggs(*) result");
      // On mismatch both row counts are printed to help locate the difference.
      doQuery("select count(*) from " + truthTable);
      doQuery("select count(*) from " + sourceTable);
    }

    return success;
  }

  /**
   * Default check against the run's stage and ingest table.
   */
  public boolean checkWithCopy(String truthTable) throws SQLException {
    return checkWithCopy(truthTable, quote(STAGE_NAME), quote(INGEST_TBL));
  }

  /**
   * Same comparison, but the truth table is filled through the same transform select and column
   * list used by a transform pipe.
   */
  public boolean checkWithCopyWithTransform(String truthTable, String transformSelect, String subspace)
      throws SQLException {
    doQuery("copy into " + truthTable + subspace + " from (" + transformSelect + " from @" + quote(STAGE_NAME) + ")");

    final int cnt = doQuery("select 1 where (select hash_agg(*) from " + quote(INGEST_TBL) + ")=(select hash_agg(*) "
        + "from " + truthTable + ")");
    final boolean success = (cnt == 1);

    if (success) {
      say("*** SUCCESS ***  no diff");
      doQuery("select * from " + truthTable + " limit 3");
    } else {
      say("!!! FAILURE !!! wrong hash_aggs(*) result");
      doQuery("select count(*) from " + truthTable);
      doQuery("select count(*) from " + quote(INGEST_TBL));
    }

    return success;
  }

  /**
   * Same comparison, with the truth load using the copy options given to the pipe, appended in the
   * same way as in createPipeWithOptionalCopyOptions; null means none.
   */
  public boolean checkWithCopyOptions(String truthTable, HashMap<String, String> copyOptions,
      String subspace) throws SQLException {
    if (copyOptions == null) {
      copyOptions = new HashMap<>();
    }
    final StringBuilder sb = new StringBuilder();
    sb.append("COPY into ");
    sb.append(truthTable);
    sb.append(subspace);
    sb.append(" from @");
    sb.append(quote(STAGE_NAME));
    for (String optionName : copyOptions.keySet()) {
      sb.append(" ");
      sb.append(optionName);
      sb.append(" = ");
      sb.append(copyOptions.get(optionName));
    }
    String query = sb.toString();
    doQuery(query);

    final int cnt = doQuery("select 1 where (select hash_agg(*) from " + quote(INGEST_TBL) + ")=(select hash_agg(*) "
        + "from " + truthTable + ")");
    final boolean success = (cnt == 1);

    if (success) {
      say("*** SUCCESS ***  no diff");
      doQuery("select * from " + truthTable + " limit 3");
    } else {
      say("!!! FAILURE !!! wrong hash_aggs(*) result");
      doQuery("select count(*) from " + truthTable);
      doQuery("select count(*) from " + quote(INGEST_TBL));
    }

    return success;
  }

  /**
   * First query returns a row only when files_inserted over the last 600 seconds for this pipe
   * sums to exactly totalFiles, and the assertion fails otherwise. The pipe name argument is the
   * double-quoted name inside single quotes.
   */
  public boolean testBilling(int totalFiles) throws SQLException {
    doQuery("use role accountadmin");
    int cnt = doQuery("select cnt from (select sum(files_inserted) as cnt from table(information_schema.pipe_usage_history(dateadd('seconds', -600, current_timestamp()), \n" + "current_timestamp(), pipe_name=>'" + quote(configurablePipeName) + "'))) where cnt = " + totalFiles + ";\n");
    if (cnt == 1) {
      say("*** billing result ***");
    } else {
      say("!!! FAILURE: No billing result !!!");
    }

    Assert.assertEquals(cnt, 1L);

    // Second query sums usage over all pipes in the same window and passes when the total is at
    // least totalFiles.
    cnt = doQuery("select cnt from (select sum(files_inserted) as cnt from table(information_schema.pipe_usage_history(dateadd('seconds', -600, current_timestamp()), \n" + "current_timestamp()))) where cnt >= " + totalFiles + ";\n");
    return (cnt == 1);
  }

  /**
   * Stage points at the local temp directory; JSON gets a JSON file format and a single variant
   * column, while CSV, AVRO and XML all get the default stage and the four-column tables.
   */
  public void setupTables(FileFormat fileFormat, String truthTable) throws SQLException {
    switch (fileFormat) {
    case JSON:
      doQuery(
          "create or replace stage " + quote(STAGE_NAME) + " url='file://" + tmpIngestStage + "/'  file_format=(type=json)");
      doQuery(createJsonTableSql());
      doQuery("create or replace table " + truthTable + " (v variant)");
      break;
    default:
      doQuery("create or replace stage " + quote(STAGE_NAME) + " url='file://" + tmpIngestStage + "/'");
      doQuery(createCsvTableSql());
      doQuery("create or replace table " + truthTable + " (row_id int,row_str string,num int, src string)");
    }
  }

  private String createJsonTableSql() {
    return "create or replace table " + quote(INGEST_TBL) + " (v variant)";
  }

  private String createCsvTableSql() {
    return "create or replace table " + quote(INGEST_TBL) + " (row_id int,row_str string,num int, src string)";
  }

  /**
   * One poll of the insert report: names of completed files and the mark to send with the next
   * poll.
   */
  static final class HistoryResponse {

    final Collection<String> filesSeen;
    final String nextBeginMark;

    /**
     * Shared result for error replies and empty bodies: no files and a null mark.
     */
    static final HistoryResponse EMPTY = new HistoryResponse(Collections.emptyList(), null);

    HistoryResponse(Collection<String> filesSeen, String nextBeginMark) {
      this.filesSeen = filesSeen;
      this.nextBeginMark = nextBeginMark;
    }
  }

  /**
   * @param jwtToken
   * @param nextBeginMark
   * @return set of file names seen in history
   * @throws URISyntaxException
   * @throws IOException
   */
  private HistoryResponse getHistory(String jwtToken, String nextBeginMark) throws URISyntaxException, IOException {
    // Builds a new URI with a fresh requestId for each poll.
    URI reportEndpoint = historyReportEndpoint(fqPipeName, nextBeginMark);
    HttpGet httpGet = new HttpGet(reportEndpoint);
    addAuthnHeader(httpGet, jwtToken);

    ResponseHandler<HistoryResponse> rh = new ResponseHandler<HistoryResponse>() {

      @Override
      public HistoryResponse handleResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Only 200 replies are parsed; any other status logs the body and yields EMPTY.
        if (statusCode == 200) {
          IngestHistoryResponse report = unmarshallHistory(response);
          if (report == null) {
            return HistoryResponse.EMPTY;
          }

          // An incomplete report is only logged; its entries are still used.
          if (!report.completeResult) {
            say("INCOMPLETE_REPORT!!");
          }

          List<IngestHistoryResponse.FileEntry> files = report.files;
          final Set<String> seen = new HashSet<>();

          // Only completed entries count. The same path completing twice in one reply raises
          // DuplicateFileException, which is unchecked and so passes through the handler and
          // execute to the watcher.
          for (IngestHistoryResponse.FileEntry entry : files) {
            if (entry.complete) {
              if (!seen.add(entry.path)) {
                throw new DuplicateFileException("dup " + entry);
              }
            }
          }

          Map<String, Object> statistics = report.statistics;
          if (statistics != null && !statistics.isEmpty()) {
            say("report stats: " + statistics);
          }

          //record end mark
          say("nextBeginMark=" + report.nextBeginMark);

          // Returns the set of completed paths as reported, not yet reduced to file names.
          return new HistoryResponse(seen, report.nextBeginMark);
        } else {
          HttpEntity entity = response.getEntity();
          String json = EntityUtils.toString(entity);
          say("!!! ERROR getting report from " + reportEndpoint + " : " + json);
        }

        return HistoryResponse.EMPTY;
      }
    };

    return httpClient.execute(httpGet, rh);
  }

  /**
   * Accepts any content type whose type and subtype match application/json, ignoring parameters
   * such as charset; any other type throws IllegalStateException.
   */
  private IngestHistoryResponse unmarshallHistory(HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    Header ct = response.getLastHeader(org.apache.http.HttpHeaders.CONTENT_TYPE);
    MediaType mt = MediaType.parse(ct.getValue());
    final MediaType jsonUtf8 = MediaType.JSON_UTF_8;

    IngestHistoryResponse report = null;
    if (mt.type().equals(jsonUtf8.type()) && mt.subtype().equals(jsonUtf8.subtype())) {
      String json = EntityUtils.toString(entity);

      say("history_response: \n" + json);
      report = objectMapper.readValue(json, IngestHistoryResponse.class);
    } else {
      throw new IllegalStateException("unknown content type: " + mt);
    }
    return report;
  }

  /**
   * Generates num_files data files of the given format inside the stage directory and returns
   * their paths in creation order.
   */
  public Collection<Path> createTempFiles(int num_files, int min_rows, int max_rows, FileFormat fileFormat)
      throws Exception {

    Preconditions.checkState(min_rows <= max_rows);
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    // Rows per file are min_rows plus nextInt(range). With min 2 and max 5 the range is 3,
    // nextInt(3) adds 0 to 2, and each file gets 2 to 4 rows; equal bounds skip the random draw
    // and give exactly min_rows.
    final int range = max_rows - min_rows;

    List<Path> files = new ArrayList<>(num_files);
    for (int i = 0; i < num_files; i++) {

      final int rnd_rows = range < 1 ? 0 : rnd.nextInt(range);
      final int row_cnt = Math.max(0, min_rows + rnd_rows);
      assert row_cnt >= min_rows;
      assert row_cnt <= max_rows;

      Path tempFile;

      switch (fileFormat) {
      case JSON:
        tempFile = createTempJson(row_cnt);
        break;
      case XML:
        tempFile = createTempXML(row_cnt);
        break;
      case AVRO:
        tempFile = createTempAVRO(row_cnt);
        break;
      // CSV and any other format not listed above produce a CSV file.
      default:
        tempFile = createTempCsv(row_cnt);
      }
      files.add(tempFile);
    }
    return files;
  }


  /**
   * Posts the files' names and sizes to the insert endpoint, retrying up to 60 times one second
   * apart; non-200 replies and exceptions both count as failed attempts. Returns true on the first
   * success and throws IllegalStateException after the last failure, so it never returns false.
   */
  private Boolean postFiles(Collection<Path> csv_files, String jwt_token) throws Exception {
    // Each call gets a new URI with a fresh requestId, and the same request object is sent again
    // on every retry.
    final URI insert_endpoint = insertFilesEndpoint();
    say("pushing " + csv_files.size() + " files to " + insert_endpoint);

    final HttpPost post = new HttpPost(insert_endpoint);
    addAuthnHeader(post, jwt_token);

    final String body = createPostJsonBody(csv_files);

    final StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
    entity.setContentType(JSON_UTF8_CT);
    post.setEntity(entity);

    final ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {

      @Override
      public Boolean handleResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        final HttpEntity responseEntity = response.getEntity();
        final String responseBody = EntityUtils.toString(responseEntity);
        if (statusCode == 200) {
          say("insert returned: " + responseBody);
          return true;
        } else {
          say("postFiles request failed got: " + statusLine + "\n:" + responseBody);
        }

        return false;
      }
    };

    final int attempts = 60;

    for (int i = 1; i <= attempts; i++) {
      try {
        final Boolean ok = httpClient.execute(post, handler);
        assert ok != null;
        if (ok) {
          return true;
        }
      } catch (Exception ex) {
        say("got error " + ex + " during file push on attempt " + i + " of " + attempts);
      }
      // The pause also follows the final failed attempt, so giving up takes about 60 seconds plus
      // request time.
      Thread.sleep(1000);
    }
    throw new IllegalStateException("giving up on post");
  }

  /**
   * Newline-separated file names, one per line.
   */
  private static String createPostBody(Collection<Path> csv_files) {
    final StringBuilder sb = new StringBuilder(csv_files.size() * 10);
    for (Path csv_file : csv_files) {
      sb.append(csv_file.getFileName().toString());
      sb.append('\n');
    }
    return sb.toString();
  }

  /**
   * Serializes a request listing each file by bare name and byte size; Files.size reads the
   * current size on disk, so each file must still exist when the body is built.
   */
  private String createPostJsonBody(Collection<Path> csv_files) throws IOException {
    final IngestPushFilesRequest req = new IngestPushFilesRequest();
    final List<IngestPushFilesRequest.IngestFile> files = new ArrayList<>(csv_files.size());

    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    for (Path csv_file : csv_files) {
      // occasionally list the same file more than once
      final int cnt = (int) Math.max(1.0, rnd.nextGaussian());
      if (cnt > 1) {
        say("duplicating " + csv_file);
      }

      for (int i = 0; i < cnt; i++) {
        final IngestPushFilesRequest.IngestFile file = new IngestPushFilesRequest.IngestFile();
        file.path = csv_file.getFileName().toString();
        file.size = Files.size(csv_file);
        files.add(file);
      }
    }
    req.files = files;

    return objectMapper.writeValueAsString(req);
  }

  /**
   * Jackson serializes the public fields, giving a body of the form
   * {"files":[{"path":"data1.csv","size":42}]}.
   */
  public static class IngestPushFilesRequest {
    public List<IngestFile> files;

    public static final class IngestFile {
      public String path;
      public Long size;
    }
  }

  /**
   * Unchecked so it can leave the HTTP response handler and the watcher's loop and fail the run.
   */
  static final class DuplicateFileException extends RuntimeException {
    private static final long serialVersionUID = 1;

    DuplicateFileException(String msg) {
      super(msg);
    }
  }

  /**
   * Bearer authentication with the signed JWT; setHeader replaces any earlier Authorization
   * header.
   */
  private static void addAuthnHeader(HttpUriRequest request, String jwt_token) {
    request.setHeader("Authorization", "Bearer " + jwt_token);
  }

  private URI insertFilesEndpoint() throws URISyntaxException {
    return insertFilesEndpoint(fqPipeName, false);
  }

  /**
   * Plain http URL at the configured host and port, path /v1/data/pipes/<fqPipeName>/insertFiles,
   * with a new random requestId for each call and showSkippedFiles only when asked.
   */
  public static URI insertFilesEndpoint(String fqPipeName, boolean showSkippedFiles) throws URISyntaxException {
    final URIBuilder bldr = new URIBuilder();
    bldr.setScheme("http");
    bldr.setHost(TestConnectionUtil.getHost());
    bldr.setPort(TestConnectionUtil.getPort());
    bldr.setParameter("requestId", UUID.randomUUID().toString());
    if (showSkippedFiles) {
      bldr.addParameter("showSkippedFiles", "true");
    }
    final String path = String.format("/v1/data/pipes/%s/insertFiles", fqPipeName);
    bldr.setPath(path);
    return bldr.build();
  }

  /**
   * Wraps the value in double quotes without escaping inner quotes, for example ingest_stage gives
   * "ingest_stage".
   */
  public static String quote(String value) {
    return '"' + value + '"';
  }

  /**
   * Wraps the value in single quotes without escaping, for SQL string literals.
   */
  static String sq(String value) {
    return '\'' + value + '\'';
  }

  private URI historyReportEndpoint() throws URISyntaxException {
    return historyReportEndpoint(fqPipeName);
  }

  public static URI historyReportEndpoint(String fqPipeName) throws URISyntaxException {
    return historyReportEndpoint(fqPipeName, null);
  }

  /**
   * Report URL for the pipe with a fresh requestId; a supplied beginMark shorter than 3 characters
   * fails checkState with IllegalStateException.
   */
  private static URI historyReportEndpoint(String fqPipeName, String nextBeginMark) throws URISyntaxException {
    final URIBuilder bldr = new URIBuilder();
    bldr.setScheme("http");
    bldr.setHost(TestConnectionUtil.getHost());
    bldr.setPort(TestConnectionUtil.getPort());
    bldr.setParameter("requestId", UUID.randomUUID().toString());
    if (nextBeginMark != null) {
      Preconditions.checkState(nextBeginMark.length() >= 3);
      bldr.setParameter("beginMark", nextBeginMark);
    }
    final String path = String.format("/v1/data/pipes/%s/insertReport", fqPipeName);
    bldr.setPath(path);
    return bldr.build();
  }

  /**
   * Load history URL with optional inclusive start and exclusive end parameters; null bounds are
   * left out of the query.
   */
  public static URI historyBetweenEndpoint(String fqPipeName, String start, String end) throws URISyntaxException {
    final URIBuilder bldr = new URIBuilder();
    bldr.setScheme("http");
    bldr.setHost(TestConnectionUtil.getHost());
    bldr.setPort(TestConnectionUtil.getPort());
    bldr.setParameter("requestId", UUID.randomUUID().toString());
    if (start != null) {
      bldr.setParameter("startTimeInclusive", start);
    }
    if (end != null) {
      bldr.setParameter("endTimeExclusive", end);
    }
    final String path = String.format("/v1/data/pipes/%s/loadHistoryScan", fqPipeName);
    bldr.setPath(path);
    return bldr.build();
  }

  /**
   * Writes one JSON object per line, each with 30 string fields holding a random long. Field names
   * count up across rows, for example row 1 field 0 is "row-30", so no name repeats within a file.
   */
  private Path createTempJson(int rows) throws IOException {
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    final int content_cnt = 30;
    final Path json = Files.createTempFile(tmpIngestStage, "data", ".json");

    try (Writer w = Files.newBufferedWriter(json, StandardCharsets.UTF_8);) {

      for (int i = 0; i < rows; i++) {
        final String[] contents = new String[content_cnt];
        for (int j = 0; j < content_cnt; j++) {
          contents[j] = "\"row-" + (i * content_cnt + j) + "\":\"" + // Unique field names
              StringUtils.repeat("" + rnd.nextLong(), 1)
              + "\"";
        }

        w.write("{" + StringUtils.join(contents, ",") + "}");
        w.write("\n");
      }
    }
    return json;
  }

  /**
   * One element per line carrying the row index as an attribute and a random long as text.
   */
  private Path createTempXML(int rows) throws IOException {
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    final Path xml = Files.createTempFile(tmpIngestStage, "data", ".xml");

    try (Writer w = Files.newBufferedWriter(xml, StandardCharsets.UTF_8);) {
      for (int i = 0; i < rows; i++) {
        w.write("<one row=\"" + i + "\">" + rnd.nextLong() + "</one>");
        w.write("\n");
      }
    }
    return xml;
  }

  /**
   * Writes rows of a random int and a "row"-prefixed string using the generated schema class;
   * closing the writer flushes the data before the path is returned.
   */
  private Path createTempAVRO(int rows) throws IOException {
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    final Path avro = Files.createTempFile(tmpIngestStage, "data", ".avro");

    DatumWriter<Row> rowDatumWriter = new SpecificDatumWriter<Row>(Row.class);
    DataFileWriter<Row> fileWriter = new DataFileWriter<Row>(rowDatumWriter);

    OutputStream out = Files.newOutputStream(avro);
    fileWriter.create(Row.getClassSchema(), out);
    for (int i = 0; i < rows; i++) {
      fileWriter.append(new Row(rnd.nextInt(), "row" + rnd.nextInt()));
    }

    fileWriter.close();
    return avro;
  }

  /**
   * Writes rows in the four-column layout of the CSV table: the row index, "row-" plus the index,
   * a random long and this file's name. The index repeats in every file, and the file name column
   * keeps rows from different files distinct.
   */
  public Path createTempCsv(int rows) throws IOException {
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    final Path csv = Files.createTempFile(tmpIngestStage, "data", ".csv");
    final String fileName = csv.getFileName().toString();

    try (Writer w = Files.newBufferedWriter(csv, StandardCharsets.UTF_8);) {

      for (int i = 0; i < rows; i++) {
        w.write(i + "");
        w.write(",");
        w.write("row-");
        w.write(i + ""); //unique value per row
        w.write(",");
        w.write(rnd.nextLong() + "");
        w.write(",");
        w.write(fileName); //unique values across files
        w.write("\n");
      }
    }
    return csv;
  }

  /**
   * Writes goodRowsCount valid rows in the same layout as createTempCsv, followed by a final
   * partial line.
   */
  public Path createTempCSVFileWithError(int goodRowsCount) throws IOException {
    final ThreadLocalRandom rnd = ThreadLocalRandom.current();
    final Path csv = Files.createTempFile(tmpIngestStage, "data", ".csv");
    final String fileName = csv.getFileName().toString();

    try (Writer w = Files.newBufferedWriter(csv, StandardCharsets.UTF_8)) {

      for (int i = 0; i < goodRowsCount; i++) {
        w.write(i + "");
        w.write(",");
        w.write("row-");
        w.write(i + ""); //unique value per row
        w.write(",");
        w.write(rnd.nextLong() + "");
        w.write(",");
        w.write(fileName); //unique values across files
        w.write("\n");
      }

      //Add an incomplete error record
      w.write(goodRowsCount + "");
      w.write(",");
    }

    return csv;
  }

  /**
   * Both counts must be positive or checkState throws IllegalStateException; creates numFiles such
   * files in the stage directory.
   */
  public Collection<Path> createTempCSVFilesWithError(int numFiles, int goodRows) throws Exception {
    Preconditions.checkState(numFiles > 0);
    Preconditions.checkState(goodRows > 0);

    final List<Path> errorFiles = new ArrayList<>(numFiles);
    for (int i = 0; i < numFiles; i++) {
      Path tempFile = createTempCSVFileWithError(goodRows);
      errorFiles.add(tempFile);
    }

    return errorFiles;
  }

  /**
   * Opens a new admin connection for this one statement and closes it afterwards; returns the
   * printed row count.
   */
  public int doAdminQuery(String query) throws SQLException {
    try (final Connection adminConnection = getAdminConnection()) {
      return doQuery(query, adminConnection);
    }
  }

  public int doQuery(String query) throws SQLException {
    return doQuery(query, connection);
  }

  /**
   * Runs the query on this tester's connection and hands the open result set to the consumer; the
   * set and statement are closed when the consumer returns.
   */
  public void doQuery(String query, Invokable<ResultSet> resultSetConsumer) throws SQLException {
    final String userName = connection.getMetaData().getUserName();
    IngestTester.logQuery(userName, query);

    try (Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(query) ) {
      resultSetConsumer.invoke(resultSet);
    }
  }

  /**
   * Consumer that may throw SQLException, used with the overload of doQuery that takes it.
   */
  interface Invokable<T> {
    void invoke(T t) throws SQLException;
  }

  /**
   * Logs the query with the connection's user name, runs it with executeQuery, prints every row
   * and returns the row count, so callers such as checkWithCopy use the count as a yes/no answer.
   */
  public int doQuery(String query, Connection connection) throws SQLException {
    final String userName = connection.getMetaData().getUserName();
    IngestTester.logQuery(userName, query);

    try (Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(query) ) {
      return dumpResultSet(resultSet);
    }
  }

  /**
   * Prints each row as a list of its column values and returns the number of rows read; an empty
   * result returns 0.
   */
  private static int dumpResultSet(ResultSet resultSet) throws SQLException {
    final ResultSetMetaData md = resultSet.getMetaData();
    final int col_cnt = md.getColumnCount();
    int row_cnt = 0;


    while (resultSet.next()) {

      final List<Object> row = new ArrayList<Object>(col_cnt);
      for (int i = 1; i <= col_cnt; i++) {
        final Object cell = resultSet.getObject(i);
        row.add(cell);
      }

      say("  result row = " + row);
      row_cnt++;
    }

    return row_cnt;
  }

  private static Connection getConnection(String account) throws SQLException {
    return TestConnectionUtil.getConnection(account);
  }

  /**
   * New connection as the configured admin user on the admin account; callers close it.
   */
  public static Connection getAdminConnection() throws SQLException {
    return TestConnectionUtil.getConnection(TestConnectionUtil.getAdminUser(), TestConnectionUtil.getAdminAccount(),
        TestConnectionUtil.getAdminPassword());
  }

  /**
   * Shared mapper used only to parse pipe status replies; instances use their own mapper for push
   * bodies and reports.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Prefixes each message with the current epoch millis and the thread id so output from pushers
   * and the watcher can be told apart.
   */
  protected static void say(final String arg) {
    System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() + "  " + arg);
  }

  /**
   * Runs the scan query on this tester's connection and returns how many rows it printed.
   */
  public int leftoverCommitJobsCount() throws SQLException {
    String query = "select *\n" + " from table(dposcan('{\"slices\": [{\"name\": \"JobDPO:running_by_gsid\"}]}'));";
    return doQuery(query);
  }
}
