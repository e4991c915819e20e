/*
 * Stand-in for com.mojang:brigadier: holds the registered command trees, runs a typed line and
 * lists completions for a partial one.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a command line (without the leading slash). */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String word : input.trim().split(" +")) {
            node = next(node, word, arguments);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The completions for the last (possibly empty) word of a partial line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // This takes the raw line and a source instead of Brigadier's ParseResults, and the result
        // holds bare strings without their text ranges.
        String[] words = input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        try {
            for (int i = 0; i < words.length - 1; i++) node = next(node, words[i], arguments);
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        String last = words[words.length - 1];
        CommandContext<S> context = new CommandContext<>(source, arguments);
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            SuggestionsBuilder builder = new SuggestionsBuilder(last);
            try {
                parts.add(child.getType() == null ? builder.suggest(child.getName()).buildFuture()
                        : child.getSuggestions() == null ? builder.buildFuture()
                        : child.getSuggestions().getSuggestions(context, builder));
            } catch (CommandSyntaxException e) {
                // No completions from this argument.
            }
        }
        return CompletableFuture.allOf(parts.toArray(CompletableFuture[]::new)).thenApply(done -> {
            List<String> all = new ArrayList<>();
            parts.forEach(part -> all.addAll(part.join().list()));
            return new Suggestions(all);
        });
    }

    private CommandNode<S> next(CommandNode<S> node, String word, Map<String, Object> arguments)
            throws CommandSyntaxException {
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null && child.getName().equals(word)) return child;
        }
        // Only the first argument child is tried; Brigadier tries every argument child and keeps
        // the parse that reads furthest.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null) {
                arguments.put(child.getName(), child.getType().parse(word));
                return child;
            }
        }
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command: " + word);
    }
}
