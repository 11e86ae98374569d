package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Brigadier's command node, which here is its own builder: a literal (no type) or an
 * argument of a type.
 */
public class CommandNode {
    public final String name;
    public final ArgumentType<?> type;
    public final List<CommandNode> children = new ArrayList<>();
    public Command command;
    public SuggestionProvider suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public CommandNode then(CommandNode child) {
        children.add(child);
        return this;
    }

    public CommandNode executes(Command command) {
        this.command = command;
        return this;
    }

    public CommandNode suggests(SuggestionProvider suggestions) {
        this.suggestions = suggestions;
        return this;
    }
}
