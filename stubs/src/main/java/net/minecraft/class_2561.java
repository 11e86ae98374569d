package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's text (Text): translatable content or a literal string. getString()
 * shows it through the translations loaded in LANGUAGE.
 */
public class class_2561 {
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    private final Object content;

    public class_2561(Object content) {
        this.content = content;
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(new class_2588(key, args));
    }

    public static class_2561 method_43471(String key) {
        return method_43469(key);
    }

    public Object method_10851() {
        return content;
    }

    public String getString() {
        return content instanceof class_2588 translatable ? translatable.getString() : String.valueOf(content);
    }
}
