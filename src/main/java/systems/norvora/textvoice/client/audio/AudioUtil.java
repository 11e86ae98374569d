package systems.norvora.textvoice.client.audio;

import java.util.List;

public class AudioUtil {

    /**
     * Mixes new PCM samples into the first frame of the queue,
     * or adds them as the first frame if the queue is empty
     */
    public static void mixPCM(List<short[]> queue, short[] newSamples) {
        // An empty queue takes newSamples as its first frame; otherwise the first frame is
        // modified in place.
        if (queue.isEmpty()) {
            queue.add(newSamples);
            return;
        }

        short[] existing = queue.get(0);
        // New samples beyond the existing frame's length are dropped.
        int len = Math.min(existing.length, newSamples.length);

        for (int i = 0; i < len; i++) {
            // The sum is done in int so overflow can be clamped. For example, 30000 + 10000 gives
            // 32767.
            int sampleSum = existing[i] + newSamples[i];

            // Clipping protection: clamp to the signed 16-bit range
            sampleSum = Math.max(Math.min(sampleSum, Short.MAX_VALUE), Short.MIN_VALUE);

            existing[i] = (short) sampleSum;
        }
    }
}
