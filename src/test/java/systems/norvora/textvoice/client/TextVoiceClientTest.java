/*
 * Runs the mod end to end inside the ConsoleClient stub, loaded from target/classes as the player
 * Alice with no server. The tests check what it registers, prints, buffers, sends as chat and
 * writes to the speaker file. All tests share one client and one captured output buffer: run()
 * clears the buffer before feeding console lines, while tests that call handle or receive directly
 * read the same buffer afterwards. The stop test is ordered last because it tears down state the
 * others use.
 */
package systems.norvora.textvoice.client;

import host.ConsoleClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static systems.norvora.textvoice.client.TextVoiceHandler.*;

/** The mod as the console client loads it by its fabric.mod.json, played as Alice with no server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TextVoiceClientTest {
    /**
     * Collects everything printed once start() has redirected standard output.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static ConsoleClient console;
    static TextVoiceClient mod;

    @BeforeAll
    static void start() throws Exception {
        // Empties the file that MIC_FILE names before the mod loads, so each run starts from the
        // same empty file.
        Files.write(Path.of(System.getenv("MIC_FILE")), new byte[0]);
        // Must come before start so that everything the mod prints lands in the buffer; autoflush
        // makes each println visible at once.
        System.setOut(new PrintStream(out, true, UTF_8));
        console = new ConsoleClient(Path.of("target/classes"));
        console.start("Alice", null);
        // The first client entrypoint is the mod instance, whose fields the tests read directly.
        mod = (TextVoiceClient) console.entrypoints.get(0);
    }

    /**
     * Clears the buffer first, so the result holds only what these lines printed.
     */
    static String run(String... lines) {
        out.reset();
        for (String line : lines) console.handle(line);
        return out.toString(UTF_8);
    }

    @Test
    void startRegistersCommandsKeyHudAndChatHandler() {
        // The dispatcher keeps children in a list, so this is also the order of registration.
        assertEquals(List.of("vcplayer", "vcaudio", "vcplayerbroadcast", "vcmaster", "vcvolume"),
                console.dispatcher.root.children.stream().map(node -> node.name).toList());
        // 296 is F7 in the console client's key codes.
        assertEquals(296, KeyBindingHelper.REGISTERED.get(0).code);
        assertEquals("textvoice:main", KeyBindingHelper.REGISTERED.get(0).category.id().toString());
        assertTrue(HudElementRegistry.ELEMENTS.containsKey(class_2960.method_60655("textvoice", "before_chat")));
        assertEquals(1, ClientReceiveMessageEvents.ALLOW_CHAT.listeners.size());
        assertEquals("Voice target set to Bob\n", run("/vcplayer Bob"));
    }

    @Test
    void vcaudioSuggestsTheDeviceAndSwitchesToIt() {
        // The trailing space asks for the first argument's suggestions; the next query asks for
        // the second argument after a quoted first one.
        assertTrue(run("?vcaudio ").contains("\"null [default]\""));
        assertTrue(run("?vcaudio \"null [default]\" ").contains("\"null [default]\""));
        assertEquals("Audio devices: input null [default], output null [default]\n",
                run("/vcaudio \"null [default]\" \"null [default]\""));
    }

    @Test
    void volumesScaleWhatReachesTheSpeakerAndTheSumIsClamped() throws Exception {
        // The handler field is private, so reflection reaches it to get the mixer.
        Field handler = TextVoiceClient.class.getDeclaredField("handler");
        handler.setAccessible(true);
        PlayerAudioMixer mixer = ((TextVoiceHandler) handler.get(mod)).mixer;
        // 101 is past the command's bound of 100, so the argument parse fails.
        assertTrue(run("/vcmaster 101").contains("must not be more than 100"));

        // Expects 12000 × 0.5 × 0.5 for Erin plus 8000 × 0.5 for Finn, at the default player
        // volume: 3000 + 4000 = 7000.
        run("/vcvolume Erin 50", "/vcmaster 50");
        for (int i = 0; i < 3; i++) {
            mixer.enqueuePlayerFrame("Erin", frame(12000));
            mixer.enqueuePlayerFrame("Finn", frame(8000));
        }
        awaitSpeakerFrame(7000);
        // At full volumes 30000 + 30000 = 60000, which must be clamped to 32767.
        run("/vcvolume Erin 100", "/vcmaster 100");
        for (int i = 0; i < 3; i++) {
            mixer.enqueuePlayerFrame("Erin", frame(30000));
            mixer.enqueuePlayerFrame("Finn", frame(30000));
        }
        awaitSpeakerFrame(32767);
    }

    static short[] frame(int value) {
        short[] frame = new short[160];
        Arrays.fill(frame, (short) value);
        return frame;
    }

    static void awaitSpeakerFrame(int value) throws Exception {
        // Each sample becomes one char, so 160 equal samples in a row can be searched as a
        // substring; the values used here are positive and fit in a char.
        String wanted = String.valueOf((char) value).repeat(160);
        // Polls for about five seconds, 100 ms apart, because samples reach the file
        // asynchronously.
        for (int tries = 0; tries < 50; tries++) {
            // Little-endian, the byte order Speaker.play writes.
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Path.of(System.getenv("SPEAKER_FILE")))).order(ByteOrder.LITTLE_ENDIAN);
            StringBuilder samples = new StringBuilder();
            while (bytes.remaining() > 1) samples.append((char) bytes.getShort());
            if (samples.indexOf(wanted) >= 0) return;
            Thread.sleep(100);
        }
        fail("no frame of " + value + " reached the speaker");
    }

    @Test
    void pushToTalkSendsBundlesThenThePlayMarker() throws Exception {
        Set<String> sendingThreads = ConcurrentHashMap.newKeySet();
        // Swaps in a player whose network handler records the name of each thread that calls
        // method_45730.
        class_310.method_1551().field_1724 = new class_746(new class_634(null) {
            @Override
            public void method_45730(String command) {
                sendingThreads.add(Thread.currentThread().getName());
                super.method_45730(command);
            }
        });
        run("/vcplayer Bob", "press 296");
        // Holds F7 for 1.3 s, then waits for the last bundles and the play marker.
        Thread.sleep(1300);
        console.handle("release 296");
        Thread.sleep(1500);
        assertTrue(out.toString(UTF_8).startsWith("Voice target set to Bob\n[action bar] Talking to Bob\n"));
        // Only the lines that the handler prints for commands sent with no server, in order of
        // sending.
        String[] sent = out.toString(UTF_8).lines().filter(line -> line.startsWith("[not connected]")).toArray(String[]::new);
        int frames = 0;
        for (int i = 0; i < sent.length - 1; i++) {
            assertTrue(sent[i].startsWith("[not connected] command w Bob " + START_MARKER) && sent[i].endsWith("" + END_MARKER), sent[i]);
            // Drops the 30-character prefix, the one-character start marker after it and the end
            // marker.
            String packed = sent[i].substring(31, sent[i].length() - 1);
            assertTrue(packed.length() <= MAX_ENCODED_LEN);
            // Each encoded frame is 8 bytes, as the Codec2 test shows.
            frames += SafeBMPCodec.decode(packed).length / 8;
        }
        assertTrue(sent.length > 2 && frames > 50, frames + " frames in " + (sent.length - 1) + " messages");
        // The last message is the play marker followed by the target's name.
        assertEquals("[not connected] command w Bob " + PTT_PLAY_MARKER + "Bob", sent[sent.length - 1]);
        // Every send, across all bundles and the marker, must happen on the render thread.
        assertEquals(Set.of("Render thread"), sendingThreads);

        run("/vcplayerbroadcast", "press 296");
        Thread.sleep(300);
        console.handle("release 296");
        Thread.sleep(1000);
        // Broadcast goes out as plain chat and ends with the marker followed by "*".
        assertTrue(out.toString(UTF_8).endsWith("[not connected] chat " + PTT_PLAY_MARKER + "*\n"));
        assertTrue(out.toString(UTF_8).contains("[not connected] chat " + START_MARKER));

        run("/vcplayer NameOfSeventeenCh", "press 296");
        Thread.sleep(300);
        console.handle("release 296");
        Thread.sleep(1000);
        // The seventeen-character name is accepted as a target, but pressing reports no target and
        // nothing is sent.
        assertEquals("Voice target set to NameOfSeventeenCh\n[action bar] No voice target: set one with /vcplayer or /vcplayerbroadcast\n",
                out.toString(UTF_8));
    }

    /**
     * Builds a bundle as the mod sends it: markers around 8 zero bytes per frame, packed by
     * SafeBMPCodec.
     */
    static String bundle(int frames) {
        return START_MARKER + SafeBMPCodec.encode(new byte[8 * frames]) + END_MARKER;
    }

    @Test
    void voiceFromOthersIsHiddenBufferedAndPlayedOnTheMarker() {
        // Called with no lines only to clear the buffer.
        run();
        console.receive("commands.message.display.incoming", "Bob", bundle(1));
        assertEquals(1, mod.receiveBuffers.get("Bob").buffer.size());
        // One 8-byte frame is buffered per sender as 160 decoded samples.
        assertEquals(160, mod.receiveBuffers.get("Bob").buffer.get(0).length);
        // The play marker addressed to Alice empties Bob's buffer and sets his HUD state to play
        // until a future time.
        console.receive("commands.message.display.incoming", "Bob", PTT_PLAY_MARKER + "Alice");
        assertTrue(mod.receiveBuffers.get("Bob").buffer.isEmpty());
        assertTrue(mod.hudStates.get("Bob").playingTo > System.currentTimeMillis());

        console.receive("chat.type.text", "Alice", bundle(2));
        console.receive("chat.type.emote", "Carol", bundle(2));
        // Bundles from Alice herself and from an emote are neither buffered nor printed.
        assertFalse(mod.receiveBuffers.containsKey("Alice") || mod.receiveBuffers.containsKey("Carol"));
        assertEquals("", out.toString(UTF_8));
        console.receive("chat.type.text", "Bob", "hello");
        // Ordinary chat still passes through.
        assertEquals("<Bob> hello\n", out.toString(UTF_8));
    }

    @Test
    void hudDrawsARedRowForAPlayerHeardNowAndNoneForAnIdleOne() {
        // Olga gets a volume but never speaks, so she must get no HUD row.
        run("/vcvolume Olga 50");
        console.receive("chat.type.text", "Dave", bundle(1));
        String hud = run("hud");
        // Expects a red fill from x = 5 to 165 and Dave's row text at x = 7 after one received
        // frame.
        assertTrue(Pattern.compile("fill 5,(\\d+) 165,\\d+ #FFFF0000\ntext \"Dave 100% 0.0 \\(0.02\\)\" 7,").matcher(hud).find(), hud);
        assertFalse(hud.contains("Olga"));
    }

    @Test
    void dataGenerationCreatesOnePackWithNoProviders() throws Exception {
        run();
        // A second client, used only for data generation, so the running one is left alone.
        new ConsoleClient(Path.of("target/classes")).generateData();
        assertEquals("pack 1: 0 providers\n", out.toString(UTF_8));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stoppingRemovesTheHudElementAndClearsTheStates() {
        // Sets a volume first so that there is some state to clear.
        run("/vcvolume Olga 50");
        console.stop();
        assertTrue(HudElementRegistry.ELEMENTS.isEmpty());
        assertTrue(mod.hudStates.isEmpty());
    }
}
