package systems.norvora.textvoice.client.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class Microphone {
    private final int sampleRate;
    private final int frameSize; // in samples
    private TargetDataLine line;
    private Mixer.Info currentMixer;

    public Microphone(int sampleRate, int frameSize) {
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
    }

    /** Opens microphone with specific mixer (null = default) */
    public void open(Mixer.Info mixerInfo) throws LineUnavailableException {
        // Reopening always releases the previous line first.
        close(); // Close existing line if any

        this.currentMixer = mixerInfo;
        // 16-bit signed mono little-endian, which readFrame relies on.
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

        // The default line is fetched first and then replaced when a specific mixer is given.
        line = (TargetDataLine) AudioSystem.getLine(info);
        if (mixerInfo != null) {
            line = (TargetDataLine) AudioSystem.getMixer(mixerInfo).getLine(info);
        }

        // The line buffer holds exactly one frame. For example, 160 samples take 320 bytes.
        line.open(format, frameSize * 2); // 16-bit = 2 bytes per sample
        line.start();
    }

    /** Reads one frame (PCM 16-bit, short[]) */
    public short[] readFrame() {
        if (line == null) return new short[0]; // Safe default
        byte[] buffer = new byte[frameSize * 2]; // 16-bit = 2 bytes per sample
        int bytesRead = line.read(buffer, 0, buffer.length);

        // Convert bytes to shorts (signed 16-bit)
        short[] pcm = new short[bytesRead / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Handle signed/unsigned conversion properly
            int lo = buffer[i * 2] & 0xFF;
            // The high byte is left unmasked so its sign carries into the result.
            int hi = (buffer[i * 2 + 1] << 8);
            pcm[i] = (short) (lo | hi);
        }

        return pcm;
    }

    /** Closes the microphone line */
    public void close() {
        if (line != null) {
            line.stop();
            line.close();
            line = null;
        }
    }

    /** Change mixer/device on the fly */
    public void setDevice(Mixer.Info mixerInfo) throws LineUnavailableException {
        open(mixerInfo);
    }

    /** Gets the currently selected mixer */
    public Mixer.Info getCurrentMixer() {
        return currentMixer;
    }
}
