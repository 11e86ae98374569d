package net.minecraft;

/** Stand-in for the text renderer (TextRenderer), only handed to the draw context. */
public class class_327 {
}
