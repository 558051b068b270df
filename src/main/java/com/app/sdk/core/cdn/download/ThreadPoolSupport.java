package com.app.sdk.core.cdn.download;

import java.util.concurrent.ThreadFactory;

/**
 * A private class created to abstract out common thread pool operations
 * in the priority executor.
 */
final class ThreadPoolSupport {

  static final StringBuilder buffer = new StringBuilder();

  private static class PriorityThread extends Thread {
    public PriorityThread(final Runnable target) {
      super(target);
    }

    @Override
    public void run() {
      // setThreadPriority applies to the calling thread, so it has to be called inside run(), not
      // in the constructor.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      super.run();
    }
  }

  static class PriorityThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable r) {
      return new PriorityThread(r);
    }
  }

  /**
   * Declaration order is scheduling order, because comparePriority uses ordinal().
   */
  public enum Priority {
    LOW,
    NORMAL,
    HIGH
  }


}
