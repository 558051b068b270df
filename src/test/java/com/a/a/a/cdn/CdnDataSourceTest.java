/*
 * Runs a CdnDataSource through a CdnServer proxy and the shared CacheManager, checking which reads
 * come from the cache and which from the network. The listener adds each reported byte count to
 * transferred, so a total of 0 means nothing came over the network. Each test gets a fresh
 * temporary folder for the server and closes the cache afterwards.
 */
package com.a.a.a.cdn;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CdnDataSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CdnServer cdn;
    private CacheManager cache;
    private final AtomicInteger transferred = new AtomicInteger();
    private CdnDataSource source;

    @Before
    public void start() throws Exception {
        cdn = new CdnServer(folder.getRoot());
        cdn.useAsHttpProxy();
        cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        source = new CdnDataSource(RuntimeEnvironment.getApplication(), "test", transferred::addAndGet);
    }

    @After
    public void stop() {
        cache.close();
        cdn.stop();
    }

    /**
     * Opens the spec, checks the length open returns, reads three bytes at a time so reads come
     * back partial, then closes the source.
     */
    private String read(String url, long position, long length, long expected) throws Exception {
        assertEquals(expected, source.open(new DataSpec(Uri.parse(url), position, length, null, 0)));
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[3];
        for (int n; (n = source.read(buffer, 0, 3)) != -1; ) {
            text.append(new String(buffer, 0, n));
        }
        source.close();
        return text.toString();
    }

    @Test
    public void indexedCachedUrlIsReadFromTheCacheAtItsPosition() throws Exception {
        CacheManager.CacheEntry entry = cache.openEntry("k");
        entry.getOutput().write("0123456789".getBytes());
        entry.commit();
        cache.addUrl("http://media.video-cdn.example/v/k", "k");
        cdn.publish("http://media.video-cdn.example/v/k", "network copy");

        // The URL is registered with http but read with https, so the test expects the scheme not
        // to affect lookup. Position 3 and length 4 of 0123456789 give 3456, and transferred stays
        // 0 because the network copy is never read.
        assertEquals("3456", read("https://media.video-cdn.example/v/k", 3, 4, 4));
        assertEquals(0, transferred.get());
        assertEquals("hit k 10", ShadowLog.getLogsForTag("CacheAnalytics").get(0).msg);
    }

    @Test
    public void otherUrlsAreReadFromTheNetwork() throws Exception {
        cdn.publish("http://media.video-cdn.example/v/n", "network body");
        assertEquals("body", read("http://media.video-cdn.example/v/n", 8, -1, 4));
        assertEquals("network body", read("http://media.video-cdn.example/v/n", 0, -1, 12));
        // 16 is the 4 bytes of the first read plus the 12 of the second, all from the network.
        assertEquals(16, transferred.get());

        // Key gone has no committed entry, so the test expects a logged miss with the 7 requested
        // bytes and the body from the network.
        cache.addUrl("http://media.video-cdn.example/v/n", "gone");
        assertEquals("network", read("http://media.video-cdn.example/v/n", 0, 7, 7));
        assertEquals("miss gone 7", ShadowLog.getLogsForTag("CacheAnalytics").get(0).msg);
    }
}
