/*
 * A reader opens a spec, reads until -1, then closes; any call may fail with any of the four
 * upstream exception types.
 */
package com.video.player.core.upstream;

public interface DataSource {
    /** Returns the number of bytes that can be read, or -1 when that is unknown. */
    long open(DataSpec dataSpec) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException;

    /** Returns the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException;

    /**
     * Releases what open acquired; the implementations here may be closed after a failed open, and
     * they clear their handles even when closing throws.
     */
    void close() throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException;
}
