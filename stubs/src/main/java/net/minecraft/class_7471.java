package net.minecraft;

/** Stand-in for a signed chat message (SignedMessage), only passed along. */
public class class_7471 {
}
