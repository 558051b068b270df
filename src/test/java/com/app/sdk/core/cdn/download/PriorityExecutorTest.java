/*
 * Checks that PriorityExecutor hands queued work to a freed worker by priority first and sequence
 * second. Three blocked LOW jobs go in first, and the test relies on them filling every worker so
 * that later submissions wait in the queue.
 */
package com.app.sdk.core.cdn.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PriorityExecutorTest {

  private final List<String> order = new CopyOnWriteArrayList<String>();

  private class Job implements Prioritized {
    final ThreadPoolSupport.Priority priority;
    final String name;
    final CountDownLatch gate;

    Job(ThreadPoolSupport.Priority priority, String name, CountDownLatch gate) {
      this.priority = priority;
      this.name = name;
      this.gate = gate;
    }

    @Override
    public ThreadPoolSupport.Priority getPriority() {
      return priority;
    }

    /**
     * Every Job has sequence 0, so only priority orders them.
     */
    @Override
    public int getSequence() {
      return 0;
    }

    @Override
    public void run() {
      try {
        // The job holds its worker until its gate opens; if interrupted, it returns without
        // recording its name.
        gate.await();
      } catch (InterruptedException e) {
        return;
      }
      order.add(name);
    }
  }

  private DownloadTask download(final String name) {
    // run only records the name, so nothing is downloaded; priority and sequence come from
    // DownloadTask itself.
    return new DownloadTask("http://media.video-cdn.example/v/" + name, true, name) {
      @Override
      public void run() {
        order.add(name);
      }
    };
  }

  @Test
  public void queuedWorkRunsByPriorityThenSequence() throws Exception {
    PriorityExecutor executor = new PriorityExecutor();
    CountDownLatch first = new CountDownLatch(1);
    CountDownLatch rest = new CountDownLatch(1);
    CountDownLatch open = new CountDownLatch(0);
    executor.submit(new Job(ThreadPoolSupport.Priority.LOW, "busy1", first));
    executor.submit(new Job(ThreadPoolSupport.Priority.LOW, "busy2", rest));
    executor.submit(new Job(ThreadPoolSupport.Priority.LOW, "busy3", rest));
    DownloadTask earlier = download("normal1");
    DownloadTask later = download("normal2");
    executor.submit(new Job(ThreadPoolSupport.Priority.LOW, "low", open));
    executor.submit(later);
    executor.submit(new Job(ThreadPoolSupport.Priority.HIGH, "high", open));
    // earlier was built first but submitted last and still runs before later, so sequence follows
    // construction, not submission; both run after HIGH and before LOW.
    executor.submit(earlier);

    // One worker is freed and takes the whole queue in order
    first.countDown();
    // Waits up to about 5 seconds for five names.
    for (int i = 0; i < 500 && order.size() < 5; i++)
      Thread.sleep(10);
    // busy2 and busy3 are released only now, so they append after the five names checked.
    rest.countDown();
    executor.shutdown();
    executor.awaitTermination(5, TimeUnit.SECONDS);
    assertEquals(Arrays.asList("busy1", "high", "normal1", "normal2", "low"), order.subList(0, 5));
  }
}
