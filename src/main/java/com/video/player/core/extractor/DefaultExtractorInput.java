/*
 * Turns a DataSource, which may return fewer bytes than asked, into reads and skips that either
 * complete or throw. Read calls repeat until the requested count arrives, and position advances by
 * each chunk so getPosition always names the next unread byte. Skipping reads into a private
 * scratch buffer and throws the bytes away. The caller opens and closes the source; this class
 * only reads from it.
 */
package com.video.player.core.extractor;

import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;
import com.video.player.core.upstream.DataSource;

import java.io.EOFException;

/** An ExtractorInput over an opened DataSource whose next byte is at the given stream position. */
public final class DefaultExtractorInput implements ExtractorInput {
    private final DataSource dataSource;
    /**
     * Discard buffer for skipFully; its length of 4096 caps each skip chunk.
     */
    private final byte[] scratch = new byte[4096];
    private long position;

    public DefaultExtractorInput(DataSource dataSource, long position) {
        this.dataSource = dataSource;
        this.position = position;
    }

    @Override
    public long getPosition() {
        return this.position;
    }

    @Override
    public boolean tryReadFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
        int done = 0;
        while (done < length) {
            // Thread.interrupted clears the interrupt flag as it checks it, so the thrown
            // InterruptedException is the only remaining sign of the interrupt.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int read = this.dataSource.read(target, offset + done, length - done);
            if (read == -1) {
                // Only an end before the first byte is a clean end. If, say, 2 of 4 bytes have
                // arrived, the end throws EOFException with position already moved on by 2.
                if (allowEndOfInput && done == 0) {
                    return false;
                }
                throw new EOFException();
            }
            done += read;
            this.position += read;
        }
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
        tryReadFully(target, offset, length, false);
    }

    @Override
    public void skipFully(int length) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
        while (length > 0) {
            // For example, skipping 10000 bytes reads 4096, then 4096, then 1808.
            int chunk = Math.min(length, this.scratch.length);
            readFully(this.scratch, 0, chunk);
            length -= chunk;
        }
    }
}
