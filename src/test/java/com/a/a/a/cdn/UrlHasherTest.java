/*
 * Checks that UrlHasher hashes a URL as upper-case SHA-1 hex without its query, and builds the CDN
 * manifest and info URLs from that hash in lower case.
 */
package com.a.a.a.cdn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHasherTest {
    @Test
    public void hashesIgnoreTheQuery() {
        // The expected value is the well-known SHA-1 of "abc".
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", UrlHasher.sha1Hex("abc"));
        assertEquals(UrlHasher.sha1Hex("abc"), UrlHasher.sha1Hex("abc?x=1"));
    }

    @Test
    public void cdnUrlsAreBuiltFromLowerCaseHashes() {
        String sha = UrlHasher.sha1Hex("http://videos.example/clip.mp4").toLowerCase();
        assertEquals("https://media.video-cdn.example/player/cdn/0.0.1/" + sha + "/dash/manifest.mpd",
                UrlHasher.manifestUrl("http://videos.example/clip.mp4?t=1"));
        // The hash comes from the http form while infoUrl is given an https URL, so the scheme
        // does not change the hash either.
        assertEquals("http://media.video-cdn.example/resource-maps/" + sha + "/info.json",
                UrlHasher.infoUrl("https://videos.example/clip.mp4?t=1"));
    }
}
