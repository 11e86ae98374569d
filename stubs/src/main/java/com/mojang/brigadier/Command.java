package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's command: what a node runs. */
public interface Command {
    int run(CommandContext context);
}
