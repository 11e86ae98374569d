package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in for Brigadier's command context: the input as typed and the parsed arguments. */
public class CommandContext {
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(String input, Map<String, Object> arguments) {
        this.input = input;
        this.arguments = arguments;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> type) {
        return type.cast(arguments.get(name));
    }
}
