package systems.norvora.textvoice.client.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class Speaker {
    private final int sampleRate;
    private volatile SourceDataLine line;
    private Mixer.Info currentMixer;

    public Speaker(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Opens the speaker with a specific mixer (null = default) */
    public void open(Mixer.Info mixerInfo) throws LineUnavailableException {
        close();

        this.currentMixer = mixerInfo;
        // 16-bit signed mono little-endian, which play writes.
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

        SourceDataLine opened = (SourceDataLine) (mixerInfo == null ? AudioSystem.getLine(info) : AudioSystem.getMixer(mixerInfo).getLine(info));
        opened.open(format);
        opened.start();
        line = opened;
    }

    /** Plays one frame (PCM 16-bit); does nothing while no line is open */
    public void play(short[] pcm) {
        SourceDataLine current = line;
        if (current == null) return;
        byte[] buffer = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            buffer[i * 2] = (byte) pcm[i];
            buffer[i * 2 + 1] = (byte) (pcm[i] >> 8);
        }
        current.write(buffer, 0, buffer.length);
    }

    /** Closes the speaker line */
    public void close() {
        SourceDataLine current = line;
        line = null;
        if (current != null) {
            current.stop();
            current.close();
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
