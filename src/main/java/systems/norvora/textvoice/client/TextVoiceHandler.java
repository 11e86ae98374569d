package systems.norvora.textvoice.client;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7471;

import org.jetbrains.annotations.Nullable;

/**
 * Sends microphone audio as Codec2 frames wrapped in marker characters inside chat messages.
 * Matching messages from other players are decoded into per-player buffers, which are handed to
 * the mixer when a play marker arrives.
 */
public class TextVoiceHandler {
    /**
     * Special markers for voice messages
     */
    public static final char START_MARKER = '\uD7F0';
    public static final char END_MARKER = '\uD7F1';
    public static final char PTT_PLAY_MARKER = '\uD7F3';

    // Max encoded message length.
    public static final int MAX_ENCODED_LEN = 236;

    // Audio system components
    public final PlayerAudioMixer mixer;

    // PTT (Push-to-Talk) state
    public final List<short[]> pttSendBuffer = new ArrayList<>();
    // Keyed by player username
    public final Map<String, PlayerReceiveBuffer> receiveBuffers;
    private final Map<String, PlayerHUDState> hudStates;

    /**
     * Volatile so the sender thread sees the write from stopPTT without taking pttLock.
     */
    private volatile boolean pttActive = false;
    /**
     * Guards pttSendBuffer between bufferPCM callers and the sender thread.
     */
    private final Object pttLock = new Object();
    private Thread pttSender;

    // Current target player for PTT ("*" for general chat, null sends nothing)
    public String targetPlayer = null;

    // Codec2 encoder for outgoing audio
    public final Codec2Wrapper codec2Encode;

    // One decoder per RX player
    private final Map<String, Codec2Wrapper> playerDecoders = new ConcurrentHashMap<>();

    public TextVoiceHandler(PlayerAudioMixer mixer,
                            Map<String, PlayerReceiveBuffer> receiveBuffers,
                            Map<String, PlayerHUDState> hudStates) {
        this.mixer = mixer;
        this.receiveBuffers = receiveBuffers;
        this.hudStates = hudStates;
        this.codec2Encode = new Codec2Wrapper(0);
    }

    /**
     * Starts Push-to-Talk mode
     */
    public void startPTT() {
        // Each call starts its own sender thread, once the last one has flushed and ended, so
        // one thread at a time drains the buffer and uses the encoder.
        if (pttSender != null) {
            try {
                pttSender.join();
            } catch (InterruptedException ignored) {}
        }
        pttActive = true;

        // Start background thread to send buffered audio
        pttSender = new Thread(this::pttSendLoop, "Voice-PTT-Sender");
        pttSender.start();
    }

    /**
     * Stops Push-to-Talk mode; the sender thread then flushes any remaining buffered audio
     */
    public void stopPTT() {
        pttActive = false;
    }

    private void pttSendLoop() {
        List<byte[]> pendingFrames = new ArrayList<>();

        // The loop keeps running after release until both queues are empty, so audio captured just
        // before release is still sent ahead of the play signal.
        while (pttActive || !pttSendBuffer.isEmpty() || !pendingFrames.isEmpty()) {
            synchronized (pttLock) {
                if (!pttSendBuffer.isEmpty()) {
                    // Encoding happens while holding the lock, so bufferPCM blocks until this
                    // batch is encoded.
                    for (short[] pcm : pttSendBuffer) {
                        pendingFrames.add(codec2Encode.encodeFrame(codec2Encode.handle, pcm));
                    }
                    pttSendBuffer.clear();
                }
            }

            // Try to send chunks when buffer has enough data (MAX_ENCODED_LEN)
            if (!pendingFrames.isEmpty()) {
                int bundleCharCount = 0;
                List<byte[]> bundle = new ArrayList<>();

                for (Iterator<byte[]> iter = pendingFrames.iterator(); iter.hasNext(); ) {
                    byte[] frame = iter.next();
                    String encodedFrame = SafeBMPCodec.encode(frame);
                    int actualLen = encodedFrame.length();

                    // Frames are never split across messages. A frame that would overflow closes
                    // the current bundle first. If the very first frame is already too long, the
                    // empty bundle is ignored by sendBundle's guard.
                    if (bundleCharCount + actualLen > MAX_ENCODED_LEN) {
                        // Bundle is full, send it
                        sendBundle(bundle);
                        bundle.clear();
                        bundleCharCount = 0;
                    }

                    bundle.add(frame);
                    bundleCharCount += actualLen;
                    // Every frame leaves pendingFrames here; an unsent partial bundle is put back
                    // below.
                    iter.remove();
                }

                // Don't send final partial bundle immediately - keep buffering until PTT stops
                if (!bundle.isEmpty() && !pttActive) {
                    // PTT stopped, send final partial bundle
                    sendBundle(bundle);
                } else {
                    // PTT still active, put partial bundle back in pending for next round
                    pendingFrames.addAll(bundle);
                }
            }

            // Interruption is ignored, so the thread only ends through the loop condition.
            try {
                Thread.sleep(10); // 10ms interval
            } catch (InterruptedException ignored) {
            }
        }

        // Send PTT end marker with current target
        sendPTTPlaySignal();
    }

    /**
     * Buffers outgoing audio
     */
    public void bufferPCM(short[] pcm) {
        synchronized (pttLock) {
            pttSendBuffer.add(pcm);
        }
    }

    private void sendBundle(List<byte[]> codec2Frames) {
        if (codec2Frames.isEmpty()) return;

        // Concatenate all frames
        int total = codec2Frames.size() * 8;
        // Every frame is taken as exactly 8 bytes. Extra bytes are dropped, and a shorter frame
        // makes arraycopy throw. For example, 5 frames give a 40-byte blob.
        byte[] blob = new byte[total];
        int pos = 0;
        for (byte[] frame : codec2Frames) {
            System.arraycopy(frame, 0, blob, pos, 8);
            pos += 8;
        }

        // Encode and wrap
        String encoded = SafeBMPCodec.encode(blob);
        // Receivers detect the payload with startsWith/endsWith and strip exactly one character
        // from each end.
        String wrapped = START_MARKER + encoded + END_MARKER;

        // Send as chat message
        sendChatMessage(wrapped);
    }

    /**
     * Called when client receives any chat message
     */
    public boolean onChatMessage(class_2561 message, @Nullable class_7471 signature, @Nullable GameProfile sender, class_2556.class_7602 params, Instant timestamp) {
        // Returning false hides the message; anything not matched below returns true and displays
        // normally.
        if (message.method_10851() instanceof class_2588 content) {
            String str = content.method_29434(1).getString();
            String playerName = content.method_29434(0).getString();

            // Check for PTT markers
            if (str.startsWith(String.valueOf(PTT_PLAY_MARKER)) || (str.startsWith(String.valueOf(START_MARKER)) && str.endsWith(String.valueOf(END_MARKER)))) {
                // This might be a chat whisper or another message, check if we have a sender (since we are source)
                if (sender != null) {
                    // Our own messages echoed back are skipped so we never play our own audio.
                    UUID senderUUID = sender.id();
                    UUID myUUID = class_310.method_1551().method_53462().id();

                    // If source = user, don't process message
                    if (senderUUID.equals(myUUID)) return false;
                }

                // If not a whisper or plain chat, don't process message
                if (!Objects.equals(content.method_11022(), "commands.message.display.incoming") && !Objects.equals(content.method_11022(), "chat.type.text"))
                    return false;

                // See if this is a button release / play signal
                if (str.startsWith(String.valueOf(PTT_PLAY_MARKER))) {
                    // The play signal looks up the buffer by the name taken from the message,
                    // as bundles store it. A signal without a profile is hidden but plays nothing.
                    if (sender != null) {
                        PlayerReceiveBuffer buffer = receiveBuffers.get(playerName);
                        if (buffer != null) {
                            buffer.playOnRelease = true;
                            playReceiveBuffer(playerName, buffer);
                        }
                    }
                    return false;
                }

                // Process messages from this player
                if (str.startsWith(String.valueOf(START_MARKER)) && str.endsWith(String.valueOf(END_MARKER))) {
                    try {
                        // Extract multi-frame bundle
                        String stripped = str.substring(1, str.length() - 1);
                        PlayerReceiveBuffer buffer = receiveBuffers.computeIfAbsent(playerName, k -> new PlayerReceiveBuffer());
                        PlayerHUDState hud = hudStates.computeIfAbsent(playerName, k -> new PlayerHUDState());
                        hud.lastFrameTime = System.currentTimeMillis();

                        // BMP decode to Codec2 bundle
                        byte[] blob = SafeBMPCodec.decode(stripped);

                        // Split into individual 8-byte Codec2 frames; a byte left over from the
                        // codec's padding bits is no frame
                        for (int i = 0; i + 8 <= blob.length; i += 8) {
                            byte[] codec2Frame = Arrays.copyOfRange(blob, i, i + 8);
                            // One decoder per player keeps Codec2 decoder state separate between
                            // speakers.
                            Codec2Wrapper codec2 = playerDecoders.computeIfAbsent(playerName, k -> new Codec2Wrapper(0));

                            // Decode to PCM
                            short[] pcm = codec2.decodeFrame(codec2.handle, codec2Frame);
                            // Buffer for mixing
                            synchronized (buffer.buffer) {
                                buffer.buffer.add(pcm);
                            }
                        }

                        // Drain buffer and send to mixer if play on release triggered
                        if (buffer.playOnRelease) {
                            playReceiveBuffer(playerName, buffer);
                        }

                    } catch (Exception e) {
                        // Any decode failure prints a local error line, and the message is still
                        // hidden.
                        class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43469("gui.textvoice.errordecode", playerName, e));
                    }

                    // Swallow chat message
                    return false;
                }
            }
        }
        return true;
    }

    private void playReceiveBuffer(String playerName, PlayerReceiveBuffer buffer) {
        PlayerHUDState hud = hudStates.computeIfAbsent(playerName, k -> new PlayerHUDState());
        // Calculate length to display in HUD
        var length = buffer.buffer.stream().mapToInt(f -> f.length).sum();
        // If earlier playback has finished, timing starts from now; otherwise the new length
        // extends it.
        if (hud.playingTo <= System.currentTimeMillis())
            // No length calculated
            hud.playingTo = System.currentTimeMillis() + (length / 8);
        else
            // Build upon existing length
            hud.playingTo += length / 8;

        // Add to audio mixer
        synchronized (buffer.buffer) {
            for (var frame : buffer.buffer) {
                mixer.enqueuePlayerFrame(playerName, frame);
            }
            buffer.buffer.clear();
            buffer.playOnRelease = false;
        }
    }

    private void sendPTTPlaySignal() {

        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;

        // The target name after the marker is not read by receivers; they only check the prefix.
        String control = PTT_PLAY_MARKER + (targetPlayer != null ? targetPlayer : "");

        try {
            Thread.sleep(500L);
        } catch (InterruptedException ignored) {}

        sendChatMessage(control);
    }

    private long lastSentTime = 0;
    private int messagesSent = 0;

    private void sendChatMessage(String msg) {

        // With no target, bundles and the play signal are dropped, not queued.
        if(targetPlayer == null || targetPlayer.isBlank()) return;
        
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;

        long now = System.currentTimeMillis();

        // Calculate frequency
        double frequency = lastSentTime > 0 ? 1000.0 / (now - lastSentTime) : 0;
        lastSentTime = now;
        messagesSent++;

        System.out.printf("[textvoice] Sending #%d: freq=%.2f Hz, target=%s, chars=%d%n", messagesSent, frequency, targetPlayer, msg.length());

        // "*" posts to public chat. Any other name is whispered through the "w <name> <msg>"
        // command. Both are sent on the client thread, which owns chat signing and the
        // seen-message state.
        if(!Objects.equals(targetPlayer, "*")) {
            // Chat whisper
            String whisper = "w " + targetPlayer + " " + msg;
            class_310.method_1551().execute(() -> player.field_3944.method_45730(whisper));
        }
        else {
            class_310.method_1551().execute(() -> player.field_3944.method_45729(msg));
        }
    }

    /**
     * Sets the active PTT target player.
     *
     * @param name nullable, nothing is transmitted if not specified; "*" transmits to public chat
     */
    public void setTargetPlayer(@Nullable String name) {
        // Maximum username length is 16 in most cases
        targetPlayer = name != null && name.length() <= 16 ? name : null;
    }
}
