/*
 * Downloads one URL into the cache entry for its key, unless that entry is already ready. Each
 * task takes a rising id from a shared counter, and the id serves as its sequence, so tasks of
 * equal priority run in the order they were created. While the task runs, the worker thread is
 * named after the URL. The URL is registered with the cache manager only after the data has been
 * copied and committed. A CacheManager must already exist, because run gets it through
 * peekInstance.
 */
package com.app.sdk.core.cdn.download;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask implements Prioritized {

  private static final Object lock = new Object();

  final int taskId;

  String url;

  boolean useCache;

  /**
   * Each worker thread reuses its own builder, and the fixed prefix stays at its start.
   */
  private static final ThreadLocal<StringBuilder> threadName = new ThreadLocal<StringBuilder>() {
    @Override
    protected StringBuilder initialValue() {
      return createBuilder();
    }

    protected StringBuilder createBuilder() {
      return new StringBuilder("Blockbuster-");
    }
  };

  /*
  * key of the cache entry the download is stored under
  * */
  String key;

  private static final AtomicInteger counter = new AtomicInteger();

  static void setThreadName(String name) {
    StringBuilder builder = threadName.get();
    builder.ensureCapacity("Blockbuster-".length() + name.length());
    // Replaces everything after the prefix, so a url "u" gives the name "Blockbuster-u".
    builder.replace("Blockbuster-".length(), builder.length(), name);
    Thread.currentThread().setName(builder.toString());
  }

  public DownloadTask(String url, boolean useCache, String key) {
    // incrementAndGet is atomic, so ids are unique across threads and start at 1.
    taskId = counter.incrementAndGet();
    this.url = url;
    this.useCache = useCache;
    this.key = key;
  }

  /**
   * Nothing gives a download another priority.
   */
  @Override
  public ThreadPoolSupport.Priority getPriority() {
    return ThreadPoolSupport.Priority.NORMAL;
  }

  @Override
  public int getSequence() {
    return taskId;
  }

  @Override
  public void run() {
    InputStream in = null;
    try {
      setThreadName(url);
      try {

        CacheManager.CacheEntry ce = CacheManager.peekInstance().openEntry(key);
        // An entry that is already cached skips the network entirely.
        if (ce.isReady())
          return;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(true);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        conn.getResponseCode();
        in = conn.getInputStream();
        if (ce.isReady()) {
          return;
        }
        OutputStream o = ce.getOutput();
        int nRead;
        byte[] data = new byte[256];

        // Copies in 256-byte chunks until read returns -1 at the end of the stream.
        while ((nRead = in.read(data)) != -1) {
          o.write(data, 0, nRead);
        }
        ce.commit();
        // addUrl runs only after the entry has its ready marker.
        CacheManager.peekInstance().addUrl(url,key);

      } finally {
        if (in != null) {
          in.close();
        }
      }
    } catch (Exception e) {
      // Errors are printed and not rethrown, so the returned Future still completes normally.
      e.printStackTrace();
    } finally {
      Thread.currentThread().setName("Blockbuster-Idle");
    }


  }
}
