/*
 * Reads a local file through RandomAccessFile, counting bytesRemaining down so reads stop at the
 * spec's end even when the file goes on. open takes the path from setFilePath rather than from the
 * spec's URI, so setFilePath must be called first. Every IOException leaves as
 * FileDataSourceException.
 */
package com.video.player.core.upstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads the file set by setFilePath, from the spec's position, for its length or to the end. */
public final class FileDataSource implements DataSource {
    private String filePath;
    private RandomAccessFile file;
    private long bytesRemaining;

    public static final class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            this.file = new RandomAccessFile(this.filePath, "r");
            this.file.seek(dataSpec.absoluteStreamPosition);
            // With length -1 the rest of the file is the count: a 10-byte file opened at 3 gives
            // 7, and opened at 12 gives -2, which the next check turns into an EOFException.
            this.bytesRemaining = dataSpec.length == -1 ? this.file.length() - dataSpec.absoluteStreamPosition : dataSpec.length;
            if (this.bytesRemaining < 0) {
                throw new EOFException();
            }
            return this.bytesRemaining;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        if (this.bytesRemaining == 0) {
            return -1;
        }
        try {
            // Each request is cut to what remains, so a 7-byte remainder read 3 at a time returns
            // at most 3, 3 and 1, then -1 from the zero check above.
            int bytesRead = this.file.read(buffer, offset, (int) Math.min(this.bytesRemaining, readLength));
            if (bytesRead > 0) {
                this.bytesRemaining -= bytesRead;
            }
            return bytesRead;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        try {
            if (this.file != null) {
                this.file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            // Clearing the handle in finally means a later close does nothing, even if this one
            // threw.
            this.file = null;
        }
    }
}
