package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Brigadier's dispatcher: parses a command along the tree of literal and argument nodes. */
public class CommandDispatcher {
    public final CommandNode root = new CommandNode("", null);

    public void register(CommandNode command) {
        root.then(command);
    }

    /** Parses and runs a command given without its slash. */
    public int execute(String input) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode node = child(root, reader, arguments);
        while (reader.canRead()) {
            reader.cursor++;
            node = child(node, reader, arguments);
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(new CommandContext(input, arguments));
    }

    /** Lists what the tree offers for the last, unfinished part of a command given without its slash. */
    public List<String> suggest(String input) throws Exception {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode node = root;
        while (true) {
            int start = reader.cursor;
            try {
                CommandNode next = child(node, reader, arguments);
                if (reader.canRead()) {
                    reader.cursor++;
                    node = next;
                    continue;
                }
            } catch (CommandSyntaxException unfinished) {
            }
            reader.cursor = start;
            break;
        }
        String remaining = input.substring(reader.cursor);
        List<String> suggestions = new ArrayList<>();
        for (CommandNode child : node.children) {
            // Literal prefixes match case-sensitively here; Brigadier ignores case.
            if (child.type == null && child.name.startsWith(remaining)) suggestions.add(child.name);
            if (child.suggestions != null) {
                // This builder carries no input or start offset, unlike Brigadier's.
                suggestions.addAll(child.suggestions.getSuggestions(new CommandContext(input, arguments), new SuggestionsBuilder()).get());
            }
        }
        return suggestions;
    }

    /** Reads the child of node that the input goes on with, up to the next space or the end. */
    private static CommandNode child(CommandNode node, StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.cursor;
        CommandSyntaxException error = new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + reader.string);
        // The first child in list order that parses wins; Brigadier instead takes a matching
        // literal over arguments and keeps the best of several argument parses.
        for (CommandNode child : node.children) {
            try {
                Object value = child.type == null ? reader.readWord() : child.type.parse(reader);
                boolean ends = !reader.canRead() || reader.string.charAt(reader.cursor) == ' ';
                if (ends && (child.type != null || child.name.equals(value))) {
                    if (child.type != null) arguments.put(child.name, value);
                    return child;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
            reader.cursor = start;
        }
        throw error;
    }
}
