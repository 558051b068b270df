/*
 * Runs the library end to end against CdnServer. It publishes two tracks of two items and an info
 * document listing them, resolves a video through MediaSource, and lets ManifestLoader fill the
 * cache. It then reads one item through CdnDataSource. Results are printed, not asserted, and
 * every wait is a bounded poll.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import cdn.CdnServer;

import com.a.a.a.cdn.CdnDataSource;
import com.a.a.a.cdn.ManifestLoader;
import com.a.a.a.cdn.MediaSource;
import com.a.a.a.cdn.UrlHasher;
import com.app.sdk.core.cdn.download.CacheManager;
import com.video.player.core.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the CDN stand-in, then uses the library as a caller does. Run by the README's example command. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String MEDIA = "http://media.video-cdn.example/v/";

    @Test
    public void run() throws Exception {
        CdnServer cdn = new CdnServer(Files.createTempDirectory("cdn").toFile());
        cdn.useAsHttpProxy();
        String video = "http://videos.example/clip.mp4";
        StringBuilder tracks = new StringBuilder();
        for (String track : new String[] {"low", "high"}) {
            // Tracks are comma-separated; each item gives its URL, a size and a files array
            // holding its key.
            tracks.append(tracks.length() == 0 ? "" : ",").append("{\"items\":[");
            for (int i = 0; i < 2; i++) {
                String key = track + i;
                cdn.publish(MEDIA + key, "segment " + key + " of " + video);
                tracks.append(i == 0 ? "" : ",").append("{\"url\":\"" + MEDIA + key + "\",\"size\":1,\"files\":[\"" + key + "\"]}");
            }
            tracks.append("]}");
        }
        // The info document is placed at the info URL built from the video's manifest URL, the
        // same address given to ManifestLoader below.
        String infoUrl = UrlHasher.infoUrl(UrlHasher.manifestUrl(video));
        cdn.publish(infoUrl, "{\"tracks\":[" + tracks + "]}");

        Context context = RuntimeEnvironment.getApplication();
        CacheManager cache = CacheManager.getInstance(context);

        final String[] resolved = new String[1];
        new MediaSource() {
            @Override
            public void onUriResolved(Uri uri, boolean fromCdn) {
                resolved[0] = uri + " fromCdn=" + fromCdn;
            }
        }.open(Uri.parse(video));
        // Polls for up to about 10 seconds, idling the main looper each pass so that callbacks
        // posted to it can run.
        for (int i = 0; i < 1000 && resolved[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("resolved: " + resolved[0]);

        CountDownLatch ready = new CountDownLatch(1);
        new ManifestLoader(Uri.parse(infoUrl), true, ready::countDown);
        // Waits at most 10 seconds and ignores whether the callback came; the poll below checks
        // the outcome.
        ready.await(10, TimeUnit.SECONDS);
        String[] bodies = {};
        for (int i = 0; i < 500 && bodies.length < 4; i++) {
            Thread.sleep(10);
            // Body files are named key+"0", so four of them mean all 2×2 items are cached.
            bodies = new File(cache.getCacheDir()).list((dir, name) -> name.endsWith("0"));
        }
        System.out.println("items cached: " + bodies.length);

        String item = MEDIA + "high1";
        // Checked before reading. If the URL is not indexed, null gives the name "null0", which
        // does not exist, so "network" is printed.
        boolean fromCache = new File(cache.getCacheDir(), cache.findUrl(item) + "0").exists();
        CdnDataSource source = new CdnDataSource(context, "example", null);
        source.open(new DataSpec(Uri.parse(item), 0, -1, null, 0));
        byte[] buffer = new byte[256];
        int total = 0;
        // Each read fills the buffer from offset total; the loop stops at the first return of 0 or
        // less.
        for (int n; (n = source.read(buffer, total, buffer.length - total)) > 0; ) {
            total += n;
        }
        source.close();
        System.out.println("read " + total + " bytes from the " + (fromCache ? "cache" : "network") + ": " + new String(buffer, 0, total));
        cache.close();
        cdn.stop();
    }
}
