package systems.norvora.textvoice.client;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import systems.norvora.textvoice.client.audio.Speaker;

/**
 * Mixes the queued frames of all players into one 160-sample frame every 20 ms. Each source is
 * scaled by its HUD volume, then the sum is scaled by the master volume.
 */
public class PlayerAudioMixer {

    private final Speaker speaker;

    // Stores per-source incoming PCM frames
    private final Map<String, Queue<short[]>> streams = new ConcurrentHashMap<>();

    private final int frameSamples = 160; // 20 ms @ 8kHz
    private final int sampleRate  = 8000;

    private final Map<String, PlayerHUDState> hudStates;

    private volatile short masterVolume = 100;

    /**
     * Create a mixer. You can start it using mixer.start();
     * Also requires a HUD Map to get per source volume.
     */
    public PlayerAudioMixer(Speaker speaker, Map<String, PlayerHUDState> hudStates) {
        this.speaker   = speaker;
        this.hudStates = hudStates;
    }

    /**
     * Kept in 0..100 because the mixer divides it by 100 to get a gain; for example, 50 gives 0.5.
     */
    public void setMasterVolume(short volume) {
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;
        this.masterVolume = volume;
    }

    /** Queues a decoded PCM frame for the given player */
    public void enqueuePlayerFrame(String playerName, short[] pcm) {
        // computeIfAbsent makes exactly one queue per player even under concurrent calls.
        // LinkedList has no locking of its own, so every access to it synchronizes on the queue.
        Queue<short[]> queue = streams.computeIfAbsent(playerName, k -> new LinkedList<>());
        synchronized (queue) {
            queue.add(pcm);
        }
    }


    public void start() {
        Thread t = new Thread(() -> {
            final short[] outputBuffer = new short[frameSamples];
            long nextFrameTime = System.nanoTime();
            while (true) {
                // A float accumulator lets several sources sum past the short range before the
                // final clamp.
                float[] mixBuffer = new float[frameSamples]; // accumulator
                Arrays.fill(mixBuffer, 0);
                for (Map.Entry<String, Queue<short[]>> entry : streams.entrySet()) {
                    String player = entry.getKey();
                    Queue<short[]> queue = entry.getValue();
                    short[] frame = null;
                    synchronized (queue) {
                        if (!queue.isEmpty()) {
                            frame = queue.poll(); // get next frame
                        }
                    }
                    if (frame != null) {
                        // mix with other sources
                        PlayerHUDState hudState =
                                hudStates.computeIfAbsent(player, k -> new PlayerHUDState());
                        float hudVolume = hudState.volume / 100f; // float volume: 50% -> .5f
                        // A frame shorter than 160 samples adds only its own length. A longer
                        // frame is cut at 160.
                        for (int i = 0; i < Math.min(frame.length, mixBuffer.length); i++) {
                            mixBuffer[i] += frame[i] * hudVolume;
                        }
                    }
                }
                // convert float to short
                float masterVol = masterVolume / 100f;
                for (int i = 0; i < frameSamples; i++) {
                    float v = mixBuffer[i] * masterVol;
                    // Clamps before the cast so loud sums saturate instead of wrapping. For
                    // example, two sources at 20000 give 40000, which becomes 32767.
                    if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                    if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
                    outputBuffer[i] = (short) v;
                }

                // write to speaker
                speaker.play(outputBuffer);


                // Advancing an absolute target keeps processing time from adding drift. If a frame
                // runs late, sleepTime is 0 or less and the next frame runs at once to catch up.
                // Integer division to milliseconds drops up to 1 ms of each wait.
                nextFrameTime += 20_000_000L; // Calculate the absolute target time for the next frame
                // Account for processing time
                // Calculate the time to sleep until the next frame
                long sleepTime = (nextFrameTime - System.nanoTime()) / 1_000_000L; // In milliseconds
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ignored) {}
                }

            }
        }, "textvoice-Mixer");
        // A daemon thread does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }
}
