/*
 * Builds a two-track manifest, serves it and its media from CdnServer, and checks that
 * ManifestLoader indexes every item URL and prefetches each body into the cache directory. An
 * extra item whose file name is ../out checks that no file lands outside that directory. Finally
 * it reads the loader's private executor by reflection to confirm its threads have ended.
 */
package com.a.a.a.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cdn.CdnServer;

import com.app.sdk.core.cdn.download.CacheManager;
import com.video.player.core.upstream.DataSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManifestLoaderTest {
    private static final String MEDIA = "http://media.video-cdn.example/v/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CdnServer cdn;
    private CacheManager cache;

    @Before
    public void start() throws Exception {
        cdn = new CdnServer(folder.getRoot());
        cdn.useAsHttpProxy();
        cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        cache.close();
        cdn.stop();
    }

    @Test
    public void twoTrackManifestIsIndexedAndPrefetched() throws Exception {
        StringBuilder json = new StringBuilder("{\"tracks\":[");
        for (String track : new String[] {"a", "b"}) {
            json.append(track.equals("a") ? "{\"items\":[" : ",{\"items\":[");
            for (int i = 0; i < 2; i++) {
                cdn.publish(MEDIA + track + i, "body of " + track + i);
                // Each item has size 9 and a single file named after it, e.g. track a, item 0
                // gives file a0.
                json.append(i == 0 ? "" : ",").append("{\"url\":\"" + MEDIA + track + i + "\",\"size\":9,\"files\":[\"" + track + i + "\"]}");
            }
            json.append("]}");
        }
        cdn.publish(MEDIA + "out", "outside");
        // The replace puts the outside item right after a0 in track a, with no size field.
        String manifest = json.append("]}").toString().replace("\"a0\"]}", "\"a0\"]},{\"url\":\"" + MEDIA + "out\",\"files\":[\"../out\"]}");
        cdn.publish(MEDIA + "info.json", manifest);

        CountDownLatch ready = new CountDownLatch(1);
        // The latch opens when the loader calls back, and the wait is bounded to 10 seconds.
        ManifestLoader loader = new ManifestLoader(Uri.parse(MEDIA + "info.json"), true, ready::countDown);
        assertTrue(ready.await(10, TimeUnit.SECONDS));

        for (String key : new String[] {"a0", "a1", "b0", "b1"}) {
            File body = new File(cache.getCacheDir(), key + "0");
            // Prefetching runs in the background, so the test waits up to 500 times 10 ms for
            // value file 0 of the key to appear.
            for (int i = 0; i < 500 && !body.exists(); i++) {
                Thread.sleep(10);
            }
            assertEquals(key, cache.findUrl("https://media.video-cdn.example/v/" + key));
            CdnDataSource source = new CdnDataSource(RuntimeEnvironment.getApplication(), "test", null);
            byte[] buffer = new byte[32];
            // open is expected to report 10 although the manifest says 9, matching the 10
            // characters of a body such as body of a0.
            assertEquals(10, source.open(new DataSpec(Uri.parse(MEDIA + key), 0, -1, null, 0)));
            assertEquals("body of " + key, new String(buffer, 0, source.read(buffer, 0, 32)));
            source.close();
        }
        // Gives any write of the outside item time to happen before the check.
        Thread.sleep(200);
        assertFalse(new File(cache.getCacheDir(), "../out0").exists());

        Field executor = ManifestLoader.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(loader);
        // Polls for up to three seconds for the pool to shrink to no threads.
        for (int i = 0; i < 300 && pool.getPoolSize() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, pool.getPoolSize());
    }
}
