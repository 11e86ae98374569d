package net.minecraft;

/** Stand-in for the render tick counter (RenderTickCounter), only passed along. */
public interface class_9779 {
}
