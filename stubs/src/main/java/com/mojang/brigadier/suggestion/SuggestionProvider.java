package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Stand-in for Brigadier's suggestion provider of an argument. */
public interface SuggestionProvider {
    CompletableFuture<List<String>> getSuggestions(CommandContext context, SuggestionsBuilder builder);
}
