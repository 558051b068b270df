/*
 * Told the size of each network read, which is always above zero.
 */
package com.video.player.core.upstream;

public interface TransferListener {
    void onBytesTransferred(int bytes);
}
