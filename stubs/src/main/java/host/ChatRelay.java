package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the game server: a chat relay on a loopback port (java -cp textvoice-stubs.jar
 * host.ChatRelay [PORT]). A client sends its player name, then "chat MESSAGE" or "command
 * COMMAND" lines; it gets "KEY\tSENDER\tMESSAGE" lines for the chat it receives, and plain lines
 * for the server's own notices. Chat goes to every player, the sender too; "w NAME MESSAGE"
 * whispers to one.
 */
public class ChatRelay {
    public static final int DEFAULT_PORT = 25565;
    private static final Map<String, PrintWriter> players = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Chat relay on " + server.getLocalSocketAddress());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        String name = null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true)) {
            name = in.readLine();
            players.put(name, out);
            System.out.println(name + " joined");
            for (String line; (line = in.readLine()) != null; ) {
                String[] request = line.split(" ", 2);
                String text = request.length > 1 ? request[1] : "";
                String[] command = text.split(" ", 3);
                if (request[0].equals("chat")) {
                    for (PrintWriter player : players.values()) player.println("chat.type.text\t" + name + "\t" + text);
                } else if (!command[0].equals("w") || command.length < 3) {
                    out.println("Unknown or incomplete command: " + text);
                } else if (players.containsKey(command[1])) {
                    players.get(command[1]).println("commands.message.display.incoming\t" + name + "\t" + command[2]);
                } else {
                    out.println("No player was found: " + command[1]);
                }
            }
        } catch (Exception e) {
            System.out.println(name + ": " + e.getMessage());
        } finally {
            if (name != null) players.remove(name);
            System.out.println(name + " left");
        }
    }
}
