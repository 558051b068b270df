/*
 * A pool of three threads running at background priority, whose queue orders tasks by priority and
 * then by sequence. submit wraps each runnable, which must implement Prioritized, in a comparable
 * FutureTask, so the PriorityBlockingQueue can order it.
 */
package com.app.sdk.core.cdn.download;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {

  private static final class PriorityTask extends FutureTask<DownloadTask>  implements Comparable {

    private final Prioritized task;

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object o) {
      return comparePriority((PriorityTask) o);
    }

    public PriorityTask(Prioritized task) {
      super(task, null);
      this.task = task;
    }

    public int comparePriority(PriorityTask that) {
      ThreadPoolSupport.Priority l = this.task.getPriority();
      ThreadPoolSupport.Priority r = that.task.getPriority();
      if (l == r) {
        // Equal priorities fall back to sequence, so sequences 3 and 5 give -2 and the earlier
        // task runs first.
        return this.task.getSequence() - that.task.getSequence();
      }
      // A higher ordinal sorts first: NORMAL (1) against HIGH (2) gives 2 - 1 = 1, which places
      // the HIGH task ahead.
      return r.ordinal() - l.ordinal();
    }
  }


  public PriorityExecutor() {
    /*
      * 3 Threads
      * 0 keep alive time
      * PriorityTasks
      * Priority thread factory
      * */
    super(3, 3, 0, TimeUnit.MILLISECONDS,
        new PriorityBlockingQueue<Runnable>(), new ThreadPoolSupport.PriorityThreadFactory());
  }

  @SuppressWarnings("unchecked")
  @Override
  public Future<?> submit(Runnable r) {
    // A runnable that does not implement Prioritized makes this cast throw ClassCastException.
    PriorityTask priorityTask = new PriorityTask((Prioritized) r);
    execute(priorityTask);
    return priorityTask;
  }

}
