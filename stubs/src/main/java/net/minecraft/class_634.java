package net.minecraft;

import java.io.PrintWriter;

/**
 * Stand-in for the client's network handler: chat messages and commands go to the chat relay
 * server as the lines "chat MESSAGE" and "command COMMAND"; with no server they are printed.
 */
public class class_634 {
    private final PrintWriter server;

    public class_634(PrintWriter server) {
        this.server = server;
    }

    public void method_45729(String message) {
        send("chat " + message);
    }

    public void method_45730(String command) {
        send("command " + command);
    }

    private void send(String line) {
        if (server == null) System.out.println("[not connected] " + line);
        else server.println(line);
    }
}
