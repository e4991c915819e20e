/* Stand-in for com.mojang:brigadier: one literal word or argument of a command tree. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }

    /** Null for a literal word. */
    public ArgumentType<?> getType() { return type; }

    public Command<S> getCommand() { return command; }

    public SuggestionProvider<S> getSuggestions() { return suggestions; }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> child) {
        // A child whose name is already present replaces the old one; Brigadier merges the two
        // instead, keeping both nodes' children and the newer command.
        children.put(child.getName(), child);
    }
}
