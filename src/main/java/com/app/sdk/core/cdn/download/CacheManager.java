/*
 * Keeps one shared disk cache of downloaded content and an in-memory map from URLs, with the
 * scheme stripped, to cache keys. The constructor opens the disk cache with two values per entry.
 * CacheEntry writes the data to value 0 and a "RDY" marker to value 1 on commit, and it treats an
 * entry without that marker as unfinished. setSource fills the map from every group and child of
 * the source, and addUrl adds single mappings and raises a counter kept in shared preferences.
 * close shuts the disk cache, drops the map and source, and clears the singleton.
 */
package com.app.sdk.core.cdn.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.sdk.core.cdn.download.disk.DiskCache;
import com.app.sdk.core.cdn.download.disk.DiskCache.CacheEditor;
import com.app.sdk.core.cdn.download.disk.DiskCache.CacheSnapshot;
import com.app.sdk.core.cdn.source.CacheSource;
import com.app.sdk.core.util.DiskUtils;
import com.app.sdk.core.util.Preconditions;
import com.tagging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CacheManager {

  private static CacheManager instance;

  private static Context context;

  private static DiskCache diskCache;

  private CacheSource source;

  private final String tag = "SuperCache";

  private HashMap<String, String> urlMap;

  private CacheManager(Context context) {
    this.context = context;
    this.urlMap = new HashMap<String, String>();
    try {
      // Two values per entry hold the data and the ready marker; the size limit is 1024 * 1024 *
      // 50 = 52,428,800 bytes. A failure here is only logged.
      initCache(2, 1024 * 1024 * 50);
    } catch (Exception e) {
      Logger.error(tag, "init Error", e);
    }
  }

  /**
   * Once an instance exists, the context argument is ignored until close clears the instance.
   */
  public static CacheManager getInstance(Context context) {
    if (instance == null)
      instance = new CacheManager(context);
    return instance;
  }

  /**
   * Returns null before the first getInstance call and after close.
   */
  public static CacheManager peekInstance() {
    return instance;
  }

  public int size() {
    return instance.urlMap.size();
  }

  public void initCache(int valueCount, long maxSize) throws IOException {
    diskCache = DiskCache.open(DiskUtils.getDiskCacheDir(context, tag), 1, valueCount, maxSize);
  }

  public CacheEntry openEntry(String key) throws IOException {
    return new CacheEntry(key);
  }

  private void bumpCounter() {
    // The counter is kept in preferences, so it survives a process restart, while urlMap does not.
    SharedPreferences prefs = instance.context.getSharedPreferences("", 0);
    int c = prefs.getInt(instance.tag, 0);
    c++;
    prefs.edit().putInt(instance.tag, c).commit();
  }

  public int getCount() {
    return instance.context.getSharedPreferences("", 0).getInt(instance.tag, 0);
  }

  public String getCacheDir() {
    return instance.diskCache.getDirectory().getAbsolutePath();
  }

  public boolean addUrl(String url, String key) {
    url = url.replace("http://", "").replace("https://", "");
    if (instance.urlMap.get(url) == null) {
      instance.urlMap.put(url, key);
      bumpCounter();
      return true;
    }
    return false;
  }

  public String findUrl(String url) {
    url = url.replace("http://", "").replace("https://", "");
    return instance.urlMap.get(url);
  }

  public void setSource(CacheSource source) {
    Preconditions.checkNotNull(source);
    this.source = source;
    // The map is filled as soon as a source is set.
    rebuildIndex();
  }

  protected void rebuildIndex() {
    int groups = source.getGroupCount();
    for (int i = 0; i < groups; i++) {
      int children = source.getChildCount(i);
      for (int j = 0; j < children; j++) {
        String url = source.getUrl(i,j).replace("http://","").replace("https://", "");
        // Each child is stored under the key for value index 0, and keys already in the map are
        // kept.
        if(instance.urlMap.get(url) == null)
          instance.urlMap.put(url,source.getKey(i,j,0));
      }
    }
  }

  public void close() {

    try {
      if (diskCache != null)
        diskCache.close();
      instance = null;
      context = null;
      // urlMap is set to null after clearing, so size, addUrl and findUrl need a fresh getInstance
      // after close.
      urlMap.clear();
      urlMap = null;
      source.release();
      source = null;
    } catch (Exception e) {

    }

  }

  public final class CacheEntry {

    private String key;

    private OutputStream output;

    private CacheSnapshot snapshot;

    private CacheEditor editor;

    private boolean ready;

    private InputStream input;

    /**
     * On a miss, an editor is opened, and the caller must write value 0 and then call commit. A
     * snapshot without "RDY" counts as incomplete and is removed.
     */
    public CacheEntry(String key) throws IOException {
      this.key = key;
      snapshot = instance.diskCache.get(key);
      if (snapshot == null) {
        editor = instance.diskCache.edit(key);
        ready = false;
        // On a miss, the editor stays open until commit, and the data goes to value 0.
        output = editor.newOutputStream(0);
      } else {
        // An entry written without the marker counts as not ready, and it is removed from the disk
        // cache.
        ready = snapshot.getString(1).equals("RDY");
        if (!ready) {
          input = null;
          instance.diskCache.remove(key);
        } else {
          input = snapshot.getInputStream(0);
        }

      }

    }

    public OutputStream getOutput() {
      return output;
    }

    public boolean isReady() {
      return ready;
    }

    /**
     * Does nothing once the entry is ready. On an error the entry stays not ready.
     */
    public void commit() {
      if (!ready) {
        // ready is set before the write and turned back to false in the catch, so a failed commit
        // can be tried again.
        ready = true;
        try {
          editor.newOutputStream(1).write("RDY".getBytes());
          editor.commit();
          // The snapshot is read again after commit so that input can read the data just written.
          snapshot = instance.diskCache.get(key);
          input = snapshot.getInputStream(0);
        } catch (Exception e) {
          ready = false;
        }
      }
    }


  }

}
