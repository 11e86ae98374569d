/*
 * Sets up client voice chat: loads the Codec2 native library, opens an 8000 Hz microphone and
 * speaker, starts a PlayerAudioMixer and hands it to a TextVoiceHandler along with the shared
 * hudStates and receiveBuffers maps. A key thread polls the push-to-talk key and calls
 * handler.startPTT or stopPTT on each change, while a mic thread forwards frames to
 * handler.bufferPCM only while pttHeld is set. Chat messages go to handler.onChatMessage. Client
 * commands set the target, the devices and the volumes, and a HUD element draws one row per player
 * from the same maps.
 */
package systems.norvora.textvoice.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import systems.norvora.textvoice.client.audio.Microphone;
import systems.norvora.textvoice.client.audio.Speaker;

public class TextVoiceClient implements ClientModInitializer {
    private Microphone mic;
    private TextVoiceHandler handler;
    private class_304 pttKey;
    /**
     * Written only by the key thread and read by the mic thread; volatile so a press or release is
     * seen on the next mic pass.
     */
    private volatile boolean pttHeld = false;
    private static final String CHANNEL_NAMESPACE = "textvoice";
    public static String MOD_ID = "textvoice";
    /**
     * Shared with the mixer, which reads each player's volume on every 20 ms frame, and with the
     * handler; a concurrent map because the mixer thread, the render thread and command callbacks
     * all touch it.
     */
    public final Map<String, PlayerHUDState> hudStates = new ConcurrentHashMap<>();
    /**
     * Passed to the handler; in this class hudRender only reads it to show how much audio each
     * player has queued.
     */
    public final Map<String, PlayerReceiveBuffer> receiveBuffers = new ConcurrentHashMap<>();
    @Override
    public void onInitializeClient() {
        // If the native library fails to load, setup stops here, and no devices, commands, key
        // binding, HUD element or threads are set up.
        try {
            // Load the native Codec2 library
            NativeLoader.loadCodec2();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // 160 samples at 8000 Hz is one 20 ms frame, the same frame size the mixer plays.
            mic = new Microphone(8000,160);
            try {
                mic.open(null); // default audio
            } catch (Exception e) {
                // Without a default mic or speaker the rest still starts; /vcaudio can pick one.
                e.printStackTrace();
            }

            // Uses the same 8000 Hz rate as the mixer, whose 160-sample output buffers it plays.
            Speaker speaker = new Speaker(8000);
            try {
                speaker.open(null); // default audio
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The mixer thread starts before the handler exists; while no frames are queued it
            // writes silence every 20 ms.
            PlayerAudioMixer mixer = new PlayerAudioMixer(speaker, hudStates);
            mixer.start();

            // The handler shares hudStates and receiveBuffers with this class, so the HUD and
            // /vcvolume see the same per-player entries.
            handler = new TextVoiceHandler(mixer,receiveBuffers,hudStates);

            //region PTT
            class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655(CHANNEL_NAMESPACE, "main"));
            // keyLoop polls this binding; because the binding can be changed, 296 is only the
            // starting key.
            pttKey = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.textvoice.ptt",
                    class_3675.class_307.field_1668, // can be MOUSE too
                    296,   // default key: F7
                    category// category name
            ));
            //endregion

            //region Client Commands
            ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {

                // /vcplayer sets the handler's target, which keyLoop reports when push-to-talk
                // starts.
                dispatcher.register(ClientCommandManager.literal("vcplayer")
                        .then(ClientCommandManager.argument("player", class_2186.method_9305())
                                .executes(ctx -> {
                                    // The name comes from the raw input, not the parsed argument:
                                    // everything after the first space, so "vcplayer P1" gives
                                    // "P1".
                                    String target = ctx.getInput().split(" ", 2)[1];
                                    handler.setTargetPlayer(target);
                                    class_746 player = class_310.method_1551().field_1724;
                                    if (player != null) {
                                        player.method_7353(class_2561.method_43469("gui.textvoice.targetset", target), false);
                                    }
                                    return 1;
                                })
                        )
                );

                // /vcaudio takes an input and an output device by mixer name; suggestions quote
                // each name so that names with spaces parse as one string argument.
                dispatcher.register(ClientCommandManager.literal("vcaudio")
                        .then(ClientCommandManager.argument("input", StringArgumentType.string())
                                .suggests((ctx, builder) -> {
                                    // Only mixers that offer target lines, which in Java Sound are
                                    // capture lines, are suggested as inputs.
                                    Mixer.Info[] mixers = AudioSystem.getMixerInfo();
                                    Arrays.stream(mixers)
                                            .filter(m -> AudioSystem.getMixer(m).getTargetLineInfo().length > 0)
                                            .map(Mixer.Info::getName)
                                            .forEach(name -> builder.suggest("\"" + name + "\""));
                                    return builder.buildFuture();
                                })
                                .then(ClientCommandManager.argument("output", StringArgumentType.string())
                                        .suggests((ctx, builder) -> {
                                            // Outputs are mixers that offer source lines, the
                                            // lines Java Sound plays through.
                                            Mixer.Info[] mixers = AudioSystem.getMixerInfo();
                                            Arrays.stream(mixers)
                                                    .filter(m -> AudioSystem.getMixer(m).getSourceLineInfo().length > 0)
                                                    .map(Mixer.Info::getName)
                                                    .forEach(name -> builder.suggest("\"" + name + "\""));
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // Strips one leading and one trailing quote, so the
                                            // name is compared without quotes either way.
                                            String inputArg = StringArgumentType.getString(ctx, "input").replaceAll("^\"|\"$", "");
                                            String outputArg = StringArgumentType.getString(ctx, "output").replaceAll("^\"|\"$", "");

                                            // Takes the first mixer whose name matches exactly;
                                            // with no match this is null and is still passed to
                                            // setDevice.
                                            Mixer.Info inputInfo = Arrays.stream(AudioSystem.getMixerInfo())
                                                    .filter(m -> m.getName().equals(inputArg))
                                                    .findFirst()
                                                    .orElse(null);

                                            Mixer.Info outputInfo = Arrays.stream(AudioSystem.getMixerInfo())
                                                    .filter(m -> m.getName().equals(outputArg))
                                                    .findFirst()
                                                    .orElse(null);
                                            class_746 player = class_310.method_1551().field_1724;

                                            // The mic is switched first; if it throws
                                            // LineUnavailableException, the speaker keeps its
                                            // device and the error message is shown instead.
                                            try {
                                            mic.setDevice(inputInfo);
                                            speaker.setDevice(outputInfo);
                                                if (player != null) {
                                                    // Reports the names of the mixers the devices now
                                                    // use, not the typed arguments.
                                                    player.method_7353(class_2561.method_43469(
                                                            "gui.textvoice.audiodevselected",
                                                            mic.getCurrentMixer().getName(),
                                                            speaker.getCurrentMixer().getName()
                                                    ), false);
                                                }
                                            } catch ( LineUnavailableException e ) {
                                                if (player != null) {
                                                    player.method_7353(class_2561.method_43469(
                                                            "gui.textvoice.audiodevselecterror",e.getMessage()
                                                    ), false);
                                                }
                                            }
                                            return 1;
                                        })
                                )
                        )
                );

                dispatcher.register(ClientCommandManager.literal("vcplayerbroadcast")
                        .executes(ctx -> {
                            // Sets the target to "*", paired with the targetsetbroadcast message.
                            handler.setTargetPlayer("*");
                            class_746 player = class_310.method_1551().field_1724;
                            if (player != null) {
                                player.method_7353(class_2561.method_43471("gui.textvoice.targetsetbroadcast"), false);
                            }
                            return 1;
                        })
                );

                dispatcher.register(ClientCommandManager.literal("vcmaster")
                        .then(ClientCommandManager.argument("volume", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> {
                                    int vol = IntegerArgumentType.getInteger(ctx, "volume");
                                    // The argument type already limits the volume to 0..100, so
                                    // the cast to short loses nothing and the clamp in
                                    // setMasterVolume leaves it unchanged.
                                    mixer.setMasterVolume((short) vol);
                                    return 1;
                                })
                        )
                );

                dispatcher.register(ClientCommandManager.literal("vcvolume")
                        .then(ClientCommandManager.argument("player", class_2186.method_9305())
                                .then(ClientCommandManager.argument("volume", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> {
                                            // Takes the second space-separated word of the raw
                                            // input, so "vcvolume P1 50" gives "P1".
                                            String target = ctx.getInput().split(" ", 5)[1];
                                            // computeIfAbsent creates the entry if needed, so a
                                            // volume set before the player ever speaks is kept and
                                            // applied by the mixer to that player's next frame.
                                            hudStates.computeIfAbsent(target, k -> new PlayerHUDState()).volume = IntegerArgumentType.getInteger(ctx, "volume");
                                            return 1;
                                        })
                                )
                        )
                );

                //endregion

                //region HUD Rendering
                if (!hudAttached) {
                    // The static flag attaches the HUD element at most once, even if this
                    // registration callback runs again.
                    HudElementRegistry.attachElementBefore(
                            VanillaHudElements.CHAT,
                            class_2960.method_60655(MOD_ID, "before_chat"),
                            this::hudRender
                    );
                    hudAttached = true;
                }
                //endregion

            });
            //region PTT mic loop
            // Mic loop ~20ms -> runs asynchronously
            Thread micThread = new Thread(this::micLoop, "textvoice-Mic");
            // Daemon threads, so these endless loops do not keep the JVM running when the client
            // exits.
            micThread.setDaemon(true);
            micThread.start();

            // Key loop
            Thread keyThread = new Thread(this::keyLoop, "textvoice-PTT-Key");
            keyThread.setDaemon(true);
            keyThread.start();
            //endregion

            // Lifecycle Event Handlers
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
                // On shutdown, removes the HUD element and drops all per-player states.
                HudElementRegistry.removeElement(class_2960.method_60655(MOD_ID, "before_chat"));
                hudStates.clear();
            });

            // Message Handler
            ClientReceiveMessageEvents.ALLOW_CHAT.register(handler::onChatMessage);


        } catch (Exception e) {
            // Anything registered before a failure stays registered, and the later steps are
            // skipped.
            e.printStackTrace();
        }
    }
    /**
     * Static, so the flag holds across every instance in the JVM.
     */
    private static boolean hudAttached = false;
    /**
     * Draws one 160 by 12 pixel bar per recently active player, stacked 16 pixels apart from (5,
     * 5), in the map's iteration order.
     */
    private void hudRender(class_332 drawContext, class_9779 renderTickCounter) {

        class_310 client = class_310.method_1551();
        // Nothing is drawn until a local player exists.
        if (client.field_1724 == null) return;

        int x = 5;
        int[] y = {5}; // Mutable y offset for use inside the lambda

        long now = System.currentTimeMillis();
        long activeThreshold = 2_000;  // 2 seconds
        long displayThreshold = 60_000; // 1 minute

        hudStates.forEach((playerName, state) -> {
            // A player stays listed while the last frame is under 60 s old or playback is still
            // running; a last frame 61 s ago with playingTo already passed hides the row.
            if (now - state.lastFrameTime > displayThreshold && state.playingTo <= System.currentTimeMillis()) return; // skip idle players

            // Red within 100 ms of the last frame, otherwise green while playingTo is still ahead,
            // otherwise translucent white.
            int baseColor = (now - state.lastFrameTime < 100) ? 0xFFFF0000 : (state.playingTo > System.currentTimeMillis()) ? 0xFF00FF00 : 0x88FFFFFF;

            int width = 160; //fixed
            int height = 12;
            drawContext.method_25294(x, y[0], x + width, y[0] + height, baseColor);
            // getOrDefault does not insert, so a player with no buffer counts as 0 samples and no
            // map entry is added.
            PlayerReceiveBuffer playerRxBuffer = receiveBuffers.getOrDefault(playerName, new PlayerReceiveBuffer());
            int bufferSamples = playerRxBuffer.buffer.stream().mapToInt((f)->f.length).sum();
            // Seconds of playback left until playingTo; a playingTo 1500 ms ahead shows 1.5.
            double playerRxTime = (state.playingTo - System.currentTimeMillis()) / 1000.0;
            playerRxTime = Math.max(playerRxTime, 0.0); // clamp at 0
            // At 8000 samples per second, three 160-sample frames show 0.06.
            double bufferTime = bufferSamples / 8000.0;
            bufferTime = Math.max(bufferTime, 0.0); // clamp at 0
            // The doubles are printed unformatted, so the label can show long fractions.
            drawContext.method_51433(client.field_1772, playerName + " "+ state.volume + "% " + playerRxTime + " ("+bufferTime+")", x + 2, y[0] + 1, 0xFFFFFFFF, false);
            // frac grows from 0 at the last frame to 1 after 2 s; at 500 ms it is 0.25, which
            // gives a bar (1 - 0.25) * 156 = 117 px wide.
            float frac = Math.min(1f, (float)(now - state.lastFrameTime) / activeThreshold); // eta before inactive
            int progressWidth = (int)((1f - frac) * (width - 4));
            drawContext.method_25294(x + 2, y[0] + height - 4, x + 2 + progressWidth, y[0] + height - 2, 0xFFFF0000); // shrinking red bar
            // Each row takes its 12 px height plus a 4 px gap.
            y[0] += height + 4;
        });
    }

    // Mic loop: send frames only if PTT held
    void micLoop() {
        while (true) {
            try {
            short[] pcm = mic.readFrame();
                // Frames read while the key is up are dropped, and an empty read is never
                // forwarded.
                if (pttHeld && pcm.length > 0) {
                    // The handler receives the frames in capture order.
                    handler.bufferPCM(pcm);
                }
                // The read waits for the mic to capture the frame, which paces each pass at 20 ms;
                // only a pass that read nothing waits 20 ms itself. Any exception, including an
                // interrupt, is printed and the loop goes on.
                if (pcm.length == 0) Thread.sleep(20);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    // Polls the push-to-talk key every 20 ms
    void keyLoop(){
        while (true){
            // The state is compared with the last one seen, so startPTT and stopPTT run once per
            // press and release; holding the key for 1 s gives about 50 polls but one startPTT.
            boolean ptt = pttKey.method_1434();
            if (ptt != pttHeld) { // change ptt mode
                pttHeld = ptt;
                // PTT/MIC state change
                if (pttHeld) { // start PTT -> show message
                    class_746 player = class_310.method_1551().field_1724;
                    // With a null or blank target the notarget message shows, yet startPTT still
                    // runs.
                    if (handler.targetPlayer != null && !handler.targetPlayer.isBlank()) {
                        if (player != null) {
                            player.method_7353(
                                    class_2561.method_43469(
                                            "gui.textvoice.targettx",handler.targetPlayer),
                                    true); // true = action bar
                        }
                    } else {
                        if (player != null) {
                            player.method_7353(
                                    class_2561.method_43471("gui.textvoice.notarget")
                            ,true);// true = action bar
                        }
                    }
                    handler.startPTT();
                } else { // stop PTT
                    handler.stopPTT();
                }

            }
            try {
                // An interrupt only cuts this wait short; the loop never ends.
                Thread.sleep(20);
            } catch ( InterruptedException ignored ) {

            }
        }
    }
}
