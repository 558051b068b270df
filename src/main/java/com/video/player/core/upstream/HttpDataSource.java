/*
 * Its exception wraps either a message, which NetworkDataSource uses for a bad status, or an
 * underlying IOException as the cause.
 */
package com.video.player.core.upstream;

import java.io.IOException;

/** Only its exception type is used here. */
public final class HttpDataSource {
    public static final class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
