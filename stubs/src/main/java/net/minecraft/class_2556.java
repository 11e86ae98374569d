package net.minecraft;

/** Stand-in for the message type (MessageType); its parameters are only passed along. */
public class class_2556 {
    public static class class_7602 {
    }
}
