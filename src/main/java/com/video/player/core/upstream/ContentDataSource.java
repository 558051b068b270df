/*
 * Its exception, like the asset one, has only the implicit no-argument constructor.
 */
package com.video.player.core.upstream;

import java.io.IOException;

/** Only its exception type is used here. */
public final class ContentDataSource {
    public static final class ContentDataSourceException extends IOException {
    }
}
