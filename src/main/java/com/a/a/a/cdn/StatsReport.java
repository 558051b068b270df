/*
 * Holds the fields of a stats message and renders them as a one-line JSON object by string
 * concatenation.
 */
package com.a.a.a.cdn;

import android.net.Uri;

public class StatsReport {
    private String cdnBaseUrl = "media.video-cdn.example/player/cdn/0.0.1";
    private String ops;
    private String pageId;
    private String videoUrl;

    public void setVideoUrl(Uri uri) {
        this.videoUrl = uri.toString();
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setOps(String ops) {
        this.ops = ops;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        // cdnBaseUrl is inserted without escaping; an unset field makes escape return null, which
        // appears as the text null inside quotes.
        return "{ \"cdnBaseUrl\":\"" + this.cdnBaseUrl + "\", \"videoUrl\":\"" + escape(this.videoUrl) + "\", \"ops\":\"" + escape(this.ops) + "\", \"pageId\":\"" + escape(this.pageId) + "\"}";
    }

    // Keeps quotes and backslashes in values from breaking the JSON text
    private static String escape(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
