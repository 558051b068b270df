/*
 * Checks how MediaSource resolves a video URI. Manifest and file URIs pass through, a URL with a
 * consistent CDN manifest resolves to that manifest, and a missing or inconsistent manifest falls
 * back to the original. Recorder captures what onUriResolved receives, and resolve runs the main
 * looper so callbacks posted there get delivered. The last test posts a StatsReport through
 * StatsReporter and parses what the server received.
 */
package com.a.a.a.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import cdn.CdnServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {
    /**
     * Two tracks, each holding one item of size 2; the fallback test adds a second item to track a
     * so the tracks differ in length.
     */
    static final String TWO_TRACKS = "{\"tracks\":[{\"items\":[{\"url\":\"http://media.video-cdn.example/v/a0\",\"size\":2,\"files\":[\"a0\"]}]},"
            + "{\"items\":[{\"url\":\"http://media.video-cdn.example/v/b0\",\"size\":2,\"files\":[\"b0\"]}]}]}";
    private static final String VIDEO = "http://videos.example/clip.mp4?t=1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CdnServer cdn;

    static class Recorder extends MediaSource {
        Uri uri;
        Boolean fromCdn;

        @Override
        public void onUriResolved(Uri uri, boolean fromCdn) {
            this.uri = uri;
            this.fromCdn = fromCdn;
        }

        Recorder resolve(String url) throws InterruptedException {
            open(Uri.parse(url));
            // A null fromCdn means no answer yet; each turn sleeps 10 ms and runs pending
            // main-looper tasks, for up to ten seconds.
            for (int i = 0; i < 1000 && this.fromCdn == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @Before
    public void startCdn() throws Exception {
        cdn = new CdnServer(folder.getRoot());
        cdn.useAsHttpProxy();
    }

    @After
    public void stopCdn() {
        cdn.stop();
    }

    @Test
    public void mpdAndFileUrisResolveToThemselves() throws Exception {
        Recorder mpd = new Recorder().resolve("https://host.example/a/manifest.mpd");
        assertEquals("https://host.example/a/manifest.mpd", mpd.uri.toString());
        // An mpd URI counts as coming from the CDN and a file URI does not, though both come back
        // unchanged.
        assertTrue(mpd.fromCdn);
        Recorder file = new Recorder().resolve("file:///sdcard/clip.mp4");
        assertEquals("file:///sdcard/clip.mp4", file.uri.toString());
        assertFalse(file.fromCdn);
    }

    @Test
    public void consistentManifestResolvesToCdnManifest() throws Exception {
        // The manifest is published at the info URL derived from the manifest URL of VIDEO, which
        // is where the test expects resolution to look.
        cdn.publish(UrlHasher.infoUrl(UrlHasher.manifestUrl(VIDEO)), TWO_TRACKS);
        Recorder source = new Recorder().resolve(VIDEO);
        assertEquals(UrlHasher.manifestUrl(VIDEO), source.uri.toString());
        assertTrue(source.fromCdn);

        // Clearing fromCdn lets resolve wait for a second answer on the same instance.
        source.fromCdn = null;
        source.resolve("http://videos.example/other.mp4");
        assertEquals("http://videos.example/other.mp4", source.uri.toString());
        assertFalse(source.fromCdn);
    }

    @Test
    public void missingOrInconsistentManifestFallsBackToOriginal() throws Exception {
        Recorder missing = new Recorder().resolve(VIDEO);
        assertEquals(VIDEO, missing.uri.toString());
        assertFalse(missing.fromCdn);

        cdn.publish(UrlHasher.infoUrl(UrlHasher.manifestUrl(VIDEO)),
                TWO_TRACKS.replace("\"a0\"]}", "\"a0\"]},{\"url\":\"http://media.video-cdn.example/v/a1\",\"size\":2,\"files\":[\"a1\"]}"));
        Recorder inconsistent = new Recorder().resolve(VIDEO);
        assertEquals(VIDEO, inconsistent.uri.toString());
        assertFalse(inconsistent.fromCdn);
    }

    @Test
    public void statsReportReachesTheEndpointAsJson() {
        StatsReport report = new StatsReport();
        report.setOps("dash");
        // The quotes and space in the URL check that the report's JSON escapes them, since the
        // test parses it back.
        report.setVideoUrl(Uri.parse("http://videos.example/say \"hi\""));
        report.setPageId("abc");
        StatsReporter.send(cdn.url("/job"), report.toString());

        // send blocks until the response code arrives, so the post is already recorded here
        // without waiting.
        assertEquals(1, cdn.posts().size());
        JsonObject json = JsonParser.parseString(cdn.posts().get(0)).getAsJsonObject();
        assertEquals("http://videos.example/say \"hi\"", json.get("videoUrl").getAsString());
        assertEquals("dash", json.get("ops").getAsString());
        assertEquals("abc", json.get("pageId").getAsString());
    }
}
