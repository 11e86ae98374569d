package net.minecraft;

/** Stand-in for the draw context (DrawContext): prints each rectangle it fills and each text it draws. */
public class class_332 {
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("fill %d,%d %d,%d #%08X%n", x1, y1, x2, y2, color);
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        System.out.printf("text \"%s\" %d,%d #%08X%n", text, x, y, color);
    }
}
