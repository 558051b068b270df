/*
 * Immutable: every field is final and set once by the constructor.
 */
package com.video.player.core.upstream;

import android.net.Uri;

/** A part of the data at a URI; a length of -1 reaches to the end. */
public final class DataSpec {
    public final Uri uri;
    /**
     * Offset of the first byte wanted; readers seek or skip to it before reading.
     */
    public final long absoluteStreamPosition;
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key, int flags) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }
}
