/*
 * Checks DiskCache's least-recently-used eviction and that entries survive reopening the same
 * folder.
 */
package com.app.sdk.core.cdn.download.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCacheTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static void put(DiskCache cache, String key, String body) throws Exception {
    DiskCache.CacheEditor editor = cache.edit(key);
    editor.newOutputStream(0).write(body.getBytes());
    editor.newOutputStream(1).write("RDY".getBytes());
    editor.commit();
  }

  @Test
  public void leastRecentlyUsedEntriesGoPastTheCap() throws Exception {
    // The last argument caps the total at 20 bytes; each entry here takes 7 + 3 = 10, so a and b
    // fill it.
    DiskCache cache = DiskCache.open(folder.getRoot(), 1, 2, 20);
    put(cache, "a", "1234567");
    put(cache, "b", "1234567");
    assertNull(cache.get("c"));
    // Reading a leaves b least recently used, so adding c evicts b rather than a.
    assertNotNull(cache.get("a"));
    put(cache, "c", "1234567");

    assertNull(cache.get("b"));
    assertEquals("RDY", cache.get("a").getString(1));
    DiskCache reopened = DiskCache.open(folder.getRoot(), 1, 2, 20);
    assertEquals('1', reopened.get("c").getInputStream(0).read());
    assertNotNull(reopened.get("a"));
  }
}
