package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.CommandNode;

/** Stand-in for Fabric API's client command builders. */
public class ClientCommandManager {
    /**
     * Returns a node, unlike Fabric's argument builder.
     */
    public static CommandNode literal(String name) {
        return new CommandNode(name, null);
    }

    public static CommandNode argument(String name, ArgumentType<?> type) {
        return new CommandNode(name, type);
    }
}
