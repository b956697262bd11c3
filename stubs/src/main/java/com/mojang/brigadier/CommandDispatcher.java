// Stand-in for Mojang's brigadier: the command tree and its execution, one word per node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Nodes whose requirement the source fails are not seen, as if they did not exist. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Collection<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            // Takes the first child in registration order that matches and never backtracks; real
            // brigadier prefers a matching literal over arguments and tries each argument child.
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source) && child.matches(word)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException((node == null ? "Unknown or incomplete command: " : "Incorrect argument for command: ") + input);
            }
            if (next instanceof RequiredArgumentBuilder<?, ?> argument) {
                arguments.put(argument.getName(), argument.getType().parse(word));
            }
            node = next;
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
