package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * Stand-in for the Minecraft client with Fabric Loader, played on a console. It loads a mod jar
 * (or classes folder) as Fabric Loader does, by its fabric.mod.json, and plays the client: the
 * player is in a world from the start, and each line of standard input is one thing the player
 * does. Every message shown to the player is printed, translated through the mod's lang file.
 * <pre>
 * java -jar textvoice-stubs.jar MOD (--username NAME [--server HOST:PORT] | --datagen)
 *   /COMMAND          runs a client command
 *   ?PARTIAL COMMAND  prints the suggestions for it, one a line
 *   press CODE        holds the keys bound to a key code (F7 is 296); release CODE lets go
 *   hud               draws the HUD once
 *   quit              stops the client, as does the end of input; any other line is sent as chat
 * </pre>
 */
public class ConsoleClient {
    public final CommandDispatcher dispatcher = new CommandDispatcher();
    public final List<Object> entrypoints = new ArrayList<>();
    private final URLClassLoader loader;
    private final JsonObject mod;
    private class_310 client;

    public ConsoleClient(Path modPath) throws Exception {
        loader = new URLClassLoader(new URL[]{modPath.toUri().toURL()}, ConsoleClient.class.getClassLoader());
        mod = read("fabric.mod.json");
        read("assets/" + mod.get("id").getAsString() + "/lang/en_us.json").entrySet()
                .forEach(entry -> class_2561.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
        class_2561.LANGUAGE.put("chat.type.text", "<%s> %s");
        class_2561.LANGUAGE.put("commands.message.display.incoming", "%s whispers to you: %s");
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
        ConsoleClient console = new ConsoleClient(Path.of(args[0]));
        String username = null;
        String server = "localhost:" + ChatRelay.DEFAULT_PORT;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--username" -> username = args[++i];
                case "--server" -> server = args[++i];
                case "--datagen" -> {
                    console.generateData();
                    return;
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Socket socket = null;
        try {
            socket = new Socket(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
        } catch (Exception e) {
            System.out.println("Playing offline, no server at " + server + ": " + e.getMessage());
        }
        PrintWriter out = socket == null ? null : new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true);
        if (out != null) out.println(username);
        console.start(username, out);
        if (socket != null) {
            BufferedReader fromServer = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            Thread network = new Thread(() -> {
                try {
                    for (String line; (line = fromServer.readLine()) != null; ) {
                        String[] message = line.split("\t", 3);
                        if (message.length == 3) console.receive(message[0], message[1], message[2]);
                        else System.out.println(line);
                    }
                } catch (Exception e) {
                    System.out.println("Disconnected: " + e.getMessage());
                }
            }, "network");
            network.setDaemon(true);
            network.start();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) console.handle(line);
        console.stop();
        System.exit(0);
    }

    /** Joins a world as the player NAME, runs the client entrypoints and registers the client commands. */
    public void start(String username, PrintWriter server) throws Exception {
        client = new class_310(profile(username));
        client.field_1724 = new class_746(new class_634(server));
        for (Object entrypoint : create("client")) {
            entrypoints.add(entrypoint);
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.listeners.forEach(callback -> callback.register(dispatcher, null));
    }

    /** Does what the player typed. */
    public void handle(String line) {
        try {
            String[] words = line.split(" ");
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1));
            } else if (line.startsWith("?")) {
                dispatcher.suggest(line.substring(1)).forEach(System.out::println);
            } else if (words.length == 2 && (words[0].equals("press") || words[0].equals("release"))) {
                KeyBindingHelper.REGISTERED.stream().filter(key -> key.code == Integer.parseInt(words[1]))
                        .forEach(key -> key.setPressed(words[0].equals("press")));
            } else if (line.equals("hud")) {
                HudElementRegistry.ELEMENTS.values().forEach(element -> element.render(new class_332(), null));
            } else if (!line.isBlank()) {
                client.field_1724.field_3944.method_45729(line);
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println("An unexpected error occurred trying to execute that command: " + e);
        }
    }

    /** A chat message from the server, shown unless a listener hides it. */
    public void receive(String key, String sender, String message) {
        class_2561 text = class_2561.method_43469(key, new class_2561(sender), new class_2561(message));
        if (ClientReceiveMessageEvents.ALLOW_CHAT.listeners.stream().allMatch(listener ->
                listener.allowReceiveChatMessage(text, null, profile(sender), new class_2556.class_7602(), Instant.now()))) {
            System.out.println(text.getString());
        }
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners.forEach(listener -> listener.onClientStopping(client));
    }

    /** Runs the fabric-datagen entrypoints and prints the packs they create. */
    public void generateData() throws Exception {
        FabricDataGenerator generator = new FabricDataGenerator();
        for (Object entrypoint : create("fabric-datagen")) ((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(generator);
        for (int i = 0; i < generator.packs.size(); i++) {
            System.out.println("pack " + (i + 1) + ": " + generator.packs.get(i).providers.size() + " providers");
        }
    }

    /** An offline player's profile: the UUID is derived from the name. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)), name);
    }

    private List<Object> create(String entrypoint) throws Exception {
        List<Object> created = new ArrayList<>();
        for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray(entrypoint)) {
            created.add(loader.loadClass(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    private JsonObject read(String resource) throws Exception {
        try (var in = new InputStreamReader(loader.findResource(resource).openStream(), UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
