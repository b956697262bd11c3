// Stand-in for Mojang's brigadier: string arguments (a single unquoted word).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public boolean accepts(String word) {
        return word.matches("[0-9A-Za-z_\\-.+]+");
    }

    @Override
    public String parse(String word) {
        return word;
    }
}
