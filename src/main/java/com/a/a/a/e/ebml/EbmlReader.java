/*
 * Reads EBML element headers and simple values from an ExtractorInput and pushes them to an
 * ElementSink, one event per read call. Each element is an ID varint followed by a size varint.
 * The sink's getElementType decides whether the payload is skipped, entered as a master, decoded
 * as an integer, string or float, or handed over as binary. A stack of open masters with their end
 * offsets lets read emit endMaster once the position reaches a master's end. state records which
 * header field comes next: 0 for the ID, 1 for the size, 2 for the payload. setOutput must be
 * called before read.
 */
package com.a.a.a.e.ebml;

import com.video.player.core.ParserException;
import com.video.player.core.extractor.ExtractorInput;
import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;
import com.video.player.core.util.Preconditions;

import java.io.EOFException;
import java.nio.charset.Charset;
import java.util.Stack;

final class EbmlReader implements ElementReader {
    private final byte[] buffer = new byte[8];
    private int elementId;
    private long elementSize;
    /**
     * An entry is pushed on entering a master and popped on reaching its end offset, so the stack
     * size equals the current nesting depth.
     */
    private final Stack<ElementInfo> elementStack = new Stack<>();
    private ElementSink output;
    private int state;
    private final VarintReader varintReader = new VarintReader();

    private static final class ElementInfo {
        private final long endOffset;
        private final int elementId;

        private ElementInfo(int elementId, long endOffset) {
            this.elementId = elementId;
            this.endOffset = endOffset;
        }
    }

    @Override
    public void setOutput(ElementSink output) {
        this.output = output;
    }

    @Override
    public void reset() {
        this.state = 0;
        this.elementStack.clear();
        this.varintReader.reset();
    }

    @Override
    public boolean read(ExtractorInput input) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, ParserException, EOFException, InterruptedException {
        Preconditions.checkState(this.output != null);
        while (true) {
            // With the stack empty the element is top-level and has no end to check; otherwise a
            // position at or past the innermost master's end closes that master first.
            if (this.elementStack.isEmpty() || input.getPosition() < this.elementStack.peek().endOffset) {
                if (this.state == 0) {
                    // End of input before an ID gives -1, and read returns false to signal that
                    // the stream is finished; the ID keeps its length marker bits.
                    long elementId = this.varintReader.readVarint(input, true, false);
                    if (elementId == -1) {
                        return false;
                    }
                    this.elementId = (int) elementId;
                    this.state = 1;
                }
                if (this.state == 1) {
                    // The size has its length marker removed, so a one-byte size 0x85 gives 5.
                    this.elementSize = this.varintReader.readVarint(input, false, true);
                    this.state = 2;
                }
                // 0: skipped, 1: master, 2: integer, 3: string, 4: binary, 5: float
                int elementType = this.output.getElementType(this.elementId);
                switch (elementType) {
                    case 0:
                        input.skipFully((int) this.elementSize);
                        // A skipped element emits no event, so the loop continues to the next
                        // header instead of returning.
                        this.state = 0;
                        continue;
                    case 1:
                        long elementContentPosition = input.getPosition();
                        // Content starts right after the size: content at position 100 with size
                        // 40 ends at 140, and the first read at position 140 or later emits
                        // endMaster.
                        long elementEndPosition = elementContentPosition + this.elementSize;
                        this.elementStack.add(new ElementInfo(this.elementId, elementEndPosition));
                        this.output.startMaster(this.elementId, elementContentPosition, this.elementSize);
                        this.state = 0;
                        // Returns without reading the children, so the next call reads the first
                        // child header.
                        return true;
                    case 2:
                        // An integer is read big-endian from at most 8 bytes, the width of a long.
                        if (this.elementSize > 8) {
                            throw new IllegalStateException("Invalid integer size: " + this.elementSize);
                        }
                        this.output.integerElement(this.elementId, readInteger(input, (int) this.elementSize));
                        this.state = 0;
                        return true;
                    case 3:
                        if (this.elementSize > Integer.MAX_VALUE) {
                            throw new IllegalStateException("String element size: " + this.elementSize);
                        }
                        this.output.stringElement(this.elementId, readString(input, (int) this.elementSize));
                        this.state = 0;
                        return true;
                    case 4:
                        // The sink reads or skips the content itself from input, and parsing
                        // resumes wherever it leaves the position.
                        this.output.binaryElement(this.elementId, (int) this.elementSize, input);
                        this.state = 0;
                        return true;
                    case 5:
                        // Only a 4-byte single or an 8-byte double is accepted.
                        if (this.elementSize != 4 && this.elementSize != 8) {
                            throw new IllegalStateException("Invalid float size: " + this.elementSize);
                        }
                        this.output.floatElement(this.elementId, readFloat(input, (int) this.elementSize));
                        this.state = 0;
                        return true;
                    default:
                        throw new IllegalStateException("Invalid element type " + elementType);
                }
            } else {
                // The stack is popped before the sink is told, so the event carries the ID of the
                // master just closed.
                this.output.endMaster(this.elementStack.pop().elementId);
                return true;
            }
        }
    }

    private long readInteger(ExtractorInput input, int size) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
        long value = 0;
        // Reuses the 8-byte buffer; a size of 0 yields 0.
        input.readFully(this.buffer, 0, size);
        for (int i = 0; i < size; i++) {
            // Example: the bytes 0x01 0x2C give (1 << 8) | 44 = 300.
            value = (value << 8) | (this.buffer[i] & 255);
        }
        return value;
    }

    private double readFloat(ExtractorInput input, int size) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
        long value = readInteger(input, size);
        if (size == 4) {
            // Four bytes are reinterpreted as float bits, and the float is then widened to double.
            return Float.intBitsToFloat((int) value);
        }
        return Double.longBitsToDouble(value);
    }

    private String readString(ExtractorInput input, int size) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
            HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
        byte[] stringBytes = new byte[size];
        input.readFully(stringBytes, 0, size);
        return new String(stringBytes, Charset.forName("UTF-8"));
    }
}
