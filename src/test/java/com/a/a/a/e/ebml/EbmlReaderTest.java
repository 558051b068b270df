/*
 * Feeds hand-built EBML bytes through EbmlReader and records each ElementSink callback as a
 * string, so one list shows both the order and the values reported. Each test writes hex to a
 * temporary file, opens it as an ExtractorInput and calls read until it returns false. The sink
 * maps element IDs to the reader's element types, and an ID it does not know is skipped with no
 * callback.
 */
package com.a.a.a.e.ebml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.video.player.core.extractor.DefaultExtractorInput;
import com.video.player.core.extractor.ExtractorInput;
import com.video.player.core.upstream.AssetDataSource;
import com.video.player.core.upstream.ContentDataSource;
import com.video.player.core.upstream.DataSpec;
import com.video.player.core.upstream.FileDataSource;
import com.video.player.core.upstream.HttpDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EbmlReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();

    // 0: skipped, 1: master, 2: integer, 3: string, 4: binary, 5: float
    private final ElementSink sink = new ElementSink() {
        @Override
        public int getElementType(int id) {
            switch (id) {
                case 0x1A45DFA3:
                case 0x18538067:
                    return 1;
                case 0x4286:
                    return 2;
                case 0x4282:
                    return 3;
                case 0xA3:
                    return 4;
                case 0x4489:
                    return 5;
                // Any other ID, such as 0xEC in the first test, gets 0 and produces no event.
                default:
                    return 0;
            }
        }

        @Override
        public void startMaster(int id, long contentPosition, long contentSize) {
            events.add("start " + Integer.toHexString(id) + " at " + contentPosition + " size " + contentSize);
        }

        @Override
        public void endMaster(int id) {
            events.add("end " + Integer.toHexString(id));
        }

        @Override
        public void integerElement(int id, long value) {
            events.add("int " + value);
        }

        @Override
        public void stringElement(int id, String value) {
            events.add("string " + value);
        }

        @Override
        public void floatElement(int id, double value) {
            events.add("float " + value);
        }

        @Override
        public void binaryElement(int id, int contentSize, ExtractorInput input) throws AssetDataSource.AssetDataSourceException,
                ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
                HttpDataSource.HttpDataSourceException, EOFException, InterruptedException {
            // The sink reads the content from input itself; it reads all contentSize bytes, which
            // is 3 in the first test.
            byte[] data = new byte[contentSize];
            input.readFully(data, 0, contentSize);
            events.add("binary " + Arrays.toString(data));
        }
    };

    private final EbmlReader reader = new EbmlReader();

    private ExtractorInput inputOf(String hex) throws Exception {
        File file = folder.newFile();
        // The leading 01 byte keeps BigInteger from dropping leading zero bytes, as in "00", or
        // adding a sign byte before a high first byte; copyOfRange then removes it, leaving
        // exactly the hex bytes.
        byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
        Files.write(file.toPath(), Arrays.copyOfRange(bytes, 1, bytes.length));
        FileDataSource source = new FileDataSource();
        source.setFilePath(file.getPath());
        source.open(new DataSpec(null, 0, -1, null, 0));
        reader.setOutput(sink);
        return new DefaultExtractorInput(source, 0);
    }

    @Test
    public void elementsReachTheSinkInOrder() throws Exception {
        // Size byte A0 means 32 content bytes after 4 ID bytes and 1 size byte, hence "at 5". The
        // inner 8B means 11, covering the integer (4 bytes) and the string (7 bytes). 3FC00000 is
        // 1.5 as an IEEE 754 single, and the EC element completes the 32 bytes but is skipped.
        ExtractorInput input = inputOf("1A45DFA3A0" + "185380678B" + "42868101" + "4282847765626D"
                + "4489843FC00000" + "A383010203" + "EC820000");
        // read returns true while elements remain, so the empty loop drains the input.
        while (reader.read(input)) {
        }
        assertEquals(Arrays.asList("start 1a45dfa3 at 5 size 32", "start 18538067 at 10 size 11", "int 1", "string webm",
                "end 18538067", "float 1.5", "binary [1, 2, 3]", "end 1a45dfa3"), events);
        // After everything is consumed, further calls still return false.
        assertFalse(reader.read(input));
    }

    @Test
    public void malformedElementsAreRejected() throws Exception {
        // In order: an integer claiming 9 content bytes, a lone zero byte that cannot start a
        // variable-length number ("varint" expected), and a 3-byte float ("size" expected for both
        // numbers).
        for (String hex : new String[] {"4286890000000000000000000001", "00", "448983000000"}) {
            // reset clears the state left by the previous failed input.
            reader.reset();
            ExtractorInput input = inputOf(hex);
            try {
                reader.read(input);
                fail(hex);
            } catch (IllegalStateException expected) {
                assertTrue(expected.getMessage(), hex.equals("00") ? expected.getMessage().contains("varint")
                        : expected.getMessage().contains("size"));
            }
        }
        // No event reached the sink, so each rejection comes before any callback.
        assertTrue(events.isEmpty());
    }
}
