/*
 * Keeps a size-bounded file cache in one directory, where an entry counts only when all of its
 * value files exist. Writers go through CacheEditor, whose streams fill .tmp files; commit renames
 * them into place, then calls get to record the entry's size before trimming. The access-ordered
 * map and the running size are shared state guarded by the cache's monitor. trimToSize removes
 * from the head of the map, which holds the least recently used entry, and open rebuilds that map
 * from the files already on disk.
 */
package com.app.sdk.core.cdn.download.disk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Entries of valueCount values each; value i of key k is the file k + i in the directory. An
 * editor writes aside and its commit puts the values in place. Past maxSize in all, the least
 * recently used entries go.
 */
public final class DiskCache {

  private final File directory;

  private final int valueCount;

  private final long maxSize;

  /**
   * Committed entries and their sizes, least recently used first.
   */
  private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);

  /**
   * Total bytes of the entries in the map; get and remove keep it in step with the map.
   */
  private long size;

  private DiskCache(File directory, int valueCount, long maxSize) {
    this.directory = directory;
    this.valueCount = valueCount;
    this.maxSize = maxSize;
  }

  /**
   * Finds the entries that an earlier run left in the directory, oldest first.
   */
  public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
    // An existing directory is reused; otherwise creating it must succeed or open fails.
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Cannot create " + directory);
    DiskCache cache = new DiskCache(directory, valueCount, maxSize);
    File[] files = directory.listFiles();
    // Sorting by modification time and then calling get in that order leaves the most recently
    // written entries at the tail, so trimming drops the oldest first.
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    for (File file : files) {
      String name = file.getName();
      // Leftover .tmp files come from edits that never committed, so they are deleted. A name
      // ending in 0 is taken as value 0 of the key before it, e.g. file clip0 gives key clip; get
      // then checks the other values and skips incomplete keys.
      if (name.endsWith(".tmp"))
        file.delete();
      else if (name.endsWith("0"))
        cache.get(name.substring(0, name.length() - 1));
    }
    // The directory may already hold more than maxSize, so eviction runs before the cache is
    // handed out.
    cache.trimToSize();
    return cache;
  }

  public File getDirectory() {
    return directory;
  }

  /**
   * Returns null unless every value of the entry is on disk.
   */
  public synchronized CacheSnapshot get(String key) {
    long entrySize = 0;
    for (int i = 0; i < valueCount; i++) {
      File file = file(key, i);
      if (!file.isFile())
        return null;
      entrySize += file.length();
    }
    // Re-reading the file lengths makes get also the way commit and open register an entry. Adding
    // only the difference from any earlier size keeps the total right when a key is stored again:
    // a key held at 10 bytes and rewritten at 4 changes size by -6.
    Long old = entries.put(key, entrySize);
    size += entrySize - (old == null ? 0 : old);
    return new CacheSnapshot(key);
  }

  public CacheEditor edit(String key) {
    return new CacheEditor(key);
  }

  public synchronized void remove(String key) {
    for (int i = 0; i < valueCount; i++)
      file(key, i).delete();
    Long old = entries.remove(key);
    if (old != null)
      size -= old;
  }

  /**
   * Forgets the entries in memory; their files stay for the next open.
   */
  public synchronized void close() {
    entries.clear();
    size = 0;
  }

  /**
   * Runs with the monitor held when called from commit, and from open before the cache is shared;
   * remove is synchronized too, so it simply re-enters the lock.
   */
  private void trimToSize() {
    // The isEmpty check ends the loop once nothing is left to remove.
    while (size > maxSize && !entries.isEmpty())
      remove(entries.keySet().iterator().next());
  }

  private File file(String key, int index) {
    // The name is the key followed directly by the index, e.g. key clip and index 0 give clip0;
    // open relies on this to recover keys from names ending in 0.
    return new File(directory, key + index);
  }

  private File temp(String key, int index) {
    return new File(directory, key + index + ".tmp");
  }

  /**
   * Holds only the key, so each read opens the current file and sees what is on disk at that
   * moment.
   */
  public final class CacheSnapshot {

    private final String key;

    private CacheSnapshot(String key) {
      this.key = key;
    }

    public String getString(int index) throws IOException {
      return new String(Files.readAllBytes(file(key, index).toPath()), StandardCharsets.UTF_8);
    }

    public InputStream getInputStream(int index) throws IOException {
      return new FileInputStream(file(key, index));
    }
  }

  public final class CacheEditor {

    private final String key;

    /**
     * One slot per value; a value never opened keeps a null slot, which commit skips when closing.
     */
    private final OutputStream[] streams = new OutputStream[valueCount];

    private CacheEditor(String key) {
      this.key = key;
    }

    public OutputStream newOutputStream(int index) throws IOException {
      File temp = temp(key, index);
      // Recreates the directory if it was removed after open.
      temp.getParentFile().mkdirs();
      streams[index] = new FileOutputStream(temp);
      return streams[index];
    }

    /**
     * Closes the streams handed out, which callers leave open, and puts every value in place.
     */
    public void commit() throws IOException {
      // Closing first flushes every stream, so the renamed files are complete.
      for (OutputStream stream : streams)
        if (stream != null)
          stream.close();
      synchronized (DiskCache.this) {
        // Every value needs a temp file, even one never opened through this editor. Renaming stops
        // at the first value that lacks one and throws, leaving earlier values in place.
        for (int i = 0; i < valueCount; i++)
          if (!temp(key, i).renameTo(file(key, i)))
            throw new IOException("Value " + i + " of " + key + " was not written");
        get(key);
        trimToSize();
      }
    }
  }
}
