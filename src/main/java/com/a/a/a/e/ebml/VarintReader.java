/*
 * Reads EBML variable-length integers of one to eight bytes, where the position of the highest set
 * bit in the first byte gives the total length. The first byte is read and its length found before
 * the rest is read. The reading field marks that the first byte is already held, so after a call
 * throws while reading the remaining bytes, the next call does not read the first byte again.
 * removeLengthMask decides whether the marker bit is cleared from the value, as for sizes, or
 * kept, as for IDs.
 */
package com.a.a.a.e.ebml;

import com.video.player.core.extractor.ExtractorInput;
import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;

import java.io.EOFException;

class VarintReader {
    private static final int[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    private final byte[] buffer = new byte[8];
    private int length;
    private int reading;

    public VarintReader() {
    }

    public void reset() {
        this.reading = 0;
        this.length = 0;
    }

    public long readVarint(ExtractorInput input, boolean allowEndOfInput, boolean removeLengthMask)
            throws AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
            FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException, EOFException,
            InterruptedException {
        if (this.reading == 0) {
            // With allowEndOfInput set, end of input before the first byte returns -1 instead of
            // throwing.
            if (!input.tryReadFully(this.buffer, 0, 1, allowEndOfInput)) {
                return -1L;
            }
            int firstByte = this.buffer[0] & 255;
            this.length = -1;
            // The position of the highest set bit in the first byte gives the total length
            int i = 0;
            while (true) {
                if (i >= LENGTH_MASKS.length) {
                    break;
                } else if ((LENGTH_MASKS[i] & firstByte) == 0) {
                    i++;
                } else {
                    this.length = i + 1;
                    break;
                }
            }
            // A zero first byte has no set bit, so it cannot start a varint.
            if (this.length == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }
            this.reading = 1;
        }
        input.readFully(this.buffer, 1, this.length - 1);
        if (removeLengthMask) {
            // Example: the bytes 0x40 0x7F give length 2 and mask 64; with the mask removed the
            // value is 0x007F = 127, and with it kept the value is 0x407F.
            this.buffer[0] = (byte) (this.buffer[0] & ~LENGTH_MASKS[this.length - 1]);
        }
        long value = 0;
        for (int i = 0; i < this.length; i++) {
            value = (value << 8) | (this.buffer[i] & 255);
        }
        this.reading = 0;
        return value;
    }

    /**
     * Returns the length of the last varint begun: -1 after a zero first byte, and 0 after reset.
     */
    public int getLength() {
        return this.length;
    }
}
