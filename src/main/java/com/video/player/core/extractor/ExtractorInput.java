/*
 * A contract for reading a stream strictly forward in exact amounts. Each failure surfaces as one
 * of the upstream IOException types, as EOFException, or as InterruptedException.
 */
package com.video.player.core.extractor;

import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;

import java.io.EOFException;

public interface ExtractorInput {
    /** The position in the stream of the next byte to be read. */
    long getPosition();

    /**
     * Reads length bytes; returns false if the input ends before the first of them and
     * allowEndOfInput is set, and throws EOFException if it ends anywhere else.
     */
    boolean tryReadFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException;

    /**
     * Behaves like tryReadFully with end of input not allowed, so an end before all length bytes
     * always throws EOFException.
     */
    void readFully(byte[] target, int offset, int length) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException;

    /**
     * Moves past length bytes without returning them; an end of input before that throws
     * EOFException.
     */
    void skipFully(int length) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException;
}
