/*
 * Regression integration tests run against a live ingest service, each building its scenario
 * through the inherited tester. Tests create tables and a pipe, push generated files
 * asynchronously with PushTask on the shared executor, and poll a WatchTask's load history until
 * the pushed file names appear. The scenarios cover quoted mixed-case pipe names, paged
 * load-history range scans, throttling of history requests and ingest running alongside
 * rolled-back transactions. Two tests change account parameters and restore them in finally
 * blocks, so the account is reset even when an assertion fails.
 */
package net.evrerel.client.ingest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Regression tests that cover specific ingest scenarios.
 *
 */
public class IngestRegressIT extends IngestTestCommon {

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @After
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * The 600000 ms (ten minute) timeout is the only bound on the history polling loop below,
     * which otherwise waits until every pushed file is reported.
     */
    @Test(timeout = 10 * 60 * 1000)
    public void testIgnoreQuotedCase() throws Exception {
        final long oneHourMillis = 3600000;
        final int history_poll_interval = 10000;
        final int min_rows_per_file = 5;
        final int max_rows_per_file = 10;
        final int max_entries_per_scan = 10;
        final int batch_size = 5;
        final int num_batches = 4;

        try {
            // tester with a mixed-case pipe name
            final IngestTester caseSensitiveTester = new IngestTester(connection, httpClient, accountName,
                    "iNgEsTPipe", tester.RND_PAD);
            // The mixed-case tester gets its own user, the shared user name with "1" appended, so
            // it is set up separately from the default tester.
            caseSensitiveTester.setupUser(tester.user + "1");
            // Setting the parameter is done over an admin connection; the finally block below
            // unsets it over a fresh admin connection even if the test fails part way.
            try (Connection conn = IngestTester.getAdminConnection()) {
                doQuery(conn, "alter account " + TestConnectionUtil.getS3TestAccount() +
                        " set QUOTED_IDENTIFIERS_IGNORE_CASE=true");
            }
            // The truth table name is wrapped in double quotes so it is created as a quoted
            // identifier.
            caseSensitiveTester.setupTables(IngestFilesTester.FileFormat.CSV, '"' + caseSensitiveTester.truthTable + '"');
            caseSensitiveTester.grantPriviOnTableToRole();
            caseSensitiveTester.createPipe(caseSensitiveTester.user, accountName);

            // insert files with each of the pipe names
            List<String> nameCombinations = new ArrayList<>();
            nameCombinations.add(caseSensitiveTester.getFqPipeName());
            // Builds a second fully qualified name whose pipe part is the configured name
            // upper-cased and quoted; the test expects the ignore-case setting to make it reach
            // the same pipe as the mixed-case name.
            String fqPipeName = caseSensitiveTester.getDATABASE() + "." + caseSensitiveTester.getSCHEMA() + ".\""
                    + caseSensitiveTester.getConfigurablePipeName().toUpperCase() + "\"";
            nameCombinations.add(fqPipeName);

            // Each name spelling gets its own batch of files; only the push uses the spelling
            // under test, while the watcher always reads history through the tester's own pipe
            // name.
            for (String name : nameCombinations) {
                // watch tasks
                WatchTask watcher = new WatchTask(caseSensitiveTester.getJwtToken(), caseSensitiveTester.getFqPipeName(),
                        caseSensitiveTester.getHttpClient());

                // Push task and then watch task
                Collection<Path> batchFiles = caseSensitiveTester.createTempFiles(min_rows_per_file, min_rows_per_file,
                        max_rows_per_file, IngestFilesTester.FileFormat.CSV);
                List<Path> list = new ArrayList<>(batchFiles);
                List<List<Path>> lists = new ArrayList<>();
                lists.add(list);
                PushTask pusher = new PushTask(caseSensitiveTester.getJwtToken(), lists, caseSensitiveTester.getHttpClient(), name, 200);
                // The push runs on the inherited executor, so the polling loop below runs while
                // files are still being sent.
                executor.submit(pusher);

                Set<String> batchFilesSet = new TreeSet<>();
                for (Path path : batchFiles) {
                    batchFilesSet.add(path.getFileName().toString());
                }

                // The first pass sleeps 0 ms so history is checked at once; later passes wait
                // history_poll_interval (10 s).
                long sleep = 0L;
                while (batchFilesSet.size() > 0) {
                    Thread.sleep(sleep);

                    // Names reported as ingested are removed from the pending set; the loop exits
                    // only when all of this batch's file names have been seen.
                    Set<String> receivedFiles = new TreeSet<>(watcher.getHistoryFilesIngested());
                    batchFilesSet.removeAll(receivedFiles);
                    sleep = history_poll_interval;
                }
            }
        } finally {
            try (Connection conn = IngestTester.getAdminConnection()) {
                doQuery(conn, "alter account " + TestConnectionUtil.getS3TestAccount() +
                        " unset QUOTED_IDENTIFIERS_IGNORE_CASE");
            }
        }
    }

    @Test(timeout = 10 * 60 * 1000)
    public void testLoadHistoryRangeSeveralFiles() throws Exception {
        final long oneHourMillis = 3600000;
        final int history_poll_interval = 10000;
        final int min_rows_per_file = 5;
        final int max_rows_per_file = 10;
        final int max_entries_per_scan = 10;
        final int batch_size = 5;
        final int num_batches = 4;

        // Caps each history scan at max_entries_per_scan (10) entries so the range query below has
        // to page through results.
        try(Connection connection = IngestTester.getAdminConnection()) {
            String query = "alter account " + TestConnectionUtil.getS3TestAccount() +
                    " set ingest_load_history_scan_max_entries_per_scan=" + String.valueOf(max_entries_per_scan);
            System.out.println(System.currentTimeMillis() + ":" + Thread.currentThread().getId() + "  " + query);
            final Statement st = connection.createStatement();
            // The ALTER statement is sent through executeQuery.
            st.executeQuery(query);
        }

        tester.setupTables(IngestFilesTester.FileFormat.CSV, '"' + tester.truthTable + '"');
        tester.grantPriviOnTableToRole();
        tester.createPipe(tester.user, accountName);
        WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

        ArrayList<Path> files = new ArrayList<>();
        // Each of the 4 batches is pushed and fully waited for before the next is created, so
        // insert times of later batches come after earlier ones.
        for(int i = 0; i < num_batches; i++) {
            final Collection<Path> batchFiles = tester.createTempFiles(min_rows_per_file, min_rows_per_file, max_rows_per_file, IngestFilesTester.FileFormat.CSV);
            List<Path> list = new ArrayList<>();
            list.addAll(batchFiles);
            List<List<Path>> lists = new ArrayList<>();
            lists.add(list);
            PushTask pusher = newPushTask(lists);
            executor.submit(pusher);
            files.addAll(batchFiles);
            
            Set<String> batchFilesSet = new TreeSet<>();
            for(Path path : batchFiles){
              batchFilesSet.add(path.getFileName().toString());
            }
            
            long sleep=0;
            while (batchFilesSet.size() > 0) {
              Thread.sleep(sleep);
              
              Set<String> receivedFiles = new TreeSet<String>();
              receivedFiles.addAll(watcher.getHistoryFilesIngested());
              batchFilesSet.removeAll(receivedFiles);
              sleep = history_poll_interval;
            }
        }

        // The first range covers the last hour up to now; later ranges are moved forward from each
        // response's range end time.
        long now = System.currentTimeMillis();
        long start = now - oneHourMillis;

        Set<String> filesSet = new HashSet<>();
        for(Path file : files) {
            filesSet.add(file.getFileName().toString());
        }

        String end_str = Instant.ofEpochMilli(now).toString();
        String start_str = Instant.ofEpochMilli(start).toString();
        int numFilesCollected = 0;
        do {
            // Each page must succeed with HTTP 200, start at the requested time and return exactly
            // max_entries_per_scan entries.
            Assert.assertEquals(200, watcher.getHistoryBetween(start_str, end_str));
            final boolean completeResult = watcher.isCompleteResult();
            final int numFiles = watcher.getFiles().size();
            Assert.assertEquals(start_str, watcher.getHistoryScanStartTimeInclusive());
            Assert.assertEquals(max_entries_per_scan, numFiles);
            // Entries are expected in insert-time order: the first entry's lastInsertTime equals
            // the scan range start and the last entry's equals the range end.
            Assert.assertEquals(watcher.getHistoryScanRangeStartTime(), watcher.getFiles().get(0).lastInsertTime);
            Assert.assertEquals(watcher.getHistoryRangeEndTime(), watcher.getFiles().get(numFiles-1).lastInsertTime);

            final List<IngestHistoryResponse.FileEntry> fileEntries = new ArrayList<>();
            for (IngestHistoryResponse.FileEntry fileEntry : watcher.getFiles()) {
                // Only entries whose path is one of this test's files count; entries with no path
                // or from other loads are ignored.
                if(fileEntry.path != null && filesSet.contains(fileEntry.path)) {
                    fileEntries.add(fileEntry);
                }
            }

            // Removing matched paths means an entry that shows up again on a later page is not
            // counted twice.
            for(IngestHistoryResponse.FileEntry fileEntry : fileEntries) {
                filesSet.remove(fileEntry.path);
            }

            int totalNumMatched = fileEntries.size();
            // This is a Java assert, checked only when assertions are enabled, unlike the Assert
            // calls around it.
            assert(totalNumMatched > 0);
            numFilesCollected += totalNumMatched;
            // completeResult must be true exactly when every file has been collected. Example with
            // 20 files and 10 entries per page, all of them ours: after page one 10 < 20, so it
            // must be false; after page two 20 == 20, so it must be true.
            Assert.assertEquals(numFilesCollected == files.size(), completeResult);
            // Adding 1 ms makes the next range start strictly after the last returned insert time,
            // so the boundary entry is not fetched again; the new range spans one hour from there.
            long rangeEndMilli = OffsetDateTime.parse(watcher.getHistoryRangeEndTime()).toInstant().toEpochMilli() + 1;
            start_str = Instant.ofEpochMilli(rangeEndMilli).toString();
            end_str = Instant.ofEpochMilli(rangeEndMilli + oneHourMillis).toString();
        } while (numFilesCollected < files.size());
    }

    public void testLoadHistoryScanRateLimit() throws Exception {
        // Runs the inherited JSON ingest scenario first, then sends history range requests against
        // the same pipe.
        testIngestSemiStructuredDataType(IngestFilesTester.FileFormat.JSON, 5, 10, 5, IngestRegressIT.NO_OPS);

        WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

        // The range starts 60 s in the past, and its end is refreshed to the current time on each
        // request.
        long startMillis = System.currentTimeMillis() - 60000;
        String start_str = Instant.ofEpochMilli(startMillis).toString();

        int responseCode = 0;
        // Sends 1000 requests 10 ms apart; only the last response code is kept, and it must be
        // 429.
        for (int responses_429 = 0; responses_429 < 1000; responses_429++) {
            long endMillis = System.currentTimeMillis();
            String end_str = Instant.ofEpochMilli(endMillis).toString();

            responseCode = watcher.getHistoryBetween(start_str, end_str);
            Thread.sleep(10);
        }

        Assert.assertEquals(429, responseCode);
    }

    @Test(timeout = 10 * 60 * 1000)
    public void testRestEndpointRateLimit() throws Exception {
        // AWS credentials come from the environment and are spliced into the stage definition;
        // unset variables are concatenated as the text "null".
        String AWS_SECRET_KEY = System.getenv("AWS_SECRET_ACCESS_KEY");
        String AWS_KEY_ID = System.getenv("AWS_ACCESS_KEY_ID");

        tester.doQuery(tester.CREATE_STAGE_S3_MK + " credentials=(AWS_KEY_ID='" + AWS_KEY_ID
                        + "', AWS_SECRET_KEY='" + AWS_SECRET_KEY + "') encryption="
                        + "(MASTER_KEY='<MASTER_KEY_PLACEHOLDER>') "
                        + "file_format=(FIELD_DELIMITER='|' error_on_column_count_mismatch=false);"
        );
        tester.doQuery(tester.CREATE_INGEST_MK_TABLE);
        tester.grantPriviOnTableToRole();
        tester.createPipe(tester.user, accountName);

        // Each task issues 1000 history report requests through its own WatchTask and returns only
        // the last status code.
        Callable<Integer> loadHistoryScanThread =
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());
                        int responseCode = 0;
                        for (int i = 0; i < 1000; i++) {
                            responseCode = watcher.getHistoryReportResponse();
                        }
                        return responseCode;
                    }
                };

        // Ten tasks run at once on ten threads, so their requests overlap and drive the request
        // rate up.
        ExecutorService executorService = Executors.newFixedThreadPool(10);
        List<Future<Integer>> results = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Future<Integer> result = executorService.submit(loadHistoryScanThread);
            results.add(result);
        }
        // shutdown lets the submitted tasks finish but accepts no new ones; the get calls below
        // block until each task returns.
        executorService.shutdown();

        int throttleCount = 0;
        for (int i = 0; i < 10; i++) {
            if (results.get(i).get() == 429) {
                throttleCount += 1;
            }
        }
        // The test passes if at least one of the ten tasks ended on a 429 response.
        Assert.assertTrue(throttleCount > 0);
    }

    @Test(timeout = 10 * 60 * 1000)
    public void testIngestWithRollBack() throws Exception {
        final IngestFilesTester.FileFormat fileFormat = IngestFilesTester.FileFormat.JSON;
        final int numOfFiles = 10;
        final int rowsPerFile = 5;
        final int numOfBatches = 10;
        final int history_poll_interval = 5000;
        final int insertNum = 50;
        try{
            // One rowset per file and a register queue size of 32 are set for the scenario, and
            // both are reset to default in the finally block.
            tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() +
                    " set FDN_ONE_ROWSET_PER_FILE=true;");
            tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() +
                    " set INGEST_MAX_REGISTER_QUEUE_SIZE=32;");

            tester.doQuery(tester.CREATE_STAGE + " file_format=(type=" + fileFormat.getFormatName() + ") ");
            tester.doQuery(tester.CREATE_INGEST_TABLE_VAR);
            tester.doQuery(tester.CREATE_INGEST_TABLE_VAR_TRUTH);
            tester.grantPriviOnTableToRole();
            tester.createPipe(tester.user, accountName);
            List<List<Path>> batchOfFiles = new ArrayList<>();
            // generate batches of files
            for(int i = 0; i < numOfBatches; i++) {
                // Each of the 10 batches holds 10 files of exactly 5 rows, since the minimum and
                // maximum row counts are equal.
                Collection<Path> files = tester.createTempFiles(numOfFiles, rowsPerFile, rowsPerFile, fileFormat);
                batchOfFiles.add(new ArrayList<>(files));
            }

            // Push task and then watch task
            PushTask pusher = this.newPushTask(batchOfFiles);
            executor.submit(pusher);

            WatchTask watcher = new WatchTask(tester.getJwtToken(), tester.getFqPipeName(), tester.getHttpClient());

            // While files are being pushed, 50 rounds each insert and roll back, then insert the
            // same value and commit, so ingest overlaps with both kinds of transaction.
            for(int i = 0; i < insertNum; i++) {
                // insert and rollback
                tester.doQuery("begin transaction;");
                tester.doQuery(String.format(tester.INSERT_INGEST_TABLE, i));
                tester.doQuery("rollback;");

                // insert and commit
                tester.doQuery("begin transaction;");
                tester.doQuery(String.format(tester.INSERT_INGEST_TABLE, i));
                tester.doQuery("commit;");
            }

            // Wait for all files ingested before move to validation part
            while (watcher.getHistoryFilesIngested().size() < numOfFiles * numOfBatches) {
                Thread.sleep(history_poll_interval);
            }

            // verify no rollback data has been written
            Assert.assertEquals(numOfFiles * rowsPerFile * numOfBatches + insertNum, tester.doQuery(tester.SELECT_INGEST_TABLE));
        } finally {
            tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() +
                    " set INGEST_MAX_REGISTER_QUEUE_SIZE=default;");
            tester.doAdminQuery("alter account " + TestConnectionUtil.getS3TestAccount() +
                    " set FDN_ONE_ROWSET_PER_FILE=default;");
        }
    }
}
