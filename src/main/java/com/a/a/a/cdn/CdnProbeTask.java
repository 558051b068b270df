/*
 * Decides on a background thread whether a CDN-hosted stream can be used, then reports the chosen
 * URI on the main thread. The task is executed with the info URL, and probe sends it a HEAD
 * request. A 200 with no error stream leads to a GET of the JSON manifest, parsed with Gson, which
 * is accepted only if every track has the same item count. Any other response goes to probeHead,
 * which repeats the HEAD with a time-based query and posts a stats report on failure.
 * onPostExecute passes the integer to onResult, which sends result 1 to the stream URI and
 * anything else to the fallback URI.
 */
package com.a.a.a.cdn;

import android.net.Uri;
import android.os.AsyncTask;

import com.startapp.android.publish.gson.Gson;
import com.video.player.core.cdn.model.CacheSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CdnProbeTask extends AsyncTask<URL, Void, Integer> {
    /**
     * Package-visible with no setter in this class; while it stays null, only source is notified.
     */
    Callback listener;
    MediaSource source;
    private Uri fallbackUri;
    private Uri streamUri;

    /**
     * Receives the resolved URI, with true when it is the stream URI and false when it is the
     * fallback.
     */
    public interface Callback {
        void onSourceResult(Uri uri, boolean fromCdn);
    }

    public CdnProbeTask(MediaSource source, Uri videoUrl, Uri fallbackVideoUrl) {
        this.source = source;
        this.streamUri = videoUrl;
        this.fallbackUri = fallbackVideoUrl;
    }

    @Override
    protected Integer doInBackground(URL... params) {
        return probe(params);
    }

    /**
     * Returns 1 when the stream is usable and 0 otherwise; every exception, whether from the
     * network or from malformed JSON, is caught and becomes 0.
     */
    protected Integer probe(URL... params) {
        Integer result;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) params[0].openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            int code = urlConnection.getResponseCode();
            // A non-null error stream counts as a failed response whatever the code is, and sends
            // control to the second HEAD probe.
            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream != null) {
                result = probeHead(0, params[0]);
            } else if (code == 200) {
                CacheSource manifest = fetchManifest(params[0].toString());
                // A null manifest, for example from an empty body, gives 0 without checking
                // tracks.
                if (manifest == null) {
                    result = 0;
                } else {
                    // Usable only if every track has as many items as the first one
                    int count = manifest.getTrackCount();
                    // Example: item counts 4, 4, 4 leave same true and give 1, while counts 4, 3
                    // stop at i = 1 with same false and give 0; with one track the loop body never
                    // runs, so the result is 1.
                    int firstItemCount = manifest.getItemCount(0);
                    boolean same = true;
                    int i = 1;
                    while (true) {
                        if (i >= count) {
                            break;
                        }
                        same = manifest.getItemCount(i) == firstItemCount;
                        if (!same) {
                            break;
                        }
                        i++;
                    }
                    result = same ? 1 : 0;
                }
            } else {
                result = probeHead(0, params[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            // Runs on every path, including thrown exceptions, so the probe connection is always
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    /**
     * Every branch of probe assigns result, so the switch never unboxes null; source and listener
     * are each notified only when non-null.
     */
    protected void onResult(Integer result) {
        switch (result) {
            case 1:
                if (this.source != null) {
                    this.source.onUriResolved(this.streamUri, true);
                }
                if (this.listener != null) {
                    this.listener.onSourceResult(this.streamUri, true);
                    return;
                }
                return;
            default:
                if (this.source != null) {
                    this.source.onUriResolved(this.fallbackUri, false);
                }
                if (this.listener != null) {
                    this.listener.onSourceResult(this.fallbackUri, false);
                    return;
                }
                return;
        }
    }

    /**
     * Returns the result argument unchanged unless the retry gets a 200 with no error stream, so
     * the caller's 0 becomes 1 or stays 0. The current time is appended as a query, so each retry
     * has a distinct URL. IOExceptions propagate to probe's catch.
     */
    private int probeHead(int result, URL url) throws IOException {
        URL urlWithNonce = new URL(url + "?" + System.currentTimeMillis());
        HttpURLConnection urlConnection = (HttpURLConnection) urlWithNonce.openConnection();
        try {
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            int code = urlConnection.getResponseCode();
            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream == null) {
                if (code == 200) {
                    result = 1;
                } else {
                    // Every failed retry posts a report before returning the unchanged result.
                    reportStats();
                }
            } else {
                reportStats();
            }
        } finally {
            urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Builds a report tagged "dash" that carries the fallback URI, and uses as page id the
     * lowercased SHA-1 of the stream URI with its query removed by sha1Hex. It then posts the
     * report's JSON text through StatsReporter.
     */
    private void reportStats() {
        StatsReport info = new StatsReport();
        info.setOps("dash");
        info.setVideoUrl(this.fallbackUri);
        info.setPageId(UrlHasher.sha1Hex(this.streamUri.toString()).toLowerCase());
        StatsReporter.send("https://jobs.video-cdn.example/job", info.toString());
    }

    /**
     * Uses a GET with a 15 s connect timeout and a 10 s read timeout. The status code is read but
     * not compared, so an error status surfaces as the IOException that getInputStream throws for
     * it. The stream is closed in finally even when parsing fails.
     */
    private CacheSource fetchManifest(String urlString) throws IOException {
        InputStream stream = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            urlConnection.setUseCaches(true);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            urlConnection.getResponseCode();
            stream = urlConnection.getInputStream();
            return new Gson().fromJson(readStream(stream), CacheSource.class);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Joins the lines with their line breaks dropped; an IOException part-way through returns the
     * text read so far.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        try {
            while (true) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            r.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }
}
