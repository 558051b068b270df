/*
 * One shared instance, reached through getInstance, serves every caller.
 */
package com.video.player.core.analytics;

import android.util.Log;

/** Writes each cache lookup to the log under the tag "CacheAnalytics". */
public final class CacheAnalytics {
    private static final CacheAnalytics INSTANCE = new CacheAnalytics();

    public static CacheAnalytics getInstance() {
        return INSTANCE;
    }

    public void onCacheLookup(String key, boolean hit, long bytes) {
        // For example, a hit on key k with 10 bytes logs hit k 10, which is the message the tests
        // read back.
        Log.i("CacheAnalytics", (hit ? "hit " : "miss ") + key + " " + bytes);
    }
}
