/*
 * Exercises CacheManager, the single instance reached through getInstance, in a SuperCache folder
 * under the app's cache directory. An entry keeps its body in file key+"0", and a companion
 * key+"1" file decides whether it counts as ready. A URL index maps URLs to entry keys, and tests
 * close and reopen the instance to see what survives.
 */
package com.app.sdk.core.cdn.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cdn.CdnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

  private static final String URL = "http://media.video-cdn.example/v/a";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  private CacheManager cache;

  @Before
  public void open() {
    cache = CacheManager.getInstance(context);
  }

  @After
  public void close() {
    // peekInstance gives the current instance without creating one; closing it here keeps state
    // out of the next test.
    if (CacheManager.peekInstance() != null)
      CacheManager.peekInstance().close();
  }

  @Test
  public void committedEntryIsReadyAfterReopen() throws Exception {
    assertEquals(new File(context.getCacheDir(), "SuperCache").getAbsolutePath(), cache.getCacheDir());
    CacheManager.CacheEntry entry = cache.openEntry("k");
    assertFalse(entry.isReady());
    entry.getOutput().write("body".getBytes());
    entry.commit();
    assertTrue(entry.isReady());

    cache.close();
    // close also drops the instance, so the next getInstance builds a new one from disk.
    assertNull(CacheManager.peekInstance());
    cache = CacheManager.getInstance(context);
    assertTrue(cache.openEntry("k").isReady());
    assertEquals("body", new String(Files.readAllBytes(new File(cache.getCacheDir(), "k0").toPath())));
  }

  @Test
  public void entryWithoutReadyMarkIsRemoved() throws Exception {
    Files.write(new File(cache.getCacheDir(), "k0").toPath(), "part".getBytes());
    // A key+"1" file holding "NO" marks k0 as unfinished: opening "k" reports not ready and
    // deletes k0.
    Files.write(new File(cache.getCacheDir(), "k1").toPath(), "NO".getBytes());
    assertFalse(cache.openEntry("x").isReady());
    assertFalse(cache.openEntry("k").isReady());
    assertFalse(new File(cache.getCacheDir(), "k0").exists());
  }

  @Test
  public void urlIndexIgnoresSchemeAndCountPersists() {
    assertTrue(cache.addUrl("http://h.example/a", "k"));
    // The same host and path under another scheme counts as the same URL, so the add is refused
    // and the first key stays.
    assertFalse(cache.addUrl("https://h.example/a", "other"));
    assertEquals("k", cache.findUrl("https://h.example/a"));
    assertEquals(1, cache.size());
    cache.close();
    cache = CacheManager.getInstance(context);
    // After reopening, the scheme-less form finds nothing, while getCount is 2: the URL added
    // before close plus k2.
    assertNull(cache.findUrl("h.example/a"));
    assertTrue(cache.addUrl("h.example/b", "k2"));
    assertEquals(2, cache.getCount());
  }

  @Test
  public void downloadFillsEntryAndIndexesUrlOnlyOnSuccess() throws Exception {
    CdnServer cdn = new CdnServer(folder.getRoot());
    cdn.useAsHttpProxy();
    try {
      cdn.publish(URL, "body of a");
      // run is called directly, so the download finishes on this thread before the checks. The
      // missing path gets a 404 from CdnServer, which leaves neither an index entry nor an m0
      // file.
      new DownloadTask(URL, true, "a").run();
      assertEquals("a", cache.findUrl(URL));
      assertEquals("body of a", new String(Files.readAllBytes(new File(cache.getCacheDir(), "a0").toPath())));

      new DownloadTask(URL + "/missing", true, "m").run();
      assertNull(cache.findUrl(URL + "/missing"));
      assertFalse(new File(cache.getCacheDir(), "m0").exists());
    } finally {
      cdn.stop();
    }
  }
}
