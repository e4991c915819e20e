/* Stand-in for com.mojang:brigadier: gathers completions that start with what was typed. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        // This filters by the typed prefix, ignoring case; Brigadier's suggest adds any text
        // except one equal to what was typed.
        if (text.toLowerCase(Locale.ROOT).startsWith(remaining.toLowerCase(Locale.ROOT))) suggestions.add(text);
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(suggestions));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
