/*
 * Opens one HttpURLConnection per open call, asks for the spec's byte range, and serves reads from
 * the response stream until bytesRemaining reaches zero or the stream ends. close clears the
 * stream and connection, so the object can be opened again. Failures leave as
 * HttpDataSourceException, for a non-2xx status or wrapping an IOException. The listener hears
 * only of bytes returned by read, not of bytes skipped in open.
 */
package com.video.player.core.upstream;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the spec's part of its URI over HTTP and tells the listener of the bytes it reads. */
public final class NetworkDataSource implements DataSource {
    /** What open answers when the response gives no length. */
    public long expectedLength = -1;
    private final TransferListener listener;
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream stream;
    private long bytesRemaining;

    public NetworkDataSource(Context context, TransferListener listener, String userAgent) {
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        try {
            this.connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            this.connection.setConnectTimeout(15000);
            this.connection.setReadTimeout(10000);
            this.connection.setRequestProperty("User-Agent", this.userAgent);
            long position = dataSpec.absoluteStreamPosition;
            // A Range header is sent only when the whole resource is not wanted: position 3 with
            // length 4 asks for bytes=3-6, and position 8 with length -1 asks for bytes=8-.
            if (position != 0 || dataSpec.length != -1) {
                String end = dataSpec.length == -1 ? "" : String.valueOf(position + dataSpec.length - 1);
                this.connection.setRequestProperty("Range", "bytes=" + position + "-" + end);
            }
            int code = this.connection.getResponseCode();
            // Integer division by 100 accepts any 2xx status, such as 200 or 206.
            if (code / 100 != 2) {
                throw new HttpDataSource.HttpDataSourceException("Response code " + code);
            }
            this.stream = this.connection.getInputStream();
            // A server that ignores the range sends it all from the start
            long skip = code == 200 ? position : 0;
            long contentLength = this.connection.getContentLengthLong();
            // An explicit length wins. Otherwise the count is the header length minus the bytes
            // still to skip, e.g. a 12-byte body with status 200 and position 8 leaves 4. With no
            // header the count stays -1, meaning unknown.
            this.bytesRemaining = dataSpec.length != -1 ? dataSpec.length : contentLength == -1 ? -1 : contentLength - skip;
            while (skip > 0) {
                long skipped = this.stream.skip(skip);
                // skip may return 0 before the end, so a single read decides: -1 means the body is
                // shorter than the position, and any other result counts as one byte skipped.
                if (skipped <= 0) {
                    if (this.stream.read() == -1) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }
            return this.bytesRemaining == -1 ? this.expectedLength : this.bytesRemaining;
        } catch (HttpDataSource.HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSource.HttpDataSourceException {
        if (this.bytesRemaining == 0) {
            return -1;
        }
        try {
            // When the count is unknown, readLength is used as given and reading goes on until the
            // stream returns -1.
            int bytesRead = this.stream.read(buffer, offset, this.bytesRemaining == -1 ? readLength : (int) Math.min(this.bytesRemaining, readLength));
            if (bytesRead > 0) {
                if (this.bytesRemaining != -1) {
                    this.bytesRemaining -= bytesRead;
                }
                if (this.listener != null) {
                    this.listener.onBytesTransferred(bytesRead);
                }
            }
            return bytesRead;
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e);
        }
    }

    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e);
        } finally {
            // The finally block still disconnects when closing the stream throws.
            this.stream = null;
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }
    }
}
