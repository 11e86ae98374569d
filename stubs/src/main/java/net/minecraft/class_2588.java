package net.minecraft;

/** Stand-in for translatable text content (TranslatableTextContent): a key and its arguments. */
public class class_2588 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    public class_2561 method_29434(int index) {
        return args[index] instanceof class_2561 text ? text : new class_2561(String.valueOf(args[index]));
    }

    public String getString() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = method_29434(i).getString();
        // String.format here; Minecraft itself parses only %s, %n$s and %%.
        return String.format(class_2561.LANGUAGE.getOrDefault(key, key), shown);
    }
}
