package net.evrerel.client.ingest;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;

public class IngestFilesTestDuringDeploymentIT
{
  public void testDuringClusterChanges() throws Exception
  {
    final int push_seconds = 240;
    final int inter_batch_delay = 1000;
    final int history_poll_interval = 500;
    final int batch_size = 1;                  // single files
    final int min_rows_per_file = 3;
    final int max_rows_per_file = 5;
    final int push_threads = 1;
    final int batch_count = 240;                 // number of batches to ingest
    final boolean encrypt_fdn_files = true;

    ExecutorService executor = Executors.newCachedThreadPool();

    Callable<Boolean> runner = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception
      {
        return IngestFilesTester.fullTest(
            inter_batch_delay,
            history_poll_interval,
            batch_size,
            min_rows_per_file,
            max_rows_per_file,
            push_threads,
            batch_count,
            encrypt_fdn_files
        );
      }
    };

    // run full test in future
    final Future<Boolean> test_future = executor.submit(runner);

    // toggle service
    Callable<Boolean> gs_mover = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception
      {
        while (!test_future.isDone()) {
          ThreadLocalRandom rnd = ThreadLocalRandom.current();
          // sleep between 2 and 24 seconds
          long delay = rnd.nextInt(2000, 24000);
          IngestFilesTester.say("sleeping " + delay);
          Thread.sleep(delay);
          // move gs
          IngestFilesTester.enableIngestServiceOnRandomNodes();
        }
        return true;
      }
    };

    // move gs around while test is running
    Future<Boolean> mover_future = executor.submit(gs_mover);

    // wait on test task
    IngestFilesTester.say("waiting on test future");
    Boolean result = test_future.get();
    Assert.assertTrue(result);
    IngestFilesTester.say("test success");

    // wait on task to stop
    IngestFilesTester.say("waiting on mover future");
    Boolean mres = mover_future.get();
    Assert.assertTrue(mres);
    IngestFilesTester.say("mover success");

    // disable service after test is done
    IngestFilesTester.disableIngestService();

    executor.shutdown();
    executor.awaitTermination(2, TimeUnit.SECONDS);
  }
}
