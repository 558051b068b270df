/*
 * Its exception carries no message or cause, since it declares no constructor.
 */
package com.video.player.core.upstream;

import java.io.IOException;

/** Only its exception type is used here. */
public final class AssetDataSource {
    public static final class AssetDataSourceException extends IOException {
    }
}
