/*
 * Serves media bytes either from a locally cached file or from the network, and makes that choice
 * once per open call. open asks CacheManager for a cache key that matches the request URI and
 * records a lookup event. It then routes to the file source when the keyed file exists, and to the
 * network source otherwise. activeSource remembers the choice, so read and close go to the same
 * source. Calls must run open, then read, then close, and one instance serves one stream at a time
 * because the choice lives in a single field.
 */
package com.a.a.a.cdn;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.video.player.core.analytics.CacheAnalytics;
import com.app.sdk.core.cdn.download.CacheManager;
import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.DataSource;
import com.video.player.core.upstream.DataSpec;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;
import com.video.player.core.upstream.NetworkDataSource;
import com.video.player.core.upstream.TransferListener;

import java.io.File;

public final class CdnDataSource implements DataSource {
    private String cacheKey;
    /**
     * Holds -1 until the first open, 0 for the network and 1 for the cached file; any value other
     * than 0, including the initial -1, sends read and close to the file source.
     */
    private int activeSource = -1;
    private NetworkDataSource networkSource;
    private FileDataSource cacheSource;

    public CdnDataSource(Context context, String userAgent, TransferListener listener) {
        this.networkSource = new NetworkDataSource(context, listener, userAgent);
        this.cacheSource = new FileDataSource();
    }

    @Override
    public long open(DataSpec dataSpec) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException {
        String location = dataSpec.uri.toString();
        // A null or empty key means the URL has no cache entry, which leaves cachedFile null and
        // forces the network path.
        this.cacheKey = CacheManager.peekInstance().findUrl(location);
        File cachedFile = null;
        if (!TextUtils.isEmpty(this.cacheKey)) {
            // The cached file is named by the key with "0" appended inside the cache directory;
            // the analytics call reports whether it exists and passes its size if it does,
            // otherwise the requested length.
            cachedFile = new File(CacheManager.peekInstance().getCacheDir() + File.separator + this.cacheKey + "0");
            CacheAnalytics.getInstance().onCacheLookup(this.cacheKey, cachedFile.exists(), cachedFile.exists() ? cachedFile.length() : dataSpec.length);
        }
        if (cachedFile == null || !cachedFile.exists()) {
            this.activeSource = 0;
            this.networkSource.expectedLength = dataSpec.length;
            return this.networkSource.open(dataSpec);
        }
        this.cacheSource.setFilePath(cachedFile.getAbsolutePath());
        // Rebuilds the spec against the local path but keeps position, length, key and flags, so
        // an offset into the stream maps to the same offset in the file.
        DataSpec cacheSpec = new DataSpec(Uri.parse(cachedFile.getAbsolutePath()), dataSpec.absoluteStreamPosition, dataSpec.length, dataSpec.key, dataSpec.flags);
        this.activeSource = 1;
        return this.cacheSource.open(cacheSpec);
    }

    @Override
    public void close() throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException {
        if (this.activeSource == 0) {
            this.networkSource.close();
        } else {
            this.cacheSource.close();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException {
        return this.activeSource == 0 ? this.networkSource.read(buffer, offset, readLength) : this.cacheSource.read(buffer, offset, readLength);
    }
}
