/*
 * Downloads a CDN manifest in the background, hands it to CacheManager and can queue a download
 * for every item of every track. The constructor starts this work at once on its own pool of eight
 * threads. Once the manifest parses and has at least two tracks, prefetch submits one DownloadTask
 * per item onto the same pool, and then the Listener is told the manifest is ready. release drops
 * the URI and listener and clears the manifest; if no manifest was loaded, the resulting failure
 * is ignored.
 */
package com.a.a.a.cdn;

import android.net.Uri;

import com.startapp.android.publish.gson.Gson;
import com.app.sdk.core.cdn.download.CacheManager;
import com.app.sdk.core.cdn.download.DownloadTask;
import com.video.player.core.cdn.model.CacheSource;
import com.video.player.core.util.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ManifestLoader {
    private static int cpuCount;
    private static final TimeUnit keepAliveUnit;
    private final ThreadPoolExecutor executor;
    Listener listener;
    CacheSource manifest;
    private final BlockingQueue<Runnable> queue;
    Uri uri;

    public interface Listener {
        void onManifestReady();
    }

    static {
        keepAliveUnit = TimeUnit.SECONDS;
        cpuCount = Runtime.getRuntime().availableProcessors();
    }

    public void release() {
        try {
            this.uri = null;
            this.listener = null;
            this.manifest.clear();
        } catch (Exception e) {
        }
    }

    public ManifestLoader(Uri videoUri, final boolean prefetch, Listener listener) {
        this.listener = listener;
        this.uri = videoUri;
        this.queue = new LinkedBlockingQueue<>();
        // Sets eight core and maximum threads with a one-second keep-alive and an unbounded queue,
        // so extra tasks wait instead of being rejected; allowCoreThreadTimeOut lets idle threads
        // end once the queue drains.
        this.executor = new ThreadPoolExecutor(8, 8, 1L, keepAliveUnit, this.queue);
        this.executor.allowCoreThreadTimeOut(true);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure, including checkNotNull on a missing CacheManager, ends the task
                    // silently without calling the listener.
                    ManifestLoader.this.manifest = ManifestLoader.this.fetchManifest(ManifestLoader.this.uri.toString());
                    if (ManifestLoader.this.manifest != null) {
                        Preconditions.checkNotNull(CacheManager.peekInstance()).setSource(ManifestLoader.this.manifest);
                        int videoTracks = ManifestLoader.this.manifest.getTrackCount();
                        // A manifest with fewer than two tracks is still registered with
                        // CacheManager, but it is neither prefetched nor reported to the listener.
                        if (videoTracks >= 2) {
                            ManifestLoader.this.prefetch(videoTracks, prefetch);
                            // Checked again because release may have cleared the listener while
                            // the fetch ran.
                            if (ManifestLoader.this.listener != null) {
                                ManifestLoader.this.listener.onManifestReady();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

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
     * Always returns true, and a false shouldPrefetch skips every download. For each track i and
     * item j, the download is queued only when getFileName(i, j, 0) resolves inside the cache
     * directory or is null. A failure on one item is printed and the loop moves on to the next.
     */
    protected boolean prefetch(int videoTracks, boolean shouldPrefetch) {
        if (!shouldPrefetch) {
            return true;
        }
        for (int i = 0; i < videoTracks; i++) {
            int videoBands = this.manifest.getItemCount(i);
            for (int j = 0; j < videoBands; j++) {
                String videoUrl = this.manifest.getUrl(i, j);
                try {
                    String name = this.manifest.getFileName(i, j, 0);
                    if (name != null && !isInCacheDir(name)) {
                        continue;
                    }
                    // Downloads share the executor with the manifest task, so at most eight run at
                    // once and the rest wait in the queue.
                    this.executor.execute(new DownloadTask(videoUrl, this.manifest.getSize(i, j), name));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Canonicalizes the cache directory and the joined path, which resolves ".." segments, then
     * walks up the target's parents. It is true only when the base is a strict ancestor: "a/b.mp4"
     * reaches the base through cacheDir/a and gives true, "../x" climbs to the root without a
     * match and gives false, and "." resolves to the base itself and gives false.
     */
    private static boolean isInCacheDir(String name) throws IOException {
        String cacheDir = Preconditions.checkNotNull(CacheManager.peekInstance()).getCacheDir();
        File base = new File(cacheDir).getCanonicalFile();
        File target = new File(cacheDir + File.separator + name).getCanonicalFile();
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the lines without separators; an IOException part-way through returns the text read so
     * far.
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
