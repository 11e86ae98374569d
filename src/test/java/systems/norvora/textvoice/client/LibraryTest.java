/*
 * Checks three pieces of client code on their own: a Codec2 round trip through the native library,
 * the SafeBMPCodec text packing of bytes, and how AudioUtil.mixPCM merges a frame into a queue.
 */
package systems.norvora.textvoice.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import systems.norvora.textvoice.client.audio.AudioUtil;

import static org.junit.jupiter.api.Assertions.*;

class LibraryTest {
    @Test
    void codec2EncodesFramesOfEightBytesAndDecodesVoiceBack() throws Exception {
        // The shared library must be loaded before the wrappers are built.
        NativeLoader.loadCodec2();
        Codec2Wrapper encoder = new Codec2Wrapper(0);
        Codec2Wrapper decoder = new Codec2Wrapper(0);
        double energy = 0;
        for (int frame = 0; frame < 25; frame++) {
            short[] voiced = new short[160];
            for (int i = 0; i < 160; i++) {
                // Samples at 8000 per second, so each 160-sample frame spans 20 ms; frame 1,
                // sample 0 gives t = 0.02.
                double t = (frame * 160 + i) / 8000.0;
                // Peaks stay at or below 6000 + 3000 = 9000, well inside the short range.
                voiced[i] = (short) (6000 * Math.sin(2 * Math.PI * 150 * t) + 3000 * Math.sin(2 * Math.PI * 450 * t));
            }
            byte[] bits = encoder.encodeFrame(encoder.handle, voiced);
            assertEquals(8, bits.length);
            short[] decoded = decoder.decodeFrame(decoder.handle, bits);
            assertEquals(160, decoded.length);
            // Skips the first five frames; the 20 frames left give the 20 × 160 divisor of the RMS
            // below.
            if (frame >= 5) for (short sample : decoded) energy += sample * (double) sample;
        }
        assertTrue(Math.sqrt(energy / (20 * 160)) > 1000, "decoded voice is near silent");
        assertEquals(8, encoder.encodeFrame(encoder.handle, new short[100]).length, "a short frame is padded");
        encoder.close();
        decoder.close();
    }

    @Test
    void safeBmpCodecRoundTripsAnyLengthInCharsBelowTheSurrogates() {
        // A fixed seed gives the same bytes on each run.
        Random random = new Random(7);
        for (int length = 0; length < 40; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            // Puts 0xFF into the one-byte case.
            if (length == 1) data[0] = -1;
            String text = SafeBMPCodec.encode(data);
            text.chars().forEach(c -> assertTrue(c >= 0xA8 && c < 0xD800, Integer.toHexString(c)));
            byte[] decoded = SafeBMPCodec.decode(text);
            // Padding bits may give one more, zero, byte.
            assertArrayEquals(data, Arrays.copyOf(decoded, length));
            assertTrue(decoded.length <= length + 1);
        }
    }

    @Test
    void mixPcmTakesTheFirstFrameThenAddsClampedAndCut() {
        List<short[]> queue = new ArrayList<>();
        short[] first = {30000, -30000, 5};
        AudioUtil.mixPCM(queue, first);
        // The first frame is stored as the same array, not a copy.
        assertSame(first, queue.get(0));
        AudioUtil.mixPCM(queue, new short[]{10000, -10000, 5, 99});
        // 30000 + 10000 clamps to 32767, -30000 - 10000 to -32768, and 5 + 5 gives 10; the fourth
        // sample, 99, is dropped because the queued frame has only three.
        assertArrayEquals(new short[]{32767, -32768, 10}, queue.get(0));
        assertEquals(1, queue.size());
    }
}
