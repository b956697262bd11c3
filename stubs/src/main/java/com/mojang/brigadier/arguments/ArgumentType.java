// Stand-in for Mojang's brigadier: how one word is read as an argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    boolean accepts(String word);

    T parse(String word) throws CommandSyntaxException;
}
